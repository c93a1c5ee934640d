package com.sellenia.io;

import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;

import java.util.List;
import java.util.Map;

/**
 * Maps nodes to NodeIDs in both directions. Context treats a missing manager as no IDs: lookups
 * return null and setNodeID does nothing. Context calls getNodeID while checksumming unique nodes,
 * so an implementation that assigns IDs there changes its own state during a checksum.
 */
public interface NodeIDManager {
    
    
    /**
     * Get ID for <code>node</code>.
     * Implementation MUST make sure that the same ID is
     * not used for two objects.
     * In case no ID has been defined for <code>node</code>
     * implementation should define a new ID.
     * @param node Object for which to define ID
     * @return ID of <code>node</code>
     */
    public NodeID getNodeID(Object node);

    /**
     * Find ID for <code>node</code>.
     * Returns null if ID for <code>node</code>
     * has not yet been defined.
     * @param node Object for which to find ID
     * @return ID of <code>node</code>
     */
    public NodeID findNodeID(Object node);

    /**
     * Get object identified with <code>id</code>.
     * @return Object identified with <code>id</code> or null if not found
     */
    public Object getNode(NodeID id);

    /**
     * Find object identified with <code>id</code>.
     * @return Object identified with <code>id</code> or null if not found
     */
    public Object findNode(NodeID id);
    
    /**
     * Get objects identified with <code>ids</code>.
     * @param ids List of IDs of objects to be found
     * @return Map of found objects, id is key and object is value
     */
    public Map getNodes(List ids);

    /**
     * Change ID according to <code>oldID</code>
     */
    public NodeID updateNodeID(NodeID oldID);
    
    /**
     * Change DataID according to <code>oldID</code>
     */
    public DataID updateDataID(DataID oldID);

    /**
     * Define ID for <code>node</code> to be <code>id</code>.
     */
    public void setNodeID(Object node, NodeID id);

}
