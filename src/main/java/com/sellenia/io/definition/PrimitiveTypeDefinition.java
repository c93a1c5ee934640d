/*
 * Base for definitions built from a class alone, with no attribute list. It hands the class to
 * Definition with false, reports itself as primitive, and leaves reading, writing and checksum
 * logic to each subclass.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

public abstract class PrimitiveTypeDefinition extends Definition {
    public PrimitiveTypeDefinition(Class cls) {
        super(cls, false);
    }
    /**
     * Returns true for every subclass.
     */
    public boolean isPrimitive() {
        return true;
    }

    public abstract Object readNode(NodeReader reader)
        throws NodeReaderException;

    public abstract void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException;

    public abstract boolean updateCheckSum(Object node,
                                           CheckSum checkSum,
                                           Context context) throws Exception;
}
