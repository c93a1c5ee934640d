/*
 * Serializes Byte nodes: the wrapped byte goes to the writer's byte primitive, a byte read back is
 * boxed into a new Byte, and the checksum takes the raw byte.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class ByteDefinition extends PrimitiveTypeDefinition {
    public ByteDefinition() {
        super(Byte.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        writer.writeByte(((Byte)node).byteValue());
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return new Byte(reader.readByte());
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        // The context is never consulted for a single byte, so this always reports success.
        checkSum.update(((Byte)node).byteValue());
        return true;
    }
}
