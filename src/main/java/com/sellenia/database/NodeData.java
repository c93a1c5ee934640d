/*
 * Value holder for one node as stored in the database: its id, its version and its raw serialized
 * bytes. Only the version can change after construction, through setNodeVersion.
 */
package com.sellenia.database;

import com.sellenia.document.NodeID;

public class NodeData {

    NodeID nodeID;
    int version;
    byte [] nodeData;

    public NodeData() { 
    }

    public NodeData(NodeID nodeID, int version, byte [] nodeData) {
        this.nodeID = nodeID;
        this.version = version;
        this.nodeData = nodeData;
    }

    public NodeID getNodeID() {
        return nodeID;
    }

    public int getNodeVersion() {
        return version;
    }

    public byte[] getNodeData() {
        return nodeData;
    }

    public int getSize() {
        // A null byte array counts as size 0, and toString prints "null" for it.
        return nodeData != null ? nodeData.length : 0;
    }

    public void setNodeVersion(int ver) {
        this.version = ver;
    }
    
    public String toString() {
        return "NodeData(" + nodeID + "," + version + "," + (nodeData != null ? Integer.toString(nodeData.length) : "null") + ")"; 
    }

}
