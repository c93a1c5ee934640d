/*
 * Supplies the double-specific hooks that the ArrayAttribute base calls: creating a double[] of
 * the requested size, and writing, reading and checksumming one element at a time at full double
 * precision.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class DoubleArrayAttribute extends ArrayAttribute {

    public DoubleArrayAttribute(Field field) {
        super(field);
    }

    @Override
    protected Object createArray(int size) {
        // A newly created array is zero-filled until read fills each index.
        return new double[size];
    }

    @Override
    protected void write(Object array, int i,
                         NodeWriter writer) throws Exception {
        // Array.getDouble throws if index i is outside the array, and it widens the element when
        // the array is a float[] or int[].
        writer.writeDouble(Array.getDouble(array, i));
    }

    @Override
    protected void read(Object array, int i,
                        NodeReader reader) throws Exception, NodeReaderException {
        // The value is read at full double width and stored at index i of the array created above.
        Array.setDouble(array, i, reader.readDouble());
    }

    @Override
    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean updateCheckSum(Object array, int i, CheckSum cs,
                                  Context context) throws Exception {
        cs.update(Array.getDouble(array, i));
        return true;
    }
}
