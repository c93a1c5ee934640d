/*
 * Handles arrays of Integer objects whose elements may be null. Each element is encoded as a
 * boolean presence flag, followed by its int value only when the flag is true, so a null costs a
 * single boolean. readObject mirrors writeObject and returns null when the flag is false.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class IntegerObjectArrayAttribute extends ObjectArrayAttribute
{
    public IntegerObjectArrayAttribute(Field field)
    {
	super(field);
    }

    protected void writeObject(Object obj, NodeWriter writer)
	throws NodeWriterException
    {
	Integer i = (Integer) obj;
	if(i == null)
	    writer.writeBoolean(false);
	else {
	    writer.writeBoolean(true);
	    writer.writeInt(i.intValue());
	}
    }

    protected Object readObject(NodeReader reader)
	throws NodeReaderException
    {
	boolean exists = reader.readBoolean();
	if(exists){
	    return new Integer(reader.readInt());
	}
	else
	    return null;
    }
    
    public void visit(AttributeVisitor visitor)
    {
	visitor.visit(this);
    }

    public boolean updateCheckSum(Object array, int index,
				  CheckSum checkSum, Context context)
	throws Exception
    {
	Integer i =  (Integer) Array.get(array, index);
	if(i == null)
	    checkSum.update((Object) null);
	else {
	    checkSum.update(i.intValue());
	}
	return true;
    }
	
}
