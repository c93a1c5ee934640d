package com.sellenia.database;

import com.sellenia.document.NodeID;
import com.sellenia.monitor.ProgressMonitor;
import com.sellenia.net.connection.Connection;

import java.util.List;

public interface Database {

    /**
     * The role key is the fully qualified interface name, "com.sellenia.database.Database".
     */
    public static final String ROLE = com.sellenia.database.Database.class.getName();
    
    public int getCurrentVersion() throws DatabaseException;
    public int getNodeVersion(NodeID nodeID) throws DatabaseException;

    public int getDataFormatVersion() throws DatabaseException;

    public long getDatabaseID() throws DatabaseException;

    /**
     * The single-node loads return one NodeData. The list form may return a node version other
     * than the one requested.
     */
    public NodeData loadNodeData(NodeID nodeID) throws DatabaseException;

    public NodeData loadNodeData(NodeID nodeID, int version)
        throws DatabaseException;

    /** 
     * Load the list of nodes (id,version) returning list of NodeData (Note that new node version can be different
     * from the request one)
     */
    public List loadNodeData(List nodeIDs, int version, ProgressMonitor monitor)
        throws DatabaseException;

    public Connection getDatabaseServerConnection();

    /** Return a new node id that can be used for new nodes */
    public NodeID createNodeID() throws DatabaseException;

    /** Return a list of new node id that can be used for new nodes */
    public List createNodeIDs(int count) throws DatabaseException;
    
    /**
     * Commit a list of nodes to database, returning new version number
     */
    public int commitNodes(List nodeData, ProgressMonitor monitor)
        throws DatabaseException;

    public void rollBack(int version) throws DatabaseException;

    public int resetDatabase() throws DatabaseException;

    /**
     * The lock call takes a monitor and the unlock call does not. Callers pair them.
     */
    public void lockDatabase(ProgressMonitor monitor) throws DatabaseException; 
    public void unlockDatabase() throws DatabaseException;

    public void shutdown(); 

    public void addDatabaseListener(DatabaseListener listener);
    public void removeDatabaseListener(DatabaseListener listener);

}
