/*
 * Serializes a primitive long field as a single long, read back with setLong and hashed as the
 * same value. Any other exception is wrapped in the matching reader or writer exception, keeping
 * only its message; write also logs it first.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;

public class LongAttribute extends AbstractAttribute
{
  public LongAttribute(Field field)
    {
      super(new FieldAttributeImp(field));
    }
  
  public void write(Object node, NodeWriter writer)
       throws NodeWriterException
    {
      try {
	writer.writeLong(getImp().getLong(node));
      } catch (NodeWriterException e) {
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
	long val = reader.readLong();
	// A primitive field needs no presence flag, unlike the nullable Long variant.
	getImp().setLong(node,val);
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
  
  public boolean updateCheckSum
    (Object node, CheckSum checkSum, Context context)
    throws Exception
    {
      checkSum.update(getImp().getLong(node));
      
      return true;
    }
}
