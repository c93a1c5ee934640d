/*
 * Stores a single double member in the stream as a float, through either a reflected field or a
 * setter/getter pair. Reading widens the float back, so a member holding 1/3 reads back as
 * 0.3333333432674408. The checksum uses the float-rounded value, so an original value and its
 * read-back copy give the same checksum.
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

public class DoubleAsFloatAttribute extends AbstractAttribute {

    public DoubleAsFloatAttribute(Field field) {
        this(new FieldAttributeImp(field));
    }

    public DoubleAsFloatAttribute(String name, Method setter, Method getter) {
        this(new MethodAttributeImp(name, setter, getter));
    }

    public DoubleAsFloatAttribute(AttributeImp imp) {
        super(imp);
    }

    @Override
    public void write(Object node,
                      NodeWriter writer) throws NodeWriterException {
        try {
            // The narrowing cast drops precision, and values beyond float range become infinity.
            writer.writeFloat((float) getImp().getDouble(node));
        } catch (NodeWriterException we) {
            throw we;
        } catch (Exception e) {
            // Writer exceptions pass through unchanged. Reflective failures are logged and
            // wrapped, and only their message is kept.
            logger.error("Double/Float write failed", e);
            throw new NodeWriterException("Double/Float write failed: "
                                              + e.getMessage());
        }
    }

    @Override
    public void read(Object node,
                     NodeReader reader) throws NodeReaderException {
        try {
            float val = reader.readFloat();
            // The float is widened to double exactly when it is passed to setDouble.
            getImp().setDouble(node, val);
        } catch (NodeReaderException re) {
            throw re;
        } catch (Exception e) {
            throw new NodeReaderException(e.getMessage());
        }
    }

    @Override
    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean updateCheckSum(Object node, CheckSum cs,
                                  Context context) throws Exception {
        // The value is rounded to float before it is checksummed, so it matches what write emits.
        cs.update((float) getImp().getDouble(node));
        return true;
    }
}
