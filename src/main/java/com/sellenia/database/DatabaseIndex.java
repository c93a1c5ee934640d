package com.sellenia.database;

import com.sellenia.document.NodeID;

import java.util.Collection;

public interface DatabaseIndex {

    /**
     * Returns the DatabaseView holding the indexed nodes
     */
    public DatabaseView getDatabaseView();

    /**
     * The key maps to a node id, not to the node, so lookup resolves the node through the view
     * each time.
     */
    public void bind(String key, Object node);
    public Object lookup(String key);
    public NodeID lookupNodeID(String key);
    public Collection getNodeIDs();
    
    /**
     * Scoop and join values from index into this index.. 
     * DatabaseViews associated with indexes do not need to match, although
     * it is assumed that both indexes reference CHANGED or NEW nodes from the same reference 
     */
    public void addAll(DatabaseIndex index);

}
