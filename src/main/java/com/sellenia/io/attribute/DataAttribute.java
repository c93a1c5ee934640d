/*
 * Maps a byte array, held in a node field or a getter/setter pair, to raw data in the node stream.
 * The value is fetched through the AttributeImp and cast to byte[], so the backing member must
 * hold a byte array or null. The checksum takes the array length first and then each byte, and a
 * null array gets a separate null marker.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DataAttribute extends AbstractAttribute {

    public DataAttribute(Field field) {
        this(new FieldAttributeImp(field));
    }

    public DataAttribute(String name, Method setter, Method getter) {
        this(new MethodAttributeImp(name, setter, getter));
    }

    public DataAttribute(AttributeImp imp) {
        super(imp);
    }

    @Override
    public void write(Object node,
                      NodeWriter writer) throws NodeWriterException {
        try {
            // If the member holds something other than a byte[], the ClassCastException falls to
            // the generic catch below and is rethrown as a NodeWriterException.
            byte[] data = (byte[]) getImp().getObject(node);
            writer.writeData(data);
        } catch (NodeWriterException we) {
            // Writer exceptions pass through unchanged. Any other exception is logged and wrapped,
            // and only its message is kept.
            throw we;
        } catch (Exception e) {
            logger.error("Node write failed", e);
            throw new NodeWriterException("Node writing failed: "
                                              + e.getMessage());
        }
    }

    @Override
    public void read(Object node,
                     NodeReader reader) throws NodeReaderException {
        try {
            byte[] data = reader.readData();
            getImp().setObject(node, data);
        } catch (NodeReaderException ne) {
            logger.error("Reading attribute " + getName() + " failed:");
            // The reader's exception is logged with the attribute name and rethrown unchanged.
            // Other failures, such as a reflective set, are wrapped with only their message and
            // are not logged.
            throw ne;
        } catch (Exception e) {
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
        // Raw bytes reference no other nodes, so nothing is reported and traversal continues.
        return true;
    }

    @Override
    public boolean updateCheckSum(Object node, CheckSum checkSum,
                                  Context context) throws Exception {
        byte[] data = (byte[]) getImp().getObject(node);
        if (data != null) {
            // Feeding the length first keeps an empty array apart from null: an empty array adds
            // only 0, while null calls updateWithNull.
            checkSum.update(data.length);
            for (int i = 0; i < data.length; i++) {
                checkSum.update(data[i]);
            }
        } else {
            checkSum.updateWithNull();
        }
        return true;
    }
}
