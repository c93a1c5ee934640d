/*
 * Stores a nullable Long field as a boolean presence flag, followed by the long value only when
 * the flag is true. Reading sets the field to a new Long or to null. Other exceptions are wrapped,
 * keeping only their message.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;

public class LongObjectAttribute extends AbstractAttribute
{
  public LongObjectAttribute(Field field)
    {
      super(new FieldAttributeImp(field));
    }
  
  public void write(Object node, NodeWriter writer)
       throws NodeWriterException
    {
      try {
	Long val = (Long) getImp().getObject(node);
	if (val != null) {
	  writer.writeBoolean(true);
	  writer.writeLong(val.longValue());
	}
	else {
	  writer.writeBoolean(false);
	}
      } catch (NodeWriterException e) {
	// Writer exceptions are rethrown as they are, so the log and wrap below apply only to other
	// failures.
	throw e;
      } catch (Exception e) {
	logger.error("Long write failed", e);
	throw new NodeWriterException("Long writing failed: " +
				      e.getMessage());
      }
    }

  public void read(Object node, NodeReader reader)
       throws NodeReaderException
    {
      try {
	boolean exists = reader.readBoolean();
	if (exists) {
	  long val = reader.readLong();
	  getImp().setObject(node,new Long(val));
	}
	else {
	  // A false flag always sets the field to null, replacing any value it held before.
	  getImp().setObject(node,null);
	}
      } catch (NodeReaderException e) {
	throw e;
      } catch (Exception e) {
	throw new NodeReaderException(e.getMessage());
      }
    }
  
  public void visit(AttributeVisitor visitor)
    {
      visitor.visit(this);
    }
  
}
