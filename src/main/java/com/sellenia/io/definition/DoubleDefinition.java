/*
 * Maps Double nodes onto the writer's and reader's double primitives, boxing into a new Double on
 * read and unboxing on write and for the checksum.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class DoubleDefinition extends PrimitiveTypeDefinition {
    public DoubleDefinition() {
        super(Double.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        writer.writeDouble(((Double)node).doubleValue());
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return new Double(reader.readDouble());
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        // Nothing is delegated to the context here, so the update cannot fail and true is returned
        // every time.
        checkSum.update(((Double)node).doubleValue());
        return true;
    }
}
