/*
 * Reads, writes and checksums a single boolean property of a node. The property is reached through
 * an AttributeImp built from either a field or a setter/getter pair. Values pass straight through
 * NodeWriter and NodeReader, and any failure that is not already an I/O exception is rewrapped.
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

public class BooleanAttribute extends AbstractAttribute {

    public BooleanAttribute(Field field) {
        this(new FieldAttributeImp(field));
    }

    public BooleanAttribute(String name, Method setter, Method getter) {
        this(new MethodAttributeImp(name, setter, getter));
    }

    /**
     * Both other constructors funnel into this one, so the choice of field or method access is
     * fixed by the imp given here.
     */
    public BooleanAttribute(AttributeImp imp) {
        super(imp);
    }

    public void write(Object node, NodeWriter writer)
        throws NodeWriterException
    {
        try {
            writer.writeBoolean(getImp().getBoolean(node));
        } catch (NodeWriterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Boolean write failed", e);
            throw new NodeWriterException("Boolean writing failed: "+e.getMessage());
        }
    }

    public void read(Object node, NodeReader reader)
        throws NodeReaderException
    {
        try {
            boolean val = reader.readBoolean();
            getImp().setBoolean(node, val);
        } catch (NodeReaderException e) {
            throw e;
        } catch (Exception e) {
            // Unlike write, read rewraps failures without logging them.
            throw new NodeReaderException(e.getMessage());
        }
    }

    /**
     * Double dispatch: the visitor's overload for BooleanAttribute is chosen at compile time.
     */
    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    public boolean updateCheckSum(Object node, CheckSum checkSum, Context context)
        throws Exception
    {
        checkSum.update (getImp().getBoolean(node));
        return true;
    }
}
