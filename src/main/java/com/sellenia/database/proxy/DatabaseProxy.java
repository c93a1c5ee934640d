/*
 * Passes every Database operation straight to a wrapped database held in realDB, so subclasses can
 * override selected operations and keep the rest unchanged. A listener registered on the wrapped
 * database refires its update events as this proxy's own, and setDB moves that listener whenever
 * the target changes. No method adds logic of its own beyond forwarding.
 */
package com.sellenia.database.proxy;

import com.sellenia.database.AbstractDatabase;
import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseListener;
import com.sellenia.database.NodeData;
import com.sellenia.document.NodeID;
import com.sellenia.monitor.ProgressMonitor;
import com.sellenia.net.connection.Connection;

import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseProxy extends AbstractDatabase {

    protected Database realDB;
    /**
     * Static, so one logger is shared by every proxy instance and subclass.
     */
    protected static Logger logger = Logger.getLogger("com.sellenia.db.proxy");

    /**
     * Relays updates from the wrapped database to listeners registered on this proxy.
     */
    private DatabaseListener realDBListener = new DatabaseListener() {
        @Override
		public void databaseUpdated(Database db) {
            // forward the database update event.
            fireDatabaseUpdated();
        }
    };

    /**
     * Leaves realDB null; every forwarding method dereferences it, so setDB must supply a database
     * before any of them is called.
     */
    public DatabaseProxy() {
        this(null);
    }

    public DatabaseProxy(Database db) {
        setDB(db);
    }

    protected void setDB(Database db) {
        // The listener is removed from the old target first so that it no longer relays that
        // database's events.
        if( realDB != null ) {
            realDB.removeDatabaseListener(realDBListener);
        }
        realDB = db;
        // A null target is allowed and simply leaves no listener registered.
        if( realDB != null ) {
            realDB.addDatabaseListener(realDBListener);
        }
    }
    
    // -------------------------------------------------
    // <!> DATABASE OPERATIONS - delegated to real DB
    // -------------------------------------------------
    
    @Override
	public int getCurrentVersion() throws DatabaseException {
        // fetch from the real DB
        return realDB.getCurrentVersion();
    }

    @Override
	public int getNodeVersion(NodeID id) throws DatabaseException {
        return realDB.getNodeVersion(id);
    }

    @Override
	public int getDataFormatVersion() throws DatabaseException {
        return realDB.getDataFormatVersion();
    }

    @Override
	public long getDatabaseID() throws DatabaseException {
        return realDB.getDatabaseID();
    }

    @Override
	public NodeData loadNodeData(NodeID id) throws DatabaseException {
        return realDB.loadNodeData(id);
    }

    @Override
	public NodeData loadNodeData(NodeID id, int maxVersion) throws DatabaseException {
        return realDB.loadNodeData(id, maxVersion);
    }

    @Override
	public List loadNodeData(List ids, int maxVersion, ProgressMonitor progress)
			throws DatabaseException {
        return realDB.loadNodeData(ids, maxVersion, progress);
    }

    @Override
	public Connection getDatabaseServerConnection() {
        return realDB.getDatabaseServerConnection();
    }
    
    // --------------------------------------------------------------------
    // <!> DATABASE OPERATIONS (API) - delegated to the real Database 
    // --------------------------------------------------------------------
    
    @Override
	public NodeID createNodeID() throws DatabaseException {
        return realDB.createNodeID();
    }    
    
    @Override
	public List createNodeIDs(int count) throws DatabaseException {
        return realDB.createNodeIDs(count);
    }

    @Override
	public int commitNodes(List nodeDataList, ProgressMonitor monitor)
        throws DatabaseException {
        return realDB.commitNodes(nodeDataList, monitor);
    }

    @Override
	public void rollBack(int version) throws DatabaseException {
        realDB.rollBack(version);
    }

    @Override
	public int resetDatabase() throws DatabaseException {
        return realDB.resetDatabase();
    }

    @Override
	public void lockDatabase(ProgressMonitor progress) throws DatabaseException {
        realDB.lockDatabase(progress);
    }
    
    @Override
	public void unlockDatabase() throws DatabaseException {
        realDB.unlockDatabase();
    }
    
    /* Forward shutdown request to real implementation. */
    @Override
	public void shutdown() {
        realDB.shutdown();        
    }
}
