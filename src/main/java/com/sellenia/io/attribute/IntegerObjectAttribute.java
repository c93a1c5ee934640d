/*
 * Serializes a single nullable Integer field as a boolean presence flag followed by the int value
 * when present. Reading mirrors this layout: a false flag sets the field to null, and a true flag
 * reads one int and stores it boxed. For example, 7 is written as true then 7, and null is written
 * as false alone.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;

public class IntegerObjectAttribute extends AbstractAttribute
{

    public IntegerObjectAttribute(Field field)
    {
	super(new FieldAttributeImp(field));
    }
    
    public void write(Object node, NodeWriter writer)
	throws NodeWriterException
    {
	try {
	    // The cast expects an Integer; any other field value raises ClassCastException, which is
	    // reported as a NodeWriterException.
	    Integer val = (Integer) getImp().getObject(node);
	    if(val != null){
		writer.writeBoolean(true);
		writer.writeInt(val.intValue());
	    }else
		writer.writeBoolean(false);
	}catch (NodeWriterException e) {
	    throw e;
	}catch (Exception e) {
	    logger.error("Int write failed", e);
	    throw new NodeWriterException
		("Int writing failed: " + e.getMessage());
	}
    }

    public void read(Object node, NodeReader reader)
	throws NodeReaderException
    {
	try {
	    boolean exists = reader.readBoolean();
	    if(exists){
		int val = reader.readInt();
		getImp().setObject(node, new Integer(val));
	    }else
		getImp().setObject(node, null);
	}catch (NodeReaderException e) {
	    throw e;
	}catch (Exception e) {
	    throw new NodeReaderException(e.getMessage());
	}
    }

    public void visit(AttributeVisitor visitor)
    {
	visitor.visit(this);
    }

}
