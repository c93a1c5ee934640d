/*
 * Keeps a two-way mapping between node objects and NodeIDs, and hands out negative IDs counting
 * down from -1 to nodes that have none yet. Both maps and the counter are guarded by the lock on
 * node2id, so getNodeID registers a new node in both maps in one step. setNodeID installs IDs
 * chosen elsewhere and moves the counter below any negative one, so later runtime IDs cannot reuse
 * it.
 */
package com.sellenia.io;

import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;
import com.sellenia.util.collections.InstanceMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RuntimeNodeIDManager implements NodeIDManager {
    InstanceMap node2id;
    /**
     * A TreeMap without a comparator, so every NodeID put here must be comparable with the others.
     */
    TreeMap id2node;
    int nextRuntimeID;

    public RuntimeNodeIDManager() {
        node2id = new InstanceMap();
        id2node = new TreeMap();
        nextRuntimeID = -1;  // negative ID for runtime created nodes
    }

    public void reset() {
        synchronized (node2id) {
            node2id.clear();
            id2node.clear();
            nextRuntimeID = -1;
        }
    }

    public NodeID getNodeID(Object node) {
        NodeID nodeID = null;
        synchronized (node2id) {
            nodeID = (NodeID) node2id.get(node);
            if (nodeID == null) {
                // Post-decrement hands out the current value and moves the counter down, so
                // successive new nodes get -1, -2, -3.
                nodeID = new NodeID(nextRuntimeID--);
                node2id.put(node, nodeID);
                id2node.put(nodeID, node);
            }
        }
        return nodeID;
    }

    public NodeID findNodeID(Object node) {
        NodeID nodeID = null;
        synchronized (node2id) {
            nodeID = (NodeID) node2id.get(node);
        }
        return nodeID;
    }

    public Object getNode(NodeID id) {
        synchronized (node2id) {
            return id2node.get(id);
        }
    }

    public Object findNode(NodeID id) {
        synchronized (node2id) {
            return id2node.get(id);
        }
    }

    public void setNodeID(Object node, NodeID id) {
        synchronized (node2id) {
            node2id.put(node, id);
            id2node.put(id, node);
            // Example: with the counter at -1, installing ID -5 moves it to -6; installing a
            // positive ID such as 7 leaves it at -1.
            if (id.getID() <= nextRuntimeID) {  // keep runtime IDs below any assigned negative ID
                nextRuntimeID = id.getID() - 1;
            }
        }
    }

    public NodeID updateNodeID(NodeID id) {
        return id;
    }

    public DataID updateDataID(DataID id) {
        return id;
    }

    /**
     * Consumes an ID without registering it in either map, so getNode returns null for it until
     * setNodeID binds a node.
     */
    public NodeID createNodeID() {
        NodeID id;
        synchronized (node2id) {
            id = new NodeID(nextRuntimeID--);
        }
        return id;
    }

    public NodeID removeRuntimeNodeID(Object node) {
        NodeID nodeID = null;
        synchronized (node2id) {
            nodeID = (NodeID) node2id.remove(node);
        }
        // An unregistered node returns null and leaves id2node untouched.
        if (nodeID != null) {
            synchronized (node2id) {
                id2node.remove(nodeID);
            }
        }
        return nodeID;
    }

    /**
     * IDs with no registered node are left out, so the map can have fewer entries than the list;
     * each lookup takes the lock separately.
     */
    public Map getNodes(List ids) {
        HashMap nodes = new HashMap();
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            NodeID nodeID = (NodeID) iter.next();
            Object node = getNode(nodeID);
            if (node != null) {
                nodes.put(nodeID, node);
            }
        }
        return nodes;
    }

}
