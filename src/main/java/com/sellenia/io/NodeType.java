package com.sellenia.io;

/**
 * Immutable numeric id of a serialised node type; id 0 is the null type.
 * Equal ids are equal types.
 */
public class NodeType {

    private int id;

    public NodeType(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public int hashCode() {
        return id;
    }

    public boolean equals(Object o) {
        return (o instanceof NodeType) && ((NodeType) o).id == id;
    }
}
