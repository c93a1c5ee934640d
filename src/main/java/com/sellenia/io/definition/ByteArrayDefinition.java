/*
 * Handles byte[] nodes as one primitive unit: the array goes whole to the writer, comes back whole
 * from the reader, and is added as one value to the checksum, with no per-element pass through the
 * context.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class ByteArrayDefinition extends PrimitiveTypeDefinition {
    public ByteArrayDefinition() {
        // A zero-length array is created only to obtain the byte[] class object.
        super((new byte[0]).getClass());
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        writer.writeByteArray((byte[])node);
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return reader.readByteArray();
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        checkSum.update((byte[])node);
        return true;
    }
}
