/*
 * Serialises a field that holds a nested struct object inline. The struct is written as a presence
 * boolean followed by each of attrs, applied to the struct in order. Read reuses the existing
 * struct instance when there is one, creates it with structClass.newInstance() when there is not,
 * and clears the field when the stream says it is absent. Visiting and checksums recurse into the
 * same attrs and stop at the first sub-attribute that returns false.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.Attribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;

public class StructAttribute
	extends AbstractAttribute
{
	/**
	 * Order matters: read consumes the stream in the same order write produced it, so both sides
	 * must use the same array.
	 */
	private Attribute [] attrs;
	private Class structClass;

	public StructAttribute(Field field,
						   Attribute [] attrs,
						   Class clazz)
	{
		super(new FieldAttributeImp(field));
		this.attrs = attrs;
		this.structClass = clazz;
	}

	public void write(Object object, NodeWriter writer)
		throws NodeWriterException
	{
		try {
			Object struct = getImp().getObject(object);
			if (struct != null) {
				writer.writeBoolean(true);
				for (int i = 0; i < attrs.length; i++) {
					attrs[i].write(struct, writer);
				}
			} else {
				writer.writeBoolean(false);
			}
		} catch (NodeWriterException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Struct write failed", e);
			throw new NodeWriterException("Struct writing failed: " + e.getMessage());
		}
	}

	public void read(Object object, NodeReader reader)
		throws NodeReaderException
	{
		try {
			// The flag has to be read before anything else, since it decides whether any attribute
			// values follow.
			boolean exists = reader.readBoolean();

			Object struct = getImp().getObject(object);
			if (exists) {

				if (struct == null) {
					struct = structClass.newInstance();
					// The new struct is stored in the owner before it is filled, so the owner
					// already points to it if a later sub-attribute read fails.
					getImp().setObject(object, struct);
				}
				for (int i = 0; i < attrs.length; i++) {
					attrs[i].read(struct, reader);
				}
			} else {
				if (struct != null) {
					// Clears a struct left from earlier, so the object matches what was written.
					getImp().setObject(object, null);
				}
			}
		} catch (NodeReaderException e) {
			logger.error("Reading attribute " + getName() + " failed:");
			throw e;
		} catch (Exception e) {
			throw new NodeReaderException(e.getMessage());
		}
	}

	public void visit(AttributeVisitor visitor)
	{
		visitor.visit(this);
	}

	public boolean visitNode(Object object, NodeVisitor visitor, Context context)
	{
		try {
			Object struct = getImp().getObject(object);


			if (struct != null) {
				// A null struct contains no nodes and counts as success; otherwise any false
				// result, or any exception, ends the visit with false.
				for (int i = 0; i < attrs.length; i++)
					if (! attrs[i].visitNode(struct, visitor, context))
						return false;
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean updateCheckSum(Object object, CheckSum checkSum, Context context)
		throws Exception
	{
		Object struct = getImp().getObject(object);

		if (struct != null) {
			// Returns false as soon as a sub-attribute does, leaving the checksum partly updated.
			for (int i = 0; i < attrs.length; i++)
				if (! attrs[i].updateCheckSum(struct, checkSum, context))
					return false;
		} else
			checkSum.update((Object)null);

		
		return true;
	}


}
