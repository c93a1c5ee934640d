/*
 * Serialises a field that points to another node by storing only that node's NodeID, which the
 * Context looks up on write. A referenced object must have a unique definition. On read, the ID is
 * registered with the reader together with this Linker, and the field is filled later through
 * createLink. Visiting follows the reference into the Context, and the checksum is fed the
 * referenced ID rather than the node's contents.
 */
package com.sellenia.io.attribute;

import com.sellenia.document.NodeID;
import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.Definition;
import com.sellenia.io.Linker;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NodeReference
	extends AbstractAttribute
	implements Linker
{
	public NodeReference(Field field)
	{
		this(new FieldAttributeImp(field));
	}

	public NodeReference(String name, Method setter, Method getter)
	{
		this(new MethodAttributeImp(name, setter, getter));
	}
	
	public NodeReference(AttributeImp imp)
	{
		super(imp);
	}	


	public void write(Object object, NodeWriter writer)
		throws NodeWriterException
	{

		try
		{
			Object obj = getImp().getObject(object);

			if (obj != null)
			{
				Definition def = writer.getContext().getNodeDefinition(obj);						
				// The reverse of the rule in NodeAttribute: only unique nodes may be referenced.
				// An object with no definition at all is let through.
				if (def != null && ! def.isUnique()) {
					throw new IllegalArgumentException(object.getClass().getName() + "." + getName() + " -> " + obj.getClass().getName() + " is not unique, but it should be!");
				}
				
				NodeID id = writer.getContext().getNodeID(obj);
				writer.writeID(id);
			}
			else
			{
				// A null reference is written as a null ID, which read then skips.
				writer.writeID(null);
			}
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
		// the link is resolved later, once the referenced node is known
		try {
			NodeID id = reader.readID();
			// With a null ID no link is registered, so the field keeps whatever value it had
			// before the read.
			if (id != null)
				reader.addLink(id, this);
		} catch (NodeReaderException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Exception ", e);
			throw new NodeReaderException(e.getMessage());
		}
	}

	/**
	 * Called back once the target is found; a failing setter is only logged, so the field stays
	 * unset and reading carries on.
	 */
	public void createLink(Object from, Object to)
	{
		try {
			getImp().setObject(from, to);
		} catch (Exception e) {
			logger.error("Exception when creating link", e);
		}
	}

	/**
	 * Only reports the missing target on standard error; the field is left untouched.
	 */
	public void handleLinkTargetMissing(Object from) {
		System.err.println("Link " + getName() + " target is missing");
	}

	public void visit(AttributeVisitor visitor)
	{
		visitor.visit(this);
	}
	
	public boolean visitNode(Object object, NodeVisitor visitor, Context context)
	{
		try {
			Object obj = getImp().getObject(object);
			if (obj != null)
				return context.visitNode(obj, visitor);
			else
				return true;
		} catch (Exception e) {
			logger.error("Exception when visiting node", e);
			return false;
		}
	}

	public boolean updateCheckSum(Object object, CheckSum checkSum, Context context)
		throws Exception
	{
		Object obj = getImp().getObject(object);
		if (obj != null) {
			// The checksum depends on the target's ID, so renumbering targets changes the owner's
			// checksum.
			NodeID id = context.getNodeID(obj);
			checkSum.update(id.getID());
		} else {
			checkSum.updateWithNull();
		}
		return true;
	}

}
