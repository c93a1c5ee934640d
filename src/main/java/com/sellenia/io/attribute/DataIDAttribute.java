/*
 * Persists a DataID member as an identifier in the node stream. On write, a runtime identifier is
 * exchanged through the writer's NodeIDManager, and the new value is stored back into the node
 * before it is written, so the node and the stream carry the same ID. On read, the NodeID that was
 * read is wrapped in a new DataID. Visiting reports the ID to the visitor, changeIdentifiers
 * remaps it through a lookup map, and the checksum uses its numeric ID.
 */
package com.sellenia.io.attribute;

import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;
import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;
import java.util.Map;

public class DataIDAttribute extends AbstractAttribute {

    public DataIDAttribute(Field field) {
        super(new FieldAttributeImp(field));
    }

    @Override
    public void write(Object node,
                      NodeWriter writer) throws NodeWriterException {
        try {
            DataID dataID = (DataID) getImp().getObject(node);
            if (dataID != null) {
                // Only runtime IDs are exchanged. Other IDs, and null, are passed to writeID
                // unchanged.
                if (dataID.isRuntimeID()) {
                    DataID newID = writer.getNodeIDManager().updateDataID(
                        dataID);
                    // Writing has a side effect: when the manager returns a different ID, the
                    // node's field is overwritten with it.
                    if (!dataID.equals(newID)) {
                        getImp().setObject(node, newID);
                        dataID = newID;
                    }
                }
            }
            writer.writeID(dataID);
        } catch (NodeWriterException we) {
            throw we;
        } catch (Exception e) {
            logger.error("Int write failed", e);
            throw new NodeWriterException("Int writing failed: "
                                              + e.getMessage());
        }
    }

    @Override
    public void read(Object node,
                     NodeReader reader) throws NodeReaderException {
        try {
            NodeID nodeID = reader.readID();
            // When the reader returns a null NodeID, the field is set to null instead of receiving
            // a wrapped ID.
            DataID dataID = (nodeID != null) ? new DataID(nodeID) : null;
            getImp().setObject(node, dataID);
        } catch (NodeReaderException re) {
            throw re;
        } catch (Exception e) {
            logger.error("DataIdAttribute read node failed", e);
            throw new NodeReaderException(e.getMessage());
        }
    }

    @Override
    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean visitNode(Object node, NodeVisitor visitor,
                             Context context) {
        try {
            DataID dataID = (DataID) getImp().getObject(node);
            if (dataID != null) {
                // Only a non-null ID is reported. Any exception from fetching the field is
                // swallowed, and traversal still continues with true.
                visitor.visitData(dataID);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public int changeIdentifiers(Object node, Map idMap,
                                 Context context) throws Exception {
        DataID dataID = (DataID) getImp().getObject(node);
        if (dataID != null) {
            // The map is keyed by the old DataID, so the lookup depends on DataID's equals and
            // hashCode.
            DataID newID = (DataID) idMap.get(dataID);
            if (newID != null) {
                logger.debug("DataIDAttr: changed " + dataID + " -> "
                                 + newID);
                getImp().setObject(node, newID);
                // Returns 1 when the ID was replaced and 0 when the field is null or has no
                // mapping. CompositeAttribute sums these counts.
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean updateCheckSum(Object node, CheckSum checkSum,
                                  Context context) throws Exception {
        DataID dataID = (DataID) getImp().getObject(node);
        if (dataID != null) {
            // The ID's numeric value goes into the checksum; a null ID calls updateWithNull
            // instead.
            checkSum.update(dataID.getID());
        } else {
            checkSum.updateWithNull();
        }
        return true;
    }
}
