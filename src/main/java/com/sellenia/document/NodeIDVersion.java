/*
 * Value object pairing a NodeID with a version number. Equality and hashing use both parts; a null
 * nodeID is allowed, since ObjectUtils.equals compares it and the hash treats it as 0. Ordering
 * sorts by version first and then by node ID, so node 9 at v1 comes before node 2 at v3. At equal
 * versions, a null nodeID sorts after a non-null one.
 */
package com.sellenia.document;

import org.apache.commons.lang.ObjectUtils;

// vim: sw=4:sts=4

public class NodeIDVersion implements Comparable {

    private NodeID nodeID;
    private int version;

    public NodeIDVersion(NodeID nodeID, int version) {
        this.nodeID = nodeID;
        this.version = version;
    }

    public NodeID getNodeID() {
        return nodeID;
    }

    public int getVersion() {
        return version;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof NodeIDVersion)) {
            return false;
        }
        NodeIDVersion v = (NodeIDVersion) obj;
        return ObjectUtils.equals(nodeID, v.nodeID) && version == v.version;
    }

    public int hashCode() {
        // Example: node 5 at version 3 hashes to 5 ^ 3 = 6.
        return (nodeID != null ? nodeID.hashCode() : 0) ^ version;
    }

    public int compareTo(Object o) {
        NodeIDVersion v = (NodeIDVersion) o;
        if (version < v.version) {
            return -1;
        }
        if (version > v.version) {
            return 1;
        }
        if (nodeID == null) {
            return 1;
        }
        if (v.nodeID == null) {
            return -1;
        }
        return nodeID.compareTo(v.nodeID);
    }

    public String toString() {
        return nodeID + "/v" + version;
    }
}
