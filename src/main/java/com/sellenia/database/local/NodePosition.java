/*
 * Immutable record that locates one stored version of a node: its ID, its version number, its byte
 * offset in a file and its length.
 */
package com.sellenia.database.local;

import com.sellenia.document.NodeID;

public class NodePosition {
    private NodeID nodeID;
    private int version;
    private long filePos;
    private int size;
    
    /**
     * Leaves size at 0, for callers that do not know the stored length.
     */
    public NodePosition(NodeID nodeID, int version, long filePos) {
        this(nodeID, version, filePos, 0);
    }

    public NodePosition(NodeID nodeID, int version, long filePos, int size) {
        this.nodeID = nodeID;
        this.version = version;
        this.filePos = filePos;
        this.size = size;
    }

    public NodeID getNodeID() {
        return nodeID;
    }

    public int getVersion() {
        return version;
    }

    public long getFilePos() {
        return filePos;
    }

    public int getSize() {
        return size;
    }

    /**
     * The size is not part of this text form.
     */
    public String toString() {
        return "ID=" + nodeID + " VER=" + version + " POS=" + filePos;
    }
}
