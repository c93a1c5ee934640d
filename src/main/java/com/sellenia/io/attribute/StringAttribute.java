/*
 * Serialises a single String attribute. The encapsulated flag is passed to both writeString and
 * readString, so a reader must be built with the same setting the writer used, or the stream will
 * be misread. The checksum is fed the same string that write emits.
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

public class StringAttribute
	extends AbstractAttribute
{
	/**
	 * Defaults to true; only the Field constructor can change it, and attributes built from a
	 * setter and getter or from an implementation always encapsulate.
	 */
	private boolean encapsulated = true;

	public StringAttribute(Field field, boolean encapsulated)
	{
		this(new FieldAttributeImp(field));
		this.encapsulated = encapsulated;
	}

	public StringAttribute(String name, Method setter, Method getter)
	{
		this(new MethodAttributeImp(name, setter, getter));
	}

	public StringAttribute(AttributeImp imp)
	{
		super(imp);
	}
	
	public void write(Object object, NodeWriter writer)
		throws NodeWriterException
	{
		try {
			String str = getImp().getString(object);
			writer.writeString(str, encapsulated);
		} catch (NodeWriterException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error in node string node writing. ", e);
			throw new NodeWriterException("Node writing failed: " + e.getMessage());
		}
	}


	public void read(Object object, NodeReader reader)
		throws NodeReaderException
	{
		try {
			String val = reader.readString(encapsulated);
			// Any string the reader returns, null included, is stored as it is.
			getImp().setString(object, val);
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

	public boolean updateCheckSum(Object object, CheckSum checkSum, Context context)
		throws Exception
	{
		// Uses the raw getter value, so the encapsulation setting does not affect the checksum.
		checkSum.update(getImp().getString(object));
		return true;
	}


}
