/*
 * Handles Integer nodes by unboxing to an int for the writer and the checksum, and by boxing the
 * reader's int into a new Integer.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class IntegerDefinition extends PrimitiveTypeDefinition {
    public IntegerDefinition() {
        super(Integer.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        // A node that is not an Integer fails here with ClassCastException, and a null node fails
        // with NullPointerException.
        writer.writeInt(((Integer)node).intValue());
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return new Integer(reader.readInt());
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        checkSum.update(((Integer)node).intValue());
        return true;
    }
}
