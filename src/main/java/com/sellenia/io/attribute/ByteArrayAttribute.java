/*
 * Specialises ArrayAttribute for byte[] values. The public write and read are overridden to hand
 * the whole array to writeByteArray and readByteArray. For I/O this bypasses the inherited size
 * prefix and element loop, so the stream layout and null handling come from the writer and reader.
 * The loop overrides cast to byte[] instead of making reflective Array calls, and visiting is a
 * no-op because bytes hold no nodes.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ByteArrayAttribute extends ArrayAttribute {
    public ByteArrayAttribute(Field field) {
        super(field);
    }

    /**
     * A negative length here throws NegativeArraySizeException; the inherited read only calls this
     * for lengths of zero or more.
     */
    protected Object createArray(int length) {
        return new byte[length];
    }

    protected void write(Object array, int i, NodeWriter writer) throws Exception {
        writer.writeByte(Array.getByte(array, i));
    }

    protected void read(Object array, int i, NodeReader reader) throws Exception, NodeReaderException {
        Array.setByte(array, i, reader.readByte());
    }

    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Reads the element reflectively; the typed updateArrayCheckSum override below does not call
     * it.
     */
    public boolean updateCheckSum(Object array, int i, CheckSum checkSum, Context context) throws Exception {
        checkSum.update(Array.getByte(array, i));
        return true;
    }

    /**
     * Direct indexing after the cast avoids one reflective call per byte; a value that is not a
     * byte[] fails with ClassCastException.
     */
    protected void writeArray(Object array, int length, NodeWriter writer)
        throws Exception
    {
        byte[] arr = (byte[]) array;
        for (int i=0; i<length; i++) {
            writer.writeByte(arr[i]);
        }
    }

    protected void readArray(Object array, int length, NodeReader reader)
        throws Exception
    {
        byte[] arr = (byte[]) array;
        for (int i=0; i<length; i++) {
            arr[i] = reader.readByte();
        }
    }

    /**
     * The array, possibly null, goes to the writer unchanged; no separate size is written here.
     */
    public void write(Object node, NodeWriter writer) throws NodeWriterException {
        try {
            byte[] array = (byte[]) getImp().getObject(node);
            writer.writeByteArray(array);
        } catch (NodeWriterException e) {
            throw e;
        } catch (Exception e) {
            logger.error("ByteArray write failed", e);
            throw new NodeWriterException("Array write failed: "+e.getMessage());
        }
    }

    // NodeReading methods
    public void read(Object node, NodeReader reader) throws NodeReaderException {
        try {
            // The reader's array is stored as returned, with no length check or copy made here.
            byte[] array = reader.readByteArray();
            getImp().setObject(node, array);
        } catch (NodeReaderException e) {
            logger.error("Reading ByteArray failed");
            throw e;
        } catch ( Exception e ) {
            logger.error("NodeReader read node failed", e);
            throw new NodeReaderException(e.getMessage());
        }
    }

    // NodeVisiting methods
    protected boolean visitArray(Object array, int length, NodeVisitor visitor, Context context)
        throws Exception
    {
        // Bytes contain no nested nodes, so there is nothing to visit and the walk always
        // succeeds.
        return true;
    }

    /**
     * The inherited updateCheckSum still feeds the length first, then this loop feeds each byte in
     * order.
     */
    protected void updateArrayCheckSum(Object array, int length,
                                       CheckSum checkSum, Context context)
        throws Exception
    {
        byte[] arr = (byte[]) array;
        for (int i=0; i<length; i++) {
            checkSum.update(arr[i]);
        }
    }
}
