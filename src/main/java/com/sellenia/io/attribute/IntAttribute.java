/*
 * Serializes one int-valued attribute of a node through an AttributeImp built from a field or from
 * a setter/getter pair. write emits the current value with writeInt, read consumes one int and
 * stores it on the node, and updateCheckSum feeds the current value into the checksum.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class IntAttribute extends AbstractAttribute
{
    public IntAttribute(Field field)
    {
	this(new FieldAttributeImp(field));
    }

    public IntAttribute(String name, Method setter, Method getter)
    {
	this(new MethodAttributeImp(name, setter, getter));
    }

    public IntAttribute(AttributeImp attributeImp)
    {
	super(attributeImp);
    }

    public void write(Object node, NodeWriter writer)
	throws NodeWriterException
    {
	try {
	    writer.writeInt(getImp().getInt(node));
	}catch (NodeWriterException e) {
	    throw e;
	}catch (Exception e) {
	    logger.error("Int write failed", e);
	    throw new NodeWriterException("Int writing failed: " +
					  e.getMessage());
	}
    }

    public void read(Object node, NodeReader reader)
	throws NodeReaderException
    {
	// The int is read before the setter runs, so a failed set still leaves the reader positioned
	// past this value.
	try {
	    int val = reader.readInt();
	    getImp().setInt(node, val);
	}catch (NodeReaderException e) {
	    throw e;
	}catch (Exception e) {
	    // Any failure other than a reader error is printed and rethrown as a NodeReaderException
	    // that holds only the message.
	    e.printStackTrace();
	    throw new NodeReaderException(e.getMessage());
	}
    }
    
    public void visit(AttributeVisitor visitor)
    {
	visitor.visit(this);
    }

    public boolean updateCheckSum(Object node, CheckSum checkSum,
				  Context context)
	throws Exception
    {
	checkSum.update(getImp().getInt(node));
	return true;
    }

}
