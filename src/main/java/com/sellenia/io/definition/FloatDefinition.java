/*
 * Serializes Float nodes as the float primitive: writing and checksumming use the unboxed value,
 * and reading wraps the reader's float in a new Float.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class FloatDefinition extends PrimitiveTypeDefinition {
    public FloatDefinition() {
        super(Float.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        writer.writeFloat(((Float)node).floatValue());
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return new Float(reader.readFloat());
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        // The context argument is not used, so there is no failing case and the result is always
        // true.
        checkSum.update(((Float)node).floatValue());
        return true;
    }
}
