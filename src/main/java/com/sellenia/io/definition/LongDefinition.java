/*
 * Converts Long nodes to and from the long primitive of the writer and reader, and feeds the same
 * long value into the checksum.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class LongDefinition extends PrimitiveTypeDefinition {
    public LongDefinition() {
        super(Long.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        writer.writeLong(((Long)node).longValue());
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return new Long(reader.readLong());
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        // Always reports success, because the context is never consulted for a single long.
        checkSum.update(((Long)node).longValue());
        return true;
    }
}
