/*
 * Maps Boolean nodes to and from the node stream: writing unboxes the value for the writer's
 * boolean primitive, reading boxes the reader's boolean into a new Boolean, and the checksum is
 * fed the same primitive value.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class BooleanDefinition extends PrimitiveTypeDefinition {
    public BooleanDefinition() {
        super(Boolean.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        writer.writeBoolean(((Boolean)node).booleanValue());
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return new Boolean(reader.readBoolean());
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        // Returns true unconditionally, since nothing is delegated to the context and so no nested
        // update can report failure.
        checkSum.update(((Boolean)node).booleanValue());
        return true;
    }
}
