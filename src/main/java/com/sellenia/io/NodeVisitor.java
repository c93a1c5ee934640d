package com.sellenia.io;

import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;

/**
 * The NodeVisitor interface defines a method that is
 * called on each node visited.
 * Visitors can be used with Context.visitNode.
 */
public interface NodeVisitor {
    /**
     * Called when a node is visited with walk.
     * If true is returned, the contents of the node
     * will be written.
     */
    public boolean visitNode(Object node, Definition def);

    /**
     * Called when a NodeID is visited.
     */
    public void visitNodeID(NodeID nodeID);

    /**
     * Called when data is visited.
     */
    public void visitData(DataID data);

    /**
     * Returns true if the whole hierachy from the start node should
     * be collected. Otherwise only external DataId objects and
     * nodes are collected.
     */
    public boolean loadAll();
}
