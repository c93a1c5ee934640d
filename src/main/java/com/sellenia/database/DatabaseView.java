package com.sellenia.database;

import com.sellenia.document.DataID;
import com.sellenia.document.Document;
import com.sellenia.document.NodeID;
import com.sellenia.io.NodeIDManager;
import com.sellenia.monitor.ProgressMonitor;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Closure;

/**
 * Basic interface to DatabaseReferenceList and FilderDataIDList both implementing various ways to access nodes/data
 * 
 */
public interface DatabaseView extends NodeIDManager, Document {

    /**
     * Return version version number of view
     */
    public int getVersion();

    /**
     * Return node version number if node is in view 
     */
    public int getNodeVersion(NodeID id);

    /**
     * Reset view..
     */
    public void resetView();

    /**
     * Reset database (ie, delete all data!)
     */
    public void resetDatabase() throws DatabaseException;

    /**
     * Return true if view has changed since last load
     */
    public boolean hasChanged();
    
    /** 
     * Return the list of currently changed nodeIDs.
     */
    public List getChangedNodes(ProgressMonitor monitor);

    // database level commit/load

    /**
     * Write any changed nodes to database, returning new version number. If
     * any changes were made, version number will get incremented. Changes writing
     * are done atomatically, ie., if transfer fails, no nodes are changed nor version number
     * (see DatabaseCommitException)
     * 
     * Optimize flag can be set to true to fill available transfer window on the links where 
     * for example file fragments are transfered, but to avoid granularity problems one needs
     * then to use larger nodes. 
     * 
     * It is encouraged to disable optimization by default (maybe force it for calibration/import (??)).
     * This is to ensure that we do not get document nodes with problematic (large) size, which can be
     * otherwise hidded (dependin on implementation details).
     */
    public int commit(boolean optimize, ProgressMonitor monitor)
        throws DatabaseException;

    /**
     * Read new changes at the head of database to view. If flag is true this
     * will do reload all nodes, regardless of availibility of change sets.
     */
    public void update(boolean optimize, ProgressMonitor monitor)
        throws DatabaseException;

    // database level import/export

    /**
     * Save list of nodes in database to the file
     */
    public int saveLocalCopy(String fileName, ProgressMonitor monitor)
        throws DatabaseException;

    /**
     * Load list of nodes from file
     */
    public int loadLocalCopy(String fileName, ProgressMonitor monitor)
        throws DatabaseException;

    /**
     * The File and InputStream variants exist beside the String overloads above and throw the same
     * DatabaseException.
     */
    public int saveLocalCopy(File file, ProgressMonitor monitor)
        throws DatabaseException;

    public int loadLocalCopy(InputStream in, ProgressMonitor monitor)
        throws DatabaseException;
    
    public int loadLocalCopy(File file, ProgressMonitor monitor)
        throws DatabaseException;

    /**
     * Load all nodes from database
     */
    public void loadAll(ProgressMonitor monitor) throws DatabaseException;

    /**
     * Returns view id, that uniquely identifies the all states of the view..
     */
    public long getViewID();

    /**
     * Returns db id, that uniquely identifies the database over it's entire lifespan.
     */
    public long getDatabaseID() throws DatabaseException;

    public int getDataFormatVersion() throws DatabaseException;

    public void rollBack(int version) throws DatabaseException;

    public void rollBackToPrevious() throws DatabaseException;

    /**
     * DatabaseIndexImp.bind catches any exception from this and stores the runtime id from
     * getNodeID instead.
     */
    public NodeID getGlobalNodeID(Object node) throws DatabaseException;
    /**
     * The keys given here are global ids like those from getGlobalNodeID, not runtime ids.
     */
    public Map getNodes(List globalNodeIDs);

    public Database getDatabase();

    public void print(PrintStream out);

    public void shutdown();

    public void setOptimize(boolean optimize);

    /**
     * The commons-collections Closure has its execute(Object) called with each object.
     */
    public void forEachObject(Closure closure);

    /**
     * The file is looked up by DataID, the same id DataVisitor collects through getData.
     */
    public File getDataFile(DataID dataID);
}
