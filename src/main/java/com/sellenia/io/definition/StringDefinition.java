/*
 * Serializes String nodes by passing them straight to the writer's string method and back from the
 * reader's, with the checksum taking the string itself.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public class StringDefinition extends PrimitiveTypeDefinition {
    public StringDefinition() {
        super(String.class);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        // readNode passes the same true flag to readString; keeping the two flags in step keeps
        // writing and reading symmetric.
        writer.writeString((String)node, true);
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        return reader.readString(true);
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        checkSum.update((String)node);
        return true;
    }
}
