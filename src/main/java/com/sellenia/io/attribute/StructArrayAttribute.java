/*
 * Serialises an array whose elements are structs. Each element is written as a presence flag
 * followed by the values of attrs, in array order. On read, existing element objects are reused
 * and filled in, missing ones are created with clazz.newInstance(), and elements flagged as absent
 * are cleared.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.Attribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class StructArrayAttribute
	extends ArrayAttribute
{
	/**
	 * Sub-attributes applied to each element; writer and reader must use the same set and order,
	 * or the stream goes out of step.
	 */
	private Attribute [] attrs;
	private Class clazz;

	public StructArrayAttribute(Field field,
								Attribute [] attrs,
								Class clazz)
	{
		super(field);
		this.attrs = attrs;
		this.clazz = clazz;
	}

	protected Object createArray(int length)
	{
		// Creates an array of clazz itself, so the elements keep their real type instead of being
		// typed as Object.
		return Array.newInstance(clazz, length);
	}
	
	protected void write(Object array, int index, NodeWriter writer)
		throws Exception
	{
		Object struct = Array.get(array, index);
		if (struct != null)
		{
			writer.writeBoolean(true);					
			for (int i = 0; i < attrs.length; i++)
				attrs[i].write(struct, writer);
		}
		else
		{
			// A null element takes up only this false flag, and none of its attribute values are
			// written.
			writer.writeBoolean(false);
		}
	}
	
	protected void read(Object array, int index, NodeReader reader)
		throws Exception, NodeReaderException
	{
		boolean exists = reader.readBoolean();

		Object struct = Array.get(array, index);
		if (exists)
		{
			if (struct == null) {
				// Needs a no-argument constructor that can be reached; any exception it throws is
				// passed up to the caller.
				struct = clazz.newInstance();
				Array.set(array, index, struct);
			}
			for (int i = 0; i < attrs.length; i++)
				attrs[i].read(struct, reader);
				
		} else {
			if (struct != null)
				Array.set(array, index, null);
		}
	}

	public void visit(AttributeVisitor visitor)
	{
		visitor.visit(this);
	}


	public boolean updateCheckSum(Object array, int index, CheckSum checkSum, Context context)
		throws Exception
	{
		Object struct = Array.get(array, index);
		if (struct == null)
			checkSum.updateWithNull();
		else
			for (int i = 0; i < attrs.length; i++)
				attrs[i].updateCheckSum(struct, checkSum, context);
		return true;
	}

}
