/*
 * Node identifier subtype for data blocks; every constructor delegates to NodeID.
 */
package com.sellenia.document;

// vim:sw=4:sts=4

public class DataID extends NodeID {
    public DataID() {
    }

    public DataID(int id) {
        super(id);
    }

    public DataID(NodeID id) {
        super(id);
    }
}
