/*
 * Stores a double[] member in the stream as floats. Each value is narrowed on write and widened
 * back on read, so 0.1 comes back as 0.10000000149011612. Besides the per-element hooks, it
 * overrides the bulk array hooks to work directly on a double[] for the given element count.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class DoubleAsFloatArrayAttribute extends ArrayAttribute {

    public DoubleAsFloatArrayAttribute(Field field) {
        super(field);
    }

    @Override
    protected Object createArray(int size) {
        return new double[size];
    }

    @Override
    protected void write(Object array, int i,
                         NodeWriter writer) throws Exception {
        // The narrowing cast rounds to the nearest float; values beyond float range become
        // infinity.
        writer.writeFloat((float) Array.getDouble(array, i));
    }

    @Override
    protected void read(Object array, int i,
                        NodeReader reader) throws Exception, NodeReaderException {
        // Widening a float to a double is exact, so the value read back equals the float that was
        // written.
        Array.setDouble(array, i, reader.readFloat());
    }

    @Override
    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean updateCheckSum(Object array, int i, CheckSum cs,
                                  Context context) throws Exception {
        // This per-element hook feeds the unrounded double value into the checksum.
        cs.update(Array.getDouble(array, i));
        return true;
    }

    @Override
    protected void writeArray(Object arr, int count,
                              NodeWriter writer) throws Exception {
        // Assumes the member holds a double[]. count is taken as given, so a count larger than the
        // array length throws an index exception.
        double[] a = (double[]) arr;
        for (int i = 0; i < count; i++) {
            writer.writeFloat((float) a[i]);
        }
    }

    @Override
    protected void readArray(Object arr, int count,
                             NodeReader reader) throws Exception {
        double[] a = (double[]) arr;
        for (int i = 0; i < count; i++) {
            a[i] = reader.readFloat();
        }
    }

    @Override
    protected boolean visitArray(Object arr, int count, NodeVisitor visitor,
                                 Context context) throws Exception {
        // Doubles reference no nodes, so the array is not walked and traversal continues.
        return true;
    }

    @Override
    protected void updateArrayCheckSum(Object arr, int count, CheckSum cs,
                                       Context context) throws Exception {
        double[] a = (double[]) arr;
        for (int i = 0; i < count; i++) {
            // Rounds each value to float first, so 0.1 and 0.10000000149011612 add the same value
            // to the checksum.
            cs.update((float) a[i]);
        }
    }
}
