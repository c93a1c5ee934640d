/*
 * Wraps another Database and keeps, per node ID, a linked list of loaded node data, each tagged
 * with the inclusive range of database versions it is valid for, so repeated loads inside a known
 * range are answered from memory. Loads and commits pass through to the wrapped database and feed
 * the cache, while ID creation, locking and the server connection are plain delegation. Inserts,
 * lookups and version updates synchronize on the cache map. The only flag makes the cache the
 * source of version answers and makes this class fire update events itself instead of relaying
 * those of the wrapped database.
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DatabaseCache extends AbstractDatabase {

    Database db;
    /**
     * Maps each NodeID to its CacheEntry, and its monitor is the lock taken by addCache, the
     * lookups, setNodeVersion and printCache.
     */
    HashMap cache;
    /**
     * Highest database version known here, raised by loads and node-version lookups, set outright
     * by commitNodes and zeroed by reset; 0 means nothing is known yet.
     */
    int lastVersion;
    /**
     * Counts both CacheEntry objects and VersionEntry objects created by addCache, so the first
     * cached version of a new node adds 2; entries created by setNodeVersion alone are not
     * counted.
     */
    int size;
    
    /**
     * Cache statistics, updated only by lookupCache and never cleared by reset.
     */
    long hits;
    long misses;
    
    /**
     * When true, node versions are answered from the cache and update events are fired after this
     * class's own commits, resets and rollbacks.
     */
    boolean only;

    /**
     * Registered on the wrapped database only when only is false, so that changes made there reach
     * this class's listeners.
     */
    private DatabaseListener realDBListener = new DatabaseListener() {
        @Override
		public void databaseUpdated(Database db) {
            // forward the database update event.
            fireDatabaseUpdated();
        }
    };

    public DatabaseCache(Database db, boolean only) {
        this.db = db;
        this.only = only;
        
        cache = new HashMap();
        lastVersion = 0;
        hits = 0;
        misses = 0;
        size = 0;
        
        // With only set, no relay is registered; the mutating methods below fire the event
        // themselves so listeners are still told exactly once.
        if( !only ) {
            db.addDatabaseListener(realDBListener);
        }
    }
    
    // --------------------------------------------------------------------
    // <!> STATISTICS : CACHE SIZE, HIT RATIO 
    // --------------------------------------------------------------------
    
    public int size() {
        return size;
    }
    
    public long missCount() {
        return misses;
    }
    
    public long hitCount() {
        return hits;
    }
    
    /**
     * Percentage of counted lookups that hit, e.g. 3 hits and 1 miss give 75.0; returns 0 when no
     * lookup has been counted.
     */
    public double hitPercentage() {
        long total = hits+misses;
        return total>0 ? (100.0*hits/total) : 0;
    }
    
    /**
     * True only once a version has been learned, because before that getCurrentVersion still has
     * to ask the wrapped database.
     */
    public boolean isOnly() {
        return only && lastVersion>0;
    }
    
    // --------------------------------------------------------------------
    // <!> DATABASE OPERATIONS (API) - delegated to the real Database 
    // --------------------------------------------------------------------
    
    @Override
    public NodeID createNodeID() throws DatabaseException {
        return db.createNodeID();
    }
    
    @Override
    public List createNodeIDs(int count) throws DatabaseException {
        return db.createNodeIDs(count);
    }

    @Override
    public int getCurrentVersion() throws DatabaseException {
        // return the cached version if exists!
        if( only && lastVersion>0 ) return lastVersion;
        
        int ver = db.getCurrentVersion();
        // Keeps lastVersion monotonic, but the caller gets the database's own answer even if the
        // cache has seen a higher one.
        lastVersion = Math.max(lastVersion, ver);
        return ver;
    }

    @Override
    public int getDataFormatVersion() throws DatabaseException {
        return db.getDataFormatVersion();
    }

    @Override
    public long getDatabaseID() throws DatabaseException {
        return db.getDatabaseID();
    }

    @Override
    public int getNodeVersion(NodeID id) throws DatabaseException {
        int ver = 0;
    
        if( only ) {
            // lookup in cache
            ver = lookupNodeVersion(id);
        }
        
        // A version of 0 means the cache has no entry for the node, so the wrapped database is
        // asked.
        if( ver==0 ) {
            // fetch from real DB
            ver = db.getNodeVersion(id);
        } else if( logger.isDebugEnabled() ) {
            // compare version info to check cache validity
            int dbVer = db.getNodeVersion(id);
            // The cross-check runs only when debug logging is on, since it costs a second database
            // call for every cached answer.
            if( (ver != dbVer) ) {
                logger.error("DBCache: node #"+id+" version mismatch, db:"+dbVer+" cache:"+ver);
            }
        }            
        
        if (ver>0) {
            // update version info
            lastVersion = Math.max(lastVersion, ver);
            // Records the node's latest version even if no node data is cached, so later calls in
            // only mode can skip the database.
            setNodeVersion(id, ver);
        }
        
        return ver;
    }

    // <!> loadNodeData() can be asked for a requested node version!
    // <!> WARNING: NOT THREAD SAFE!!! (dblock?) 
    
    @Override
    public NodeData loadNodeData(NodeID id) throws DatabaseException {
        if( only ) {
            // lookup current version from cache
            int ver = lookupNodeVersion(id);
            // A cached current version routes to the versioned load, which may still hit the
            // database if no stored range covers that version.
            if( ver>0 ) {
                // load node data from cached version
                return loadNodeData(id, ver);
            }
        }
        
        // fetch from the real DB
        NodeData nodeData = db.loadNodeData(id);
        
        if( nodeData != null ) {
            // update version info
            lastVersion = Math.max(lastVersion, nodeData.getNodeVersion());
            setNodeVersion(id, nodeData.getNodeVersion());
            
            // cache node data
            addCache(nodeData, lastVersion);
        }

        return nodeData;
    }

    // <!> loadNodeData() can be asked for a requested node version!
    // <!> WARNING: NOT THREAD SAFE!!! (dblock?) 
    
    @Override
    public NodeData loadNodeData(NodeID id, int maxVersion) throws DatabaseException {
        NodeData nodeData = lookupCache(id, maxVersion);
        if( nodeData == null ) {
            // fetch from real DB
            nodeData = db.loadNodeData(id, maxVersion);
            // A null result is not cached, so a later call for the same node asks the database
            // again.
            if( nodeData != null ) {
                // cache node data
                addCache( nodeData, maxVersion );
            }
        }
        return nodeData;
    }

    // <!> loadNodeData() can be asked for a requested node version!
    // <!> WARNING: NOT THREAD SAFE!!! (dblock?) 

    @Override
    public List loadNodeData(List ids, int maxVersion, ProgressMonitor progress)
			throws DatabaseException {
        // Cached results are added first and database results after, so the returned order can
        // differ from the order of ids.
        LinkedList loaded = new LinkedList();
        LinkedList missing = null;

        int cacheHits = 0;
        int cacheMisses = 0;
        int loadCount = 0;
        
        long start = System.currentTimeMillis();

        // lookup the cache and collect the missed ID-s
        Iterator iter = ids.iterator();
        while( iter.hasNext() ) {
            NodeID nodeID = (NodeID) iter.next();            
            NodeData nodeData = lookupCache(nodeID, maxVersion);
            if( nodeData != null ) {
                loaded.add(nodeData);
                cacheHits++;
            } else {
                // miss
                cacheMisses++;
                if( missing == null ) missing = new LinkedList();
                missing.add(nodeID);
            }
        }
        
        if( missing != null ) {
            // load missing nodes from the real DB
            List fromDB = db.loadNodeData(missing, maxVersion, null);
            loaded.addAll(fromDB);
            
            // cache the loaded node data if possible
            iter = fromDB.iterator();
            while( iter.hasNext() ) {
                loadCount++;
                NodeData nodeData = (NodeData) iter.next();
                addCache(nodeData, maxVersion);
            }
        }
        
        long end = System.currentTimeMillis();
        
        return loaded;
    }

    // <!> WARNING: NOT THREAD SAFE!!! (dblock?) 

    @Override
    public int commitNodes(List nodes, ProgressMonitor progress)
        throws DatabaseException {

        // commit to the real DB
        int ver = db.commitNodes(nodes, progress);        

        // cache the commited nodes
        Iterator iter = nodes.iterator();
        while( iter.hasNext() ) {
            NodeData nodeData = (NodeData) iter.next();
            // update version info
            nodeData.setNodeVersion(ver);
            setNodeVersion(nodeData.getNodeID(), ver);
            // cache node data
            addCache(nodeData, ver);
        }
        
        // Assigned rather than maximized, since the commit result is taken as the newest version.
        lastVersion = ver;
        
        if( only ) {
            // forward the database update event.
            fireDatabaseUpdated();
        }
        
        return ver;
    }

    // <!> WARNING: NOT THREAD SAFE!!! (dblock?) 
    
    private void reset() {
        // Drops every cached node and version, while hit and miss counters are kept.
        cache.clear();
        lastVersion = 0;
        size = 0;
    }

    // <!> WARNING: NOT THREAD SAFE!!! (dblock?) 
    
    @Override
    public int resetDatabase() throws DatabaseException {
        // clear the cache
        reset();
        // reset the real DB
        int result = db.resetDatabase();
        // Fired here only in only mode, because otherwise the relay listener reports the reset of
        // the wrapped database.
        if( only ) fireDatabaseUpdated();
        return result;
    }

    @Override
    public void lockDatabase(ProgressMonitor progress) throws DatabaseException {
        db.lockDatabase(progress);
    }

    @Override
    public void unlockDatabase() throws DatabaseException {
        db.unlockDatabase();
    }

    // ----------------------------------------------- the CACHE...
    
    // max cached node size
    final int MAX_CACHED_ITEM_SIZE = 256;
    
    /**
     * Attempts to cache the node data if the node is small enough to cache!
     * @param nodeData the data to cache
     */
    
    private void addCache(NodeData nodeData, int maxVersion) {
        if( nodeData.getSize() > MAX_CACHED_ITEM_SIZE ) {
            logger.debug("Node "+nodeData.getNodeID()+" is too large ("+nodeData.getSize()+") -> not cached");
            return;
        }
        
        synchronized( cache ) {
	        NodeID nodeID = nodeData.getNodeID();
	        CacheEntry entry = (CacheEntry) cache.get(nodeID);
	        if( entry == null ) {
	            entry = new CacheEntry();
	            cache.put(nodeID, entry);
	            size++;
	        }
	
	        // add a new version
	        if( entry.addVersion(nodeData, maxVersion) ) {
	            size++;
	        }
        }
    }

    private int lookupNodeVersion(NodeID nodeID) {
        synchronized( cache ) {
	        CacheEntry entry = (CacheEntry) cache.get(nodeID);
	        // Returns 0 both for unknown nodes and for entries whose version was never set.
	        if( entry == null ) return 0;
	        return entry.lastVersion;
        }
    }

    private void setNodeVersion(NodeID nodeID, int ver) {
        synchronized( cache ) {
	        CacheEntry entry = (CacheEntry) cache.get(nodeID);
	        if( entry == null ) {
	            entry = new CacheEntry();
	            cache.put(nodeID, entry);
	        }
	        // Overwrites without comparing, so a lower version replaces a higher one.
	        entry.lastVersion = ver;
        }
    }
    
    private NodeData lookupCache(NodeID nodeID, int maxVersion) {
        synchronized( cache ) {
	        CacheEntry entry = (CacheEntry) cache.get(nodeID);
	        // A node with no entry counts as neither hit nor miss.
	        if( entry == null ) return null;
	        
	        NodeData nodeData = entry.lookupVersion(maxVersion);
	        if( nodeData != null ) {
	            hits++;
	        } else {
	            misses++;
	        }
	        return nodeData;
        }
    }
    
    @Override
    public void rollBack(int version) throws DatabaseException {
        // roll back node version info   
        reset();
        
        // roll back the real DB
        db.rollBack(version);
        if( only ) fireDatabaseUpdated();
    }

    @Override
    public Connection getDatabaseServerConnection() {
        return db.getDatabaseServerConnection(); 
    }
    
    public void printCache(String filename) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            printCache(out);
            out.close();
        } catch (FileNotFoundException ex) {
            // file could not be opened, nothing is printed
        }
    }
    
    public void printCache(PrintStream out) {
        synchronized( cache ) {
	        Iterator iter = cache.entrySet().iterator();
	        while( iter.hasNext() ) {
	            Map.Entry e = (Map.Entry) iter.next();
	            NodeID nodeID = (NodeID) e.getKey();
	            CacheEntry entry = (CacheEntry) e.getValue();
	            // Prints the node and its latest known version, then one line per version range in
	            // list order, most recently looked up first.
	            out.println("NODE:"+nodeID+" VER:"+entry.lastVersion);
	            VersionEntry ve = entry.versions;
	            while( ve != null ) {
	                ve.print(out);
	                ve = ve.getNext();
	            }
	        }
        }
    }
    
    /**
     * Holds one node's latest known version and a singly linked list of cached versions, newest or
     * most recently used at the head.
     */
    static class CacheEntry {
        
        int lastVersion;
        VersionEntry versions;
        
        CacheEntry() {
            lastVersion = 0;
            versions = null;
        }
        
        /**
         * Matches by the node's own version; a match only widens its upper bound and refreshes its
         * access time, while a new version is pushed at the head.
         */
        boolean addVersion(NodeData nodeData, int maxVersion) {
            // look up if exists...
            VersionEntry e = versions;
            while( e != null ) {
                if( e.firstVersion() == nodeData.getNodeVersion() ) {
                    break;
                }
                e = e.getNext();
            }
            
            if( e != null ) {
                // found old entry... update
                // the data should be equal!
                e.updateMaxVersion(maxVersion);
                e.updateAccessTime();
                return false;
            }
            
            // add as the head entry
            versions = new VersionEntry(nodeData, maxVersion, versions);
            return true;
        }
        
        /**
         * Finds the first range containing maxVersion and moves it to the head; e.g. for A(1-3),
         * B(4-6), C(7-9) and version 5, B is found with prev A, giving B, A, C.
         */
        NodeData lookupVersion(int maxVersion) {
            VersionEntry prev = null;
            VersionEntry entry = versions;
            
            while( entry != null ) {
                if( entry.isValidVersion(maxVersion) ) {
                    break;
                }
                prev = entry;
                entry = entry.getNext();
            }
            
            if( entry == null ) return null; // not found !
            entry.updateAccessTime();
            
            // <!> very simple LRU, just move accessed item as root!
            if( prev != null ) {
                prev.setNext( entry.getNext() );
                entry.setNext(versions);
                versions = entry;            
            }
            
            return entry.getNodeData();
        }
        
    }
    
    /**
     * One cached copy of a node, valid from the node's own version through maxVersion inclusive.
     */
    static class VersionEntry {
        
        NodeData nodeData;
        int maxVersion;
        
        /**
         * Time of creation or last hit in milliseconds, only printed by print.
         */
        long lastAccess;
        
        VersionEntry next;
        
        VersionEntry(NodeData nodeData, int maxVersion, VersionEntry next) {
            this.nodeData = nodeData;
            this.maxVersion = maxVersion;
            lastAccess = System.currentTimeMillis();
            this.next = next;
        }
        
        void print(PrintStream out) {
            out.println("\t"+firstVersion()+"-"+lastVersion()+"\t"+lastAccess); 
        }
        
        int firstVersion() {
            return nodeData.getNodeVersion();
        }
        int lastVersion() {
            return maxVersion;
        }
        
        /**
         * Inclusive on both ends, so a 4-6 entry accepts 4 and 6 but not 7.
         */
        boolean isValidVersion(int targetVersion) {
            return targetVersion>=firstVersion() && targetVersion<=lastVersion();
        }
        
        NodeData getNodeData() {
            return nodeData;
        }
        
        VersionEntry getNext() {
            return next;
        }
        
        void setNext(VersionEntry next) {
            this.next = next;
        }
        
        void updateAccessTime() {
            lastAccess = System.currentTimeMillis();
        }
        
        void updateMaxVersion(int ver) {
            maxVersion = Math.max(maxVersion, ver);
        }
        
        /**
         * Walks the list recursively from this entry and returns the first whose range contains
         * ver, or null.
         */
        VersionEntry find(int ver) {
            if( isValidVersion(ver) ) {
                return this;
            }
            return next!=null ? next.find(ver) : null;
        }
    }

    @Override
    public void shutdown() {
        logger.info("DatabaseCache shutdown() invoked.");
        // Only forwards the call; the cache contents are left in place.
        db.shutdown();        
    }
    
}
