/*
 * Record of one node with its NodeID, version and checksum, ordered by id. The one-argument
 * constructor gives a node with no id, version 0 and checksum 0.
 */
package com.sellenia.database.imp;

import com.sellenia.document.NodeID;

public class NodeInfo implements Comparable {

    Object node;
    NodeID id;
    int version;
    long checkSum;

    public NodeInfo(Object node) {
        this.node = node;
        this.id = null; 
        this.version = 0;
        checkSum = 0;
    }

    /**
     * This constructor leaves checkSum at its default of 0.
     */
    public NodeInfo(Object node, NodeID id, int version) {
        this.node = node;
        this.id = id;
        this.version = version;
    }

    public Object getNode() { return node; }
    public NodeID getID() { return id; }
    public int getVersion() { return version; }
    public long getCheckSum() { return checkSum; }

    public String toString() {
        return "N=" + node + " ID=" + id + " V=" + version + " SUM=" + checkSum;
    }

    // for sorting; nodes without an id sort last
    public int compareTo(Object obj) {
        NodeInfo info = (NodeInfo) obj;
        // Two infos without an id compare equal; when both have ids, NodeID.compareTo decides.
        // E.g. ids A, none, B sort as A, B, none when A precedes B.
        if (id == null)
            if (info.id == null)
                return 0;
            else
                return 1;
        else
            if (info.id == null)
                return -1;
            else
                return id.compareTo(((NodeInfo) obj).id);
    }
}
