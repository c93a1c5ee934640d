/*
 * Serializes the Collection class given to the constructor as a size followed by its elements.
 * Writing emits the count and then passes each element to the writer's general write; reading
 * builds an instance with createInstance and adds that many nodes; the checksum covers the size
 * and then each element through the context.
 */
package com.sellenia.io.definition;

import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.util.Collection;
import java.util.Iterator;

public class CollectionDefinition extends PrimitiveTypeDefinition {
    public CollectionDefinition(Class collectionClass) {
        super(collectionClass);
    }

    public void writeNode(Object node, NodeWriter writer)
        throws NodeWriterException {
        Collection      nodes = (Collection)node;
        writer.writeSize(nodes.size());

        for (Iterator iter = nodes.iterator();
             iter.hasNext(); ) {
            Object     o = iter.next();
            writer.write(o);
        }
    }

    public Object readNode(NodeReader reader)
        throws NodeReaderException {
        Collection      nodes = (Collection)createInstance();

        int             size = reader.readSize();

        // Relies on elements arriving in the count and order that writeNode emitted; a size of
        // zero yields an empty collection.
        for (int i = 0; i < size; i++) {
            nodes.add(reader.nextNode());
        }

        return nodes;
    }

    public boolean updateCheckSum(Object node,
                                  CheckSum checkSum,
                                  Context context) throws Exception {
        Collection      nodes = (Collection)node;

        checkSum.update(nodes.size());

        for (Iterator iter = nodes.iterator();      iter.hasNext(); ) {
            Object      o = iter.next();

            // Stops at the first element whose update fails and returns false, leaving the
            // checksum only partly updated.
            if (! context.updateCheckSum(o, checkSum)) {
                return false;
            }
        }
        return true;
    }
}
