/*
 * Serializes Short nodes through the writer's and reader's short primitives; reading boxes into a
 * new Short, and the checksum receives the unboxed short.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class ShortDefinition extends PrimitiveTypeDefinition {
    public ShortDefinition() {
        super(Short.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        writer.writeShort(((Short)node).shortValue());
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        // Reads back exactly the form writeNode produced, so the two methods must keep using the
        // short variants.
        return new Short(reader.readShort());
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        checkSum.update(((Short)node).shortValue());
        return true;
    }
}
