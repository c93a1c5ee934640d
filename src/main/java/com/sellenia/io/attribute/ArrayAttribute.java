/*
 * Base class for attributes whose value is an array stored in a field. The public write, read,
 * visitNode and updateCheckSum calls fetch or store the array through getImp() and handle a null
 * array themselves. They then call the whole-array loops writeArray, readArray, visitArray and
 * updateArrayCheckSum, and these call the per-element hooks. Subclasses supply createArray and the
 * element hooks, and may override the loops with faster typed versions.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public abstract class ArrayAttribute extends AbstractAttribute {
    public ArrayAttribute(Field field) {
        super(new FieldAttributeImp(field));
    }

    protected abstract Object createArray(int length);
    protected abstract void write(Object array, int i, NodeWriter writer) throws Exception;
    protected abstract void read(Object array, int i, NodeReader reader) throws Exception, NodeReaderException;
    /**
     * By default an element needs no visiting, so visitArray runs over every element and succeeds
     * unless a subclass overrides this.
     */
    protected boolean visitNode(Object array, int i, NodeVisitor visitor, Context context) {
        return true;
    }
    /**
     * The boolean result is ignored by updateArrayCheckSum.
     */
    protected abstract boolean updateCheckSum(Object array, int i, CheckSum checkSum, Context context) throws Exception;

    protected void writeArray(Object array, int length, NodeWriter writer) throws Exception {
        for (int i=0; i<length; i++) {
            write(array, i, writer);
        }
    }
    
    protected void readArray(Object array, int length, NodeReader reader) throws Exception {
        for (int i=0; i<length; i++) {
            read(array, i, reader);
        }
    }
    
    protected boolean visitArray(Object array, int length, NodeVisitor visitor, Context context) throws Exception {
        for (int i=0; i<length; i++) {
            if (!visitNode(array, i, visitor, context))
                return false;
        }
        return true;
    }
    
    protected void updateArrayCheckSum(Object array, int length, CheckSum checkSum, Context context) throws Exception {
        for (int i=0; i<length; i++) {
            updateCheckSum(array, i, checkSum, context);
        }
    }
    
    /**
     * Size hooks let subclasses change how the length is encoded; read and write must stay
     * symmetric.
     */
    protected void writeSize(int size, NodeWriter writer) throws NodeWriterException {
        writer.writeSize(size);
    }

    protected int readSize(NodeReader reader) throws NodeReaderException {
        return reader.readSize();
    }

    // NodeWriting methods
    public void write(Object node, NodeWriter writer) throws NodeWriterException {
        try {
            Object array = getImp().getObject(node);
            // A null array is written as size -1, and read turns any negative size back into null.
            if (array != null) {
                int length = Array.getLength(array);
                writeSize(length, writer);
                writeArray(array, length, writer);
            } else {
                writeSize(-1, writer);
            }
        } catch (NodeWriterException e) {
            // Writer exceptions pass through unwrapped; any other failure is logged and rewrapped
            // with its message only.
            throw e;
        } catch (Exception e) {
            logger.error("Array write failed", e);
            throw new NodeWriterException("Array write failed: "+e.getMessage());
        }
    }

    // NodeReading methods
    public void read(Object node, NodeReader reader) throws NodeReaderException {
        // The -99 start value shows in the log when readSize itself fails, before a real length is
        // known.
        int length = -99;
        try {
            length = readSize(reader);
            if (length < 0) {
                getImp().setObject(node, null);
            } else {
                // The array is filled completely before setObject, so a failure part-way leaves
                // the node's previous value in place.
                Object array = createArray(length);
                readArray(array, length, reader);
                getImp().setObject(node, array);
            }
        } catch (NodeReaderException e) {
            logger.error("Reading array of length " + length + " failed");
            throw e;
        } catch ( Exception e ) {
            logger.error("NodeReader read node failed", e);
            e.printStackTrace();
            throw new NodeReaderException(e.getMessage());
        }
    }

    // NodeVisiting methods
    public boolean visitNode(Object node, NodeVisitor visitor, Context context) {
        // A null array counts as visited, and any exception is swallowed and reported as false.
        try {
            Object array = getImp().getObject(node);
            if (array == null)
                return true;
    
            int length = Array.getLength(array);
            if (visitArray(array, length, visitor, context))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean updateCheckSum(Object node, CheckSum checkSum, Context context) throws Exception {
        Object array = getImp().getObject(node);
        if (array != null) {
            int length = Array.getLength(array);
            // Length goes in before the elements, and null uses updateWithNull rather than a
            // length, so an empty array and null feed the checksum differently.
            checkSum.update(length);
            updateArrayCheckSum(array, length, checkSum, context);
        } else {
            checkSum.updateWithNull();
        }
        return true;
    }
}
