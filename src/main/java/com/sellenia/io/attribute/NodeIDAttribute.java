/*
 * Serialises a field that holds a NodeID, the identifier of a node, and not the node itself. Write
 * and read pass the ID straight to the writer and reader, and the checksum is fed the ID's numeric
 * value. When identifiers are renumbered, changeIdentifiers swaps the stored ID for its mapped
 * replacement.
 */
package com.sellenia.io.attribute;

import com.sellenia.document.NodeID;
import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;
import java.util.Map;

public class NodeIDAttribute
	extends AbstractAttribute
{
	public NodeIDAttribute(Field field)
	{
		super(new FieldAttributeImp(field));
	}

	public void write(Object object, NodeWriter writer)
		throws NodeWriterException
	{
		try {
			// The cast requires the field to hold a NodeID or null; a null value is passed on to
			// writeID unchanged.
			NodeID val = (NodeID)getImp().getObject(object);
			writer.writeID(val);
		} catch (NodeWriterException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Int write failed", e);
			throw new NodeWriterException("Int writing failed: " + e.getMessage());
		}
	}

	public void read(Object object, NodeReader reader)
		throws NodeReaderException
	{
		try {
			NodeID val = reader.readID();
			getImp().setObject(object, val);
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
	
	public int changeIdentifiers(Object object, Map idMap, Context context)
		throws Exception
	{
		// Returns the number of IDs changed, 1 or 0. A null field and an ID that is not in idMap
		// are both left as they are. For example, if the field holds ID 7 and idMap maps 7 to 12,
		// the field becomes 12 and the result is 1.
		NodeID oldID = (NodeID)getImp().getObject(object);
		NodeID newID;

		if (oldID != null && (newID = (NodeID)idMap.get(oldID)) != null) {
			logger.debug("NodeIDAttr: changed " + oldID + " -> " + newID);
			getImp().setObject(object, newID);
			return 1;
		} else
			return 0;
	}


	public boolean updateCheckSum(Object object, CheckSum checkSum, Context context)
		throws Exception
	{
		NodeID nodeID = (NodeID)getImp().getObject(object);
		if (nodeID != null)
			checkSum.update(nodeID.getID());
		else
			checkSum.updateWithNull();
		return true;
	}

}
