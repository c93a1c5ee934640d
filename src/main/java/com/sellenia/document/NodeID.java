/*
 * Wraps an int identifier with equality, hashing and ordering all based on that int alone.
 * Negative values count as runtime IDs, which includes the -1 set by the no-argument constructor.
 */
package com.sellenia.document;

import java.io.Serializable;

// vim:sw=4:sts=4

public class NodeID implements Comparable, Serializable {

    private int id;

    public NodeID() {
        id = -1;
    }

    public NodeID(int id) {
        this.id = id;
    }

    /**
     * Copies only the int value, and throws NullPointerException on a null argument.
     */
    public NodeID(NodeID id) {
        this.id = id.getID();
    }
                                                                                
    public int getID() {
        return id;
    }

    public boolean isRuntimeID() {
        return id < 0;
    }

    public boolean equals(Object o) {
        return o instanceof NodeID && ((NodeID) o).id == id;
    }

    public int hashCode() {
        return id;
    }

    public int compareTo(Object o) {
        return id - ((NodeID) o).id;
    }

    public String toString() {
        return ""+id;
    }
}
