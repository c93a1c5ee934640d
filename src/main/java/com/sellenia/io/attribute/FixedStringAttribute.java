/*
 * Binds a node's string property to a constant: reading ignores the input and assigns the fixed
 * value through the field or method accessor, writing emits nothing, and the checksum still covers
 * whatever string the node currently holds.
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

public class FixedStringAttribute extends AbstractAttribute {

    private String fixedValue;

    public FixedStringAttribute(Field field, String fixedValue) {
        this(new FieldAttributeImp(field));
        // Assigned after the delegating constructor because this(...) must come first; the
        // single-argument constructor leaves fixedValue null.
        this.fixedValue = fixedValue;
    }

    public FixedStringAttribute(String name, Method setter, Method getter, String fixedValue) {
        this(new MethodAttributeImp(name, setter, getter));
        this.fixedValue = fixedValue;
    }

    public FixedStringAttribute(AttributeImp imp) {
        super(imp);
    }

    /**
     * Writes nothing, so the constant never appears in output; read supplies it instead.
     */
    @Override
    public void write(Object node,
                      NodeWriter writer) throws NodeWriterException {
    }

    @Override
    public void read(Object node,
                     NodeReader reader) throws NodeReaderException {
        // Any exception from the accessor is rethrown as NodeReaderException keeping only its
        // message.
        try {
            getImp().setString(node, fixedValue);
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
        // Hashes the node's current value rather than fixedValue, so a node changed after reading
        // yields a different checksum; true is the only result.
        cs.update(getImp().getString(node));
        return true;
    }
}
