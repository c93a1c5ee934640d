/*
 * Serialises a single short-valued attribute, reached either through a field or through a setter
 * and getter pair. Write reads the value through the implementation and passes it to the writer,
 * read does the reverse, and the checksum is fed the same value.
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

public class ShortAttribute
	extends AbstractAttribute
{

	public ShortAttribute(Field field)
	{
		this(new FieldAttributeImp(field));
	}

	public ShortAttribute(String name, Method setter, Method getter)
	{
		this(new MethodAttributeImp(name, setter, getter));
	}

	public ShortAttribute(AttributeImp attributeImp)
	{
		super(attributeImp);
	}
	
	public void write(Object object, NodeWriter writer)
		throws NodeWriterException
	{
		try
		{
			short val = getImp().getShort(object);
			writer.writeShort(val);
		} catch (NodeWriterException e) {
			// Writer exceptions pass through unchanged; any other failure, such as a reflection
			// error, is logged and wrapped with only its message kept.
			throw e;
		} catch (Exception e) {
			logger.error("Short write failed", e);
			throw new NodeWriterException("Short writing failed: " + e.getMessage());
		}
	}

	public void read(Object object, NodeReader reader)
		throws NodeReaderException
	{
		try {
			short val = reader.readShort();
			getImp().setShort(object, val);
		} catch (NodeReaderException e) {
			throw e;
		} catch (Exception e) {
			// Non-reader failures lose their type and stack and keep only the message.
			throw new NodeReaderException(e.getMessage());
		}
	}

	public void visit(AttributeVisitor visitor)
	{
		visitor.visit(this);
	}

	public boolean updateCheckSum(Object object, CheckSum checkSum, Context context)
		throws Exception
	{
		// Any exception from the getter propagates to the caller, unlike in write and read.
		checkSum.update(getImp().getShort(object));
		return true;
	}


}
