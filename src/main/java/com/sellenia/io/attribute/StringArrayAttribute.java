/*
 * Serialises a String array attribute. It offers both per-index methods and whole-array methods,
 * which ArrayAttribute can call. Every element is written and read with encapsulation set to true,
 * and the checksum is fed the elements in index order.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class StringArrayAttribute
	extends ArrayAttribute
{
	public StringArrayAttribute(Field field)
	{
		super(field);
	}

	protected Object createArray(int length)
	{
		// Creates a String[] so that the casts in readArray and writeArray hold for arrays made
		// during reading.
		return new String[length];
	}

	protected void write(Object array, int index, NodeWriter writer)
		throws Exception
	{
		writer.writeString((String)Array.get(array, index), true);
	}
	
	protected void read(Object array, int index, NodeReader reader)
		throws Exception, NodeReaderException
	{
		Array.set(array, index, reader.readString(true));
	}

	public void visit(AttributeVisitor visitor)
	{
		visitor.visit(this);
	}


	public boolean updateCheckSum(Object array, int index, CheckSum checkSum, Context context)
		throws Exception
	{
		checkSum.update((String)Array.get(array, index));
		return true;
	}
	
	protected void writeArray(Object array, int length, NodeWriter writer)
		throws Exception
	{
		// The cast requires the field to hold a String[]; length is supplied by the caller and
		// must not exceed the array's size.
		String [] arr = (String []) array;
		
		for (int i = 0; i < length; i++)
			writer.writeString(arr[i], true);
	}
	
	protected void readArray(Object array, int length, NodeReader reader)
		throws Exception
	{
		String [] arr = (String []) array;
		
		for (int i = 0; i < length; i++)
			arr[i] = reader.readString(true); 
	}
	
	protected boolean visitArray(Object array, int length, NodeVisitor visitor, Context context)
		throws Exception
	{
		// Strings contain no nodes, so there is nothing to visit and the walk always carries on.
		return true;
	}
	
	protected void updateArrayCheckSum(Object array, int length, CheckSum checkSum, Context context)
		throws Exception
	{
		String [] arr = (String []) array;
		
		// Walks elements 0 to length-1, the same order writeArray uses, so the checksum follows
		// the stream order.
		for (int i = 0; i < length; i++)
			checkSum.update(arr[i]);
	}
}
