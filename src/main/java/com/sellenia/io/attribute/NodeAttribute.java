/*
 * Serialises a field that holds a whole child node written inline, rather than as a reference to
 * it. Writing passes the held object to the writer, and reading takes the next node from the
 * reader and stores it through the attribute implementation. Identifier remapping, node visiting
 * and checksum updates are all handed on to the Context for the held object. A held object whose
 * definition is unique is rejected, so such objects have to be stored as references.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class NodeAttribute
	extends AbstractAttribute
{
	/**
	 * When set, read asks the reader for a node of this class; when null, any node is accepted.
	 * Only the Field-and-Class constructor sets it.
	 */
	private Class expectedType;	
	
	public NodeAttribute(Field field)
	{
		this(new FieldAttributeImp(field));
	}

	public NodeAttribute(Field field, Class expectedType)
	{
		this(new FieldAttributeImp(field));
		this.expectedType = expectedType;
	}


	public NodeAttribute(String name, Method setter, Method getter)
	{
		this(new MethodAttributeImp(name, setter, getter));
	}
	
	public NodeAttribute(AttributeImp imp)
	{
		super(imp);
	}	


	public int changeIdentifiers(Object object, Map idMap, Context context)
		throws Exception
	{
		// A null child holds no identifiers, so it reports zero changes.
		Object obj = getImp().getObject(object);
		
		if (obj != null)
			return context.changeIdentifiers(obj, idMap);			
		
		return 0;
	}
	
	public void write(Object object, NodeWriter writer)
		throws NodeWriterException
	{
		try {
			Object obj = getImp().getObject(object);
			if (obj != null) {
				Definition def = writer.getContext().getNodeDefinition(obj);
				// Unique nodes are stored by ID elsewhere, so writing one inline would duplicate
				// it; failing here names the owner class, attribute and child class.
				if (def != null && def.isUnique()) {
					throw new IllegalArgumentException(object.getClass().getName() + "." + getName() + " -> " + obj.getClass().getName() + " is unique, but it shouldn't be!");
				}
				
				writer.write(obj);
			} else
				writer.writeNull();
		} catch (NodeWriterException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Node write failed", e);
			throw new NodeWriterException("Node writing failed: " + e.getMessage());
		}
	}


	public void read(Object object, NodeReader reader)
		throws NodeReaderException
	{
		// read in the attribute embedded to this object
		try {
			Object obj;
			
			if (expectedType != null)
				obj = reader.nextNode(expectedType);
			else
				obj = reader.nextNode();
			
			getImp().setObject(object, obj);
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
			// Any exception, including one from the getter, counts as a failed visit. A null child
			// is passed to the context as is.
			return context.visitNode(getImp().getObject(object), visitor);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean updateCheckSum(Object object, CheckSum checkSum, Context context)
		throws Exception
	{
		Object obj = getImp().getObject(object);
		// A null child still adds a null mark to the checksum, so a null and an absent child never
		// hash the same.
		if (obj != null)
			context.updateCheckSum(obj, checkSum);
		else
			checkSum.updateWithNull();
		return true;
	}


}
