/*
 * Abstract base for array attributes whose elements are arbitrary objects. ArrayAttribute drives
 * the per-index calls, this class boxes each element in and out through reflection, and subclasses
 * supply how a single element is written and read.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public abstract class ObjectArrayAttribute
	extends ArrayAttribute
{
	
	public ObjectArrayAttribute(Field field)
	{
		super(field);
	}
	
	/**
	 * Must mirror readObject, so that each element takes exactly the stream space the reader later
	 * consumes.
	 */
	protected abstract void writeObject(Object obj, NodeWriter writer)
		throws NodeWriterException;
	
	protected abstract Object readObject(NodeReader reader)
		throws NodeReaderException;

	protected Object createArray(int length)
	{
		// The new array is an Object[], so any value readObject returns can be stored without an
		// ArrayStoreException.
		return new Object[length];
	}
	
	protected void write(Object array, int index, NodeWriter writer)
		throws Exception
	{
		writeObject(Array.get(array, index), writer);
	}
	
	protected void read(Object array, int index, NodeReader reader)
		throws Exception, NodeReaderException
	{
		Array.set(array, index, readObject(reader));
	}
	
	public void visit(AttributeVisitor visitor)
	{
		visitor.visit(this);
	}
}
