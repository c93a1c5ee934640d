package com.sellenia.database.imp;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseIndex;
import com.sellenia.database.DatabaseView;
import com.sellenia.database.DatabaseViewInitializer;
import com.sellenia.database.NodeData;
import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;
import com.sellenia.io.Context;
import com.sellenia.io.Definition;
import com.sellenia.io.IOFlags;
import com.sellenia.io.NodeIDManager;
import com.sellenia.io.NodeType;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.RuntimeNodeIDManager;
import com.sellenia.io.binary.BinaryNodeReader;
import com.sellenia.io.binary.BinaryNodeWriter;
import com.sellenia.io.text.TextContext;
import com.sellenia.io.text.XMLByteChannelWriter;
import com.sellenia.io.util.ForEachNode;
import com.sellenia.io.util.MissingNodeCollector;
import com.sellenia.io.util.UniqueNodeCollector;
import com.sellenia.monitor.ProgressMonitor;
import com.sellenia.util.collections.InstanceMap;
import com.sellenia.util.collections.InstanceSet;
import com.sellenia.util.text.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.Closure;
import org.apache.log4j.Logger;

/**
 * Database view implementation.
 */
public class DatabaseViewImp implements DatabaseView, NodeIDManager {

    private static Logger logger = Logger.getLogger("com.sellenia.db");

    /** Current version number of the database view. */
    private int version;

    /**
     * 0 when no update is running. During update() it holds the version being moved to, and loads
     * use it instead of version.
     */
    private int nextVersion;

    /** View ID. Used to identify DB view instances. */
    private long viewID;

    /** Database ID. */
    private long databaseID;

    /** NodeID to NodeInfo mapping. */
    private TreeMap idinfo;

    /** Runtime DataID to global DataID mapping. */
    private TreeMap dataids;

    /**
     * Object to NodeInfo mapping. This map if for finding the NodeID for a
     * Node.
     */
    private InstanceMap nodeinfo;

    /** Database index object. */
    private DatabaseIndex index;

    /** Database. */
    private Database db;

    /** Context for reading and writing nodes. */
    private Context context;

    /** Boolean flag setting by the commit() method for bug-report sake. */
    private boolean doingCommit = false;

    /** Collects nodes that have created bugs. */
    private LinkedList commitBugFix = new LinkedList();

    /** Initial buffer size. */
    private static final int BUFFER_SIZE = 64 * 1024;

    /** Code placed in the beginning of the local copy file. */
    private static final String MAGICCODE = "SELLENIA DATABASE LOCAL COPY";

    /** Global cache directory used by default */
    private static File globalCacheDir = new File("." + File.separator
            + "cache").getAbsoluteFile();

    static {
        // The default cache is ./cache, resolved against the working directory when the class
        // loads. Only an exception falls back to the working directory itself.
        try {
            if (!globalCacheDir.isDirectory()) {
                globalCacheDir.mkdirs();
            }
            logger.debug("Creating cache directory "
                    + globalCacheDir.getAbsolutePath());
        } catch (Exception e) {
            logger
                    .warn("Could not create cache directory, using . ");
            globalCacheDir = new File(".");
        }
    }

    /** Input buffer for parsing. */
    private byte[] inputBuffer;

    /** Output buffer for saving. */
    private byte[] outputBuffer;

    /** Input buffer stream. */
    private ByteArrayInputStream bufferInput;

    /** Output buffer stream. */
    private ByteArrayOutputStream bufferOutput;

    /** DataInputStream that wraps inputBuffer */
    private DataInputStream bufferDataInput;

    /** DataOutputStream that wraps outputBuffer */
    private DataOutputStream bufferDataOutput;

    /** BinaryNodeReader */
    private BinaryNodeReader nodeReader;

    /** BinaryNodeWriter */
    private BinaryNodeWriter nodeWriter;

    /** Manager for runtime (local) node IDs. */
    private RuntimeNodeIDManager idMgr;

    /**
     * If this is true, the saving methods use more expensive logic to reduce
     * size of the data saved.
     */
    private boolean optimize = false;

    /** Table for locating files cached data objects with data IDs. */
    private HashMap dataFiles = new HashMap();

    /** Directory for cache files */
    private File cacheDir = null;

    /** DatabaseViewInitializer */
    private DatabaseViewInitializer dbViewInitializer = null;

    /**
     * Creates a new DatabaseView and uses the Database as database. This
     * constructor will load the view based on the current version of the
     * database.
     * 
     * @param db
     *            Database where the view is based.
     * @param context
     *            Context object to use.
     * @exception DatabaseException
     *                if initialization fails.
     */
    public DatabaseViewImp(Database db, Context context,
            DatabaseViewInitializer initializer) throws DatabaseException {
        this(db, -1, context, initializer);
    }

    /**
     * Creates a new DatabaseView and uses the Database as database.
     * 
     * @param db
     *            Database where the view is based.
     * @param ver
     *            Version number of the database to load.
     * @param context
     *            Context object to use.
     * @exception DatabaseException
     *                if initialization fails.
     */
    public DatabaseViewImp(Database db, int ver, Context context,
            DatabaseViewInitializer initializer) throws DatabaseException {
        this(db, ver, context, initializer, globalCacheDir);
    }

    /**
     * Creates a new DatabaseView and uses the Database as database.
     * 
     * @param db
     *            Database where the view is based.
     * @param ver
     *            Version number of the database to load.
     * @param context
     *            Context object to use.
     * @param cacheDir
     *            Cache directory
     * @exception DatabaseException
     *                if initialization fails.
     */
    public DatabaseViewImp(Database db, int ver, Context context,
            DatabaseViewInitializer initializer, File cacheDir)
            throws DatabaseException {
        this.db = db;
        this.context = context;
        version = ver;
        this.cacheDir = cacheDir;
        // Version 0 or no database means a fresh, unconnected view, so no database ID is fetched.
        if (version == 0 || db == null) {
            databaseID = 0;
        } else {
            databaseID = db.getDatabaseID();
        }
        // A negative version asks for the database's current version, or 0 without a database.
        if (version < 0) {
            // Get the latest version of the database.
            version = db != null ? db.getCurrentVersion() : 0;
        }
        logger.debug("DB VERSION = " + version);
        // initialize must run before initIndex, which loads NodeID 1 through the reader it builds.
        // The initializer runs last, on a view that already has its index.
        initialize();
        initIndex();
        dbViewInitializer = initializer;
        if (dbViewInitializer != null) {
            dbViewInitializer.initialize(this);
        }
    }

    /**
     * Create a local database view based on local file with the given context.
     * If the file is null, an empty view is created.
     * 
     * @param db
     *            Database object to connect, null if none
     * @param context
     *            Context
     * @param initializer
     *            DatabaseViewInitializer that is used to intialize
     *            the new DB view
     * @param file
     *            File to load the local copy from.
     * @param progress
     *            Progress bar (may be null).
     * @exception DatabaseException
     *                if the file cannot be loaded.
     */
    public DatabaseViewImp(Database db, Context context, File file,
            DatabaseViewInitializer initializer, ProgressMonitor progress)
            throws DatabaseException {
        // version stays 0 until loadLocalCopy reads it from the file. Without a file the view gets
        // a fresh, empty index.
        this.db = db;
        this.context = context;
        initialize();
        // Create index if file is null
        if (file != null) {
            loadLocalCopy(file, progress);
        } else {
            createIndex();
        }
        dbViewInitializer = initializer;
        if (dbViewInitializer != null) {
            dbViewInitializer.initialize(this);
        }
    }

    /**
     * Create a local database view based on an InputStream. The InputStream is
     * expected to contain the local copy of a database view. If the
     * inputStream is null, an empty view is created.
     * 
     * @param db
     *            Database object to connect, null if none.
     * @param context
     *            Context
     * @param inputStream
     *            InputStream where the local copy is loaded from.
     * @param initializer
     *            DatabaseViewInitializer used to initialize the new DB
     *            view.
     * @param progress
     *            Progress bar (may be null).
     * @exception DatabaseException
     *                if the inputStream cannot be loaded.
     */
    public DatabaseViewImp(Database db, Context context,
            InputStream inputStream, DatabaseViewInitializer initializer,
            ProgressMonitor progress) throws DatabaseException {
        this.db = db;
        this.context = context;
        initialize();
        // Create index if inputStream is null
        if (inputStream != null) {
            loadLocalCopy(inputStream, progress);
        } else {
            createIndex();
        }
        dbViewInitializer = initializer;
        if (dbViewInitializer != null) {
            dbViewInitializer.initialize(this);
        }
    }

    /**
     * Shutdowns the underlying Database connection. Call this before
     * discarding the DatabaseView.
     */
    public void shutdown() {
        db.shutdown();
    }

    /** Initializes internal data structures. */
    synchronized private void initialize() {
        nextVersion = 0;
        // viewID is the creation time in milliseconds and is part of runtime data file names (see
        // getDataFile), so each initialization names runtime files differently.
        viewID = System.currentTimeMillis();
        idMgr = new RuntimeNodeIDManager();
        // The context gets this view as its NodeIDManager before the node reader and writer are
        // built on it.
        context.setNodeIDManager(this);
        idinfo = new TreeMap();
        nodeinfo = new InstanceMap();
        dataids = new TreeMap();

        // No custom cache directory set?
        if (cacheDir == null) {
            cacheDir = globalCacheDir;
        }

        // Init input and output buffers
        initInput(BUFFER_SIZE);
        bufferOutput = new ByteArrayOutputStream();
        bufferDataOutput = new DataOutputStream(bufferOutput);

        // Construct node writer.
        nodeWriter = new BinaryNodeWriter(context, bufferDataOutput);
    }

    /** Init input buffer */
    private void initInput(int size) {
        inputBuffer = new byte[size];
        bufferInput = new ByteArrayInputStream(inputBuffer);
        bufferDataInput = new DataInputStream(bufferInput);

        // Construct node reader.
        nodeReader = new BinaryNodeReader(context, bufferDataInput);
    }

    /** Set optimization mode. */
    public void setOptimize(boolean mode) {
        // The flag is also applied to the file writer in saveLocalCopy and the file reader in
        // loadValidLocalCopy.
        nodeReader.setOptimize(mode);
        nodeWriter.setOptimize(mode);
        optimize = mode;
    }

    private void initIndex() throws DatabaseException {
        // The index always has NodeID 1. With version 0 nothing is loaded, and a failed load is
        // replaced by a new, empty index.
        NodeID indexID = new NodeID(1);
        // Try to load the index.
        NodeInfo indexInfo = version > 0 ? loadNode(indexID) : null;
        if (indexInfo == null) {
            // Index does not exist. Create it.
            createIndex();
        } else {
            index = (DatabaseIndex) indexInfo.node;
            ((DatabaseIndexImp) index).setDatabase(this);
        }
    }

    /** Create a new index object. */
    void createIndex() {
        NodeID indexID = new NodeID(1);
        index = new DatabaseIndexImp();
        ((DatabaseIndexImp) index).setDatabase(this);
        // Registered under NodeID 1 at the view's version. Since the ID is positive, setNodeInfo
        // records a real checksum.
        setNodeInfo(index, indexID, version);
    }

    /**
     * Resets the view. The new view is empty and the runtime ID sequence is
     * reset.
     */
    public void resetView() {
        logger.debug("Reseting DB view");
        // Only in-memory state is cleared; the database, dataids and cached data files are left
        // alone.
        version = 0;
        nextVersion = 0;
        databaseID = 0;
        synchronized (idinfo) {
            idinfo.clear();
        }
        synchronized (nodeinfo) {
            nodeinfo.clear();
        }
        idMgr.reset();
        createIndex();
        if (dbViewInitializer != null) {
            dbViewInitializer.initialize(this);
        }
    }

    /**
     * Permanently deletes the database.
     */
    public void resetDatabase() throws DatabaseException {
        logger.debug("Reseting DB");
        // The lock is released even if the reset fails, but the initializer runs only after a
        // successful reset.
        db.lockDatabase(null);
        try {
            db.resetDatabase();
            version = 0;
            synchronized (this.idinfo) {
                this.idinfo.clear();
            }
            synchronized (this.nodeinfo) {
                this.nodeinfo.clear();
            }
            createIndex();
        } finally {
            db.unlockDatabase();
        }
        if (dbViewInitializer != null) {
            dbViewInitializer.initialize(this);
        }
    }

    /** Returns the database index object. */
    public DatabaseIndex getIndex() {
        return index;
    }

    /** Returns the version number of the view. */
    public int getVersion() {
        return version;
    }

    /**
     * Returns the version number of the latest database version that contains
     * the given ID that belongs to this database view.
     */
    public int getNodeVersion(NodeID nodeID) {
        // Without a database, or when the query throws, the view's own version is returned.
        int ver = version;
        if (db != null) {
            try {
                ver = db.getNodeVersion(nodeID);
            } catch (Exception e) {
            }
        }
        return ver;
    }

    /**
     * Returns viewID (an arbitrary long used to identify the view without
     * database associations).
     */
    public long getViewID() {
        return viewID;
    }

    /** Returns the context for reading and writing Sobs. */
    public Context getContext() {
        return context;
    }

    /** Returns the database used by this view. */
    public Database getDatabase() {
        return db;
    }

    /**
     * Returns NodeInfo for node. If info does not exist it will be created,
     * excepted if create is false in which case null is returned.
     */
    private NodeInfo getNodeInfo(Object node, boolean create) {
        NodeInfo info = null;
        synchronized (nodeinfo) {
            info = (NodeInfo) nodeinfo.get(node);
        }
        if (info == null && create) {
            info = new NodeInfo(node);
            synchronized (nodeinfo) {
                nodeinfo.put(node, info);
            }
            // Commit must have created every NodeInfo before doingCommit is set. One created now
            // triggers bugReport, which exits the process.
            if (doingCommit) {
                // WARNING! The node should have an ID assigned beforehand.
                logger.info("NodeInfo for " + info.node
                        + " created while commit!");
                bugReport(info);
            }
        }
        return info;
    }

    /**
     * Returns NodeInfo for node. If info does not exist it will be created.
     */
    private NodeInfo getNodeInfo(Object node) {
        return getNodeInfo(node, true);
    }

    /** Returns NodeInfo for node. If the info does not exist, null is returned. */
    private NodeInfo findNodeInfo(Object node) {
        return getNodeInfo(node, false);
    }

    /**
     * Returns NodeInfo for NodeID, or null if it does not exist.
     */
    private NodeInfo getIDInfo(NodeID id) {
        NodeInfo info = null;
        synchronized (idinfo) {
            info = (NodeInfo) idinfo.get(id);
        }
        if (info == null) {
            logger.info("No idinfo for id " + id);
        }
        return info;
    }

    /**
     * Returns the NodeID of the object. If the node is not already associated
     * with a NodeID, a new ID can be generated. A null is returned if the node
     * is not associated with an ID and creation is disabled.
     */
    private NodeID getNodeID(Object node, boolean create) {
        NodeInfo info = getNodeInfo(node, create);
        if (info == null) {
            return null;
        }
        // Runtime IDs come from idMgr and are registered in idinfo, so getNode and findNode can
        // resolve them.
        if (info.id == null && create) {
            info.id = idMgr.getNodeID(node);
            idinfo.put(info.id, info);
            if (doingCommit) {
                logger.debug("ID " + info.id + " for node " + info.node
                        + " created while commit!");
                bugReport(info);
            }
        }
        return info.id;
    }

    /**
     * Returns the NodeID of the object. A new global database ID is generated
     * if the node is not associated with a global ID.
     */
    public NodeID getGlobalNodeID(Object node) throws DatabaseException {
        NodeInfo info = getNodeInfo(node, true);
        // A runtime ID is replaced by a database-issued one, and createNodeID(info) removes the
        // runtime entry from idinfo. This needs a connected database.
        if (info.id != null && !info.id.isRuntimeID()) {
            return info.id;
        } else {
            return createNodeID(info);
        }
    }

    /**
     * Returns the NodeID of the object. If the node is not already associated
     * with a NodeID, a local temporary NodeID is generated an associated with
     * the NodeID.
     */
    public NodeID getNodeID(Object node) {
        return node == null ? null : getNodeID(node, true);
    }

    /**
     * Updates local IDs to global IDs after successful commit.
     */
    public NodeID updateNodeID(NodeID id) {
        // After a commit the runtime ID is gone from idinfo, so the node is found through idMgr,
        // which still maps it, and its NodeInfo then holds the global ID. An ID that cannot be
        // resolved is returned unchanged.
        if (id.isRuntimeID()) {
            // Get the permanent NodeID for the temporary Id given.
            NodeInfo info = null;
            synchronized (this.idinfo) {
                info = (NodeInfo) this.idinfo.get(id);
            }
            if (info == null) {
                // Try to find the object associated with the temporary
                // id
                Object node = this.idMgr.getNode(id);
                if (node != null) {
                    // Get the associated info object
                    synchronized (nodeinfo) {
                        info = (NodeInfo) nodeinfo.get(node);
                    }
                }
            }
            if (info != null && info.id != null) {
                // Found a global ID
                id = info.id;
            }
        }
        return id;
    }

    /**
     * Updates local DataIDs to global DataIds after successful commit.
     */
    public DataID updateDataID(DataID id) {
        // dataids is filled by commit. A runtime DataID with no entry is returned unchanged.
        if (id.isRuntimeID()) {
            // Get the global DataID for the temporary Id given.
            synchronized (dataids) {
                DataID globalID = (DataID) dataids.get(id);
                if (globalID != null) {
                    // Found a global ID
                    id = globalID;
                }
            }
        }
        return id;
    }

    /**
     * Returns the NodeID of the object. If the node is not already associated
     * with a NodeID, null is returned. This method does not generate new
     * NodeIDs.
     */
    public NodeID findNodeID(Object node) {
        return node == null ? null : getNodeID(node, false);
    }

    /** Sets the NodeID of the node. */
    public void setNodeID(Object node, NodeID id) {
        NodeInfo info = getNodeInfo(node);
        // IDs are compared by number only. A different number drops the old idinfo entry before
        // the new one is added.
        if (info.id != null && info.id.getID() != id.getID()) {
            logger.warn("WARNING! Node id " + info.id
                    + " replaced with " + id);
            idinfo.remove(info.id);
        }
        info.id = id;
        idinfo.put(id, info);
    }

    /** Loads the database ID from the database, if needed */
    private void initDatabaseID() throws DatabaseException {
        if (databaseID == 0 && db != null) {
            databaseID = db.getDatabaseID();
            logger.info("Database ID = " + databaseID);
        }
    }

    /**
     * Creates a new NodeID and returns it. Uses the unique NodeID sequence from
     * the database as a source for the unique number.
     */
    private NodeID createNodeID() throws DatabaseException {
        initDatabaseID();
        return db.createNodeID();
    }

    /**
     * Creates a new NodeID and returns it. Uses the unique NodeID sequence from
     * the database as a source for the unique number. The NodeInfo object is
     * updated.
     */
    private NodeID createNodeID(NodeInfo info) throws DatabaseException {
        NodeID oldID = info.id;
        info.id = createNodeID();
        // The new ID is added before the old one is removed, both under the idinfo lock.
        synchronized (idinfo) {
            idinfo.put(info.id, info);
            if (oldID != null) {
                logger.debug("NodeID " + oldID + " replaced with "
                        + info.id);
                idinfo.remove(oldID);
            }
        }
        return info.id;
    }

    /**
     * Creates new NodeIDs and assigns them to the NodeInfo objects in the list.
     * The IDs are requested from the database in one batch. Returns the number
     * of IDs assigned.
     */
    private int createNodeIDs(List infos) throws DatabaseException {
        initDatabaseID();
        // Assigns as many IDs as the smaller of infos.size() and the number returned by the
        // database. Infos beyond that keep their old ID and are not counted.
        List ids = db.createNodeIDs(infos.size());
        Iterator infoIter = infos.iterator();
        Iterator idIter = ids.iterator();
        int count = 0;
        while (infoIter.hasNext() && idIter.hasNext()) {
            NodeInfo info = (NodeInfo) infoIter.next();
            info.id = (NodeID) idIter.next();
            synchronized (idinfo) {
                idinfo.put(info.id, info);
                count++;
            }
        }
        return count;
    }

    public int getCurrentVersion() throws DatabaseException {
        return db.getCurrentVersion();
    }

    public long getDatabaseID() throws DatabaseException {
        return db.getDatabaseID();
    }

    public int getDataFormatVersion() throws DatabaseException {
        return db.getDataFormatVersion();
    }

    /**
     * Sets id and version information of the node. Can be used with new
     * objects.
     */
    private NodeInfo setNodeInfo(Object node, NodeID id, int ver, long checkSum) {
        // Stores the checksum as given, for example as read from a local copy, so a node unchanged
        // since the file was saved still compares equal.
        NodeInfo info = getNodeInfo(node);
        info.id = id;
        info.version = ver;
        info.checkSum = checkSum;
        if (id != null) {
            synchronized (idinfo) {
                idinfo.put(id, info);
            }
        }

        return info;
    }

    /** Sets id and version information of the node. Can be used with new objects. */
    private NodeInfo setNodeInfo(Object node, NodeID id, int ver) {
        NodeInfo info = getNodeInfo(node);
        if (id != null) {
            // A different existing ID is logged and then overwritten by the new one.
            if (info.id != null && !info.id.equals(id)) {
                logger.error("IDENTITY HASHCODE CONFLICT!");
                logger.error("\tNODE1=" + info.node + "\tID1=" + info.id);
                logger.error("\tNODE2=" + node + "\tID2=" + id);
            }
        }
        info.id = id;
        info.version = ver;
        // Only a positive ID gets a real checksum. Null, zero and runtime IDs store 0, which
        // hasChanged reads as changed.
        info.checkSum = (id != null && id.getID() > 0 ? context.getCheckSum(node) : 0);
        if (id != null) {
            idinfo.put(id, info);
        }

        return info;
    }

    /**
     * Returns the Node instance that has the given NodeID. The node is loaded
     * from the database if needed. This method blocks until the node is loaded.
     * 
     * @return The node object or null if the node does not exist.
     */
    public Object getNode(NodeID id) {
        if (id == null) {
            return null;
        }
        NodeInfo info = null;
        synchronized (idinfo) {
            info = (NodeInfo) idinfo.get(id);
        }
        if (info == null) {
            // Negative IDs are runtime IDs. They are never loaded from the database and resolve
            // only through idMgr.
            if (id.getID() < 0) {
                return idMgr.getNode(id);
            } else {
                info = loadNode(id);
            }
        }
        return info != null ? info.node : null;
    }

    /**
     * Returns a Map from NodeID to Node containing the nodes that the given
     * NodeIDs are associated to. The nodes are loaded from the database if
     * needed. This method blocks until the nodes are loaded.
     */
    public Map getNodes(List ids) {
        // Nodes already present are taken directly, and the rest are loaded in one database call.
        // IDs whose load fails are absent from the returned map.
        Map found = new HashMap();
        // nodeID -> Node
        List missing = null;
        // Find all nodes possible without loading.
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            NodeID id = (NodeID) iter.next();
            Object node = findNode(id);
            if (node != null) {
                found.put(id, node);
            } else {
                // The node is missing
                if (missing == null) {
                    missing = new LinkedList();
                }
                missing.add(id);
            }
        }
        // Load the missing nodes.
        if (missing != null) {
            loadNodes(missing, found, null);
        }
        return found;
    }

    /** Finds the Node instance that has the given NodeID without loading it. */
    public Object findNode(NodeID id) {
        // id must not be null: idinfo is a TreeMap with natural ordering, and get(null) throws
        // NullPointerException.
        NodeInfo info = null;
        synchronized (idinfo) {
            info = (NodeInfo) idinfo.get(id);
        }
        if (info == null && id.getID() < 0) {
            return idMgr.findNode(id);
        }
        return info != null ? info.node : null;
    }

    /**
     * Finds the NodeInfo object for the node associated with NodeID, if it has
     * the given version.
     */
    public NodeInfo findNodeInfo(NodeID id, int version) {
        NodeInfo info = null;
        synchronized (idinfo) {
            info = (NodeInfo) idinfo.get(id);
        }
        return (info != null && info.version == version) ? info : null;
    }

    /**
     * Returns the Node instance that has the given NodeID and version, or null
     * if no such node is loaded.
     */
    public Object findNode(NodeID id, int version) {
        NodeInfo info = findNodeInfo(id, version);
        return info != null ? info.node : null;
    }

    /**
     * Loads the Node instance that has the given NodeID from the database.
     */
    private NodeInfo loadNode(NodeID nodeID) {
        NodeInfo info;
        int targetVersion;

        // During update, nextVersion holds the version being moved to; otherwise the view's own
        // version is used.
        if (nextVersion > 0) {
            targetVersion = nextVersion;
        } else {
            targetVersion = version;
        }

        try {
            initDatabaseID();
            NodeData nodeData = db.loadNodeData(nodeID, targetVersion);
            Object node = makeNode(nodeData, true);
            // A node that cannot be built ends the process with status 1 instead of returning
            // null.
            if (node == null) {
                logger.fatal("Loading node #" + nodeID + " ver="
                        + targetVersion + " failed!");
                System.exit(1);
            }
            context.getCheckSum(node);
            info = setNodeInfo(node, nodeID, targetVersion);
            if (doingCommit) {
                logger.debug("Node #" + nodeID + " (" + node
                        + ") ver=" + targetVersion
                        + " loaded while commit!");
                bugReport(info);
            }
        } catch (DatabaseException e) {
            // Database errors are logged and give null, so getNode returns null for this ID.
            logger.error("NODE #" + nodeID + " LOADING FAILED", e);
            info = null;
        }
        return info;
    }

    /**
     * Loads the given version of the Node instance that has the given NodeID
     * from the database. If that version is already present, the existing
     * instance is kept.
     * 
     * @param nodeID
     *            NodeID of the node to load
     * @param targetVersion
     *            version of the node to load
     */
    private NodeInfo loadNode(NodeID nodeID, int targetVersion) {
        NodeInfo info;

        try {
            initDatabaseID();
            NodeData nodeData = db.loadNodeData(nodeID, targetVersion);

            // Node already created for this version?
            info = findNodeInfo(nodeID, targetVersion);
            // An instance already present at this version is kept so existing references stay
            // valid, and the fetched data is discarded.
            if (info == null || info.node == null) {
                Object node = makeNode(nodeData, true);
                if (node == null) {
                    logger.fatal("Loading node #" + nodeID + " ver="
                            + targetVersion + " failed!");
                    return null;
                }
                context.getCheckSum(node);
                info = setNodeInfo(node, nodeID, targetVersion);
                if (doingCommit) {
                    logger.debug("Node #" + nodeID + " (" + node
                            + ") ver=" + targetVersion
                            + " loaded while commit!");
                    bugReport(info);
                }
            } else {
                // Keep the existing node instance
                logger.info("Node #" + nodeID + " version "
                        + targetVersion
                        + " already exists, ignoring the loaded version");
            }
        } catch (DatabaseException e) {
            logger.error("NODE #" + nodeID + " LOADING FAILED", e);
            info = null;
        }
        return info;
    }

    /**
     * Loads multiple nodes with one database operation.
     * 
     * @return The number of nodes loaded.
     */

    private int loadNodes(List ids, Map loaded, ProgressMonitor progress) {
        int targetVersion;

        if (nextVersion > 0) {
            targetVersion = nextVersion;
        } else {
            targetVersion = version;
        }

        // Returns the number of nodes put into loaded. On a DatabaseException it returns 0, though
        // loaded may already hold some entries.
        try {
            int count;
            count = 0;

            if (progress != null) {
                progress.setNote(Messages.getString("DatabaseViewImp.Loading"));
                progress.setMinimum(0);
                progress.setMaximum(ids.size());
                progress.setProgress(0);
            }
            List nodeDataList = db
                    .loadNodeData(ids, targetVersion, progress);
            if (progress != null) {
                progress.setNote(Messages.getString("DatabaseViewImp.CreatingObjects"));
                progress.setProgress(0);
            }
            Iterator iter = nodeDataList.iterator();

            while (iter.hasNext()) {
                NodeData nodeData = (NodeData) iter.next();
                NodeID nodeID = nodeData.getNodeID();

                if (loaded.containsKey(nodeID)) {
                    logger.warn("Node " + nodeID
                            + " already loaded!?");
                }
                Object node;
                // Node already created for this version?
                node = findNode(nodeID, targetVersion);
                // An instance already present at the target version is reused, and it is still
                // reported in loaded.
                if (node == null) {
                    node = makeNode(nodeData, true);
                    if (node == null) {
                        logger.fatal("Loading node #" + nodeID
                                + " ver=" + targetVersion + " failed!");
                        System.exit(1);
                    }

                    NodeInfo info = setNodeInfo(node, nodeID,
                            targetVersion);
                    if (doingCommit) {
                        logger.error("Node #" + nodeID + " (" + node
                                + ") ver=" + targetVersion
                                + " loaded while commit!");
                        bugReport(info);
                    }
                } else {
                    logger.info("Node " + nodeID
                            + " already exists, ignoring the loaded instance");
                }
                loaded.put(nodeID, node);
                count++;
                if (progress != null) {
                    progress.setProgress(count);
                }
            }
            return count;
        } catch (DatabaseException e) {
            logger.error("LoadNodes failed: " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Creates and returns a Node instance from NodeData.
     */
    private Object makeNode(NodeData nodeData, boolean resetAfter)
            throws DatabaseException {
        try {
            Object node;
            synchronized (nodeReader) {
                // The reader works over the shared inputBuffer, so every use happens under the
                // nodeReader lock. The buffer grows to the largest node seen and never shrinks,
                // and initInput builds a new nodeReader over the new array.
                if (nodeData.getNodeData().length > inputBuffer.length) {
                    // Resize buffers
                    initInput(nodeData.getNodeData().length);
                }
                System.arraycopy(nodeData.getNodeData(), 0, inputBuffer, 0,
                        nodeData.getSize());
                // Rewinds bufferInput to position 0 of inputBuffer, where the new node was just
                // copied.
                bufferInput.reset();
                node = nodeReader.readNode();
                // Reset the node reader if this was the whole hierarchy.
                if (!nodeReader.isActive() && resetAfter) {
                    nodeReader.reset();
                }
            }
            return node;
        } catch (Exception e) {
            throw new DatabaseException("Node parsing failed: ", e);
        }
    }

    /** 
     * Replaces members of Node from NodeData. The
     * node is internally linked.
     */
    private Object replaceNode(Object node, NodeData nodeData)
            throws DatabaseException {
        try {
            synchronized (nodeReader) {
                if (nodeData.getNodeData().length > inputBuffer.length) {
                    // Resize buffers
                    initInput(nodeData.getNodeData().length);
                }
                System.arraycopy(nodeData.getNodeData(), 0, inputBuffer, 0,
                        nodeData.getSize());
                bufferInput.reset();
                Definition def = context.getNodeDefinition(node);
                // skipHeader consumes the type header, so the body is read into the existing
                // instance rather than into a new one.
                Definition skippedDef = nodeReader.skipHeader(def);
                nodeReader.readNode(node, skippedDef);

                // When this was the top-level read, referred nodes are read and references are
                // linked before the reader is reset.
                if (!nodeReader.isActive()) {
                    nodeReader.readReferred();
                    nodeReader.doLinking();
                    // Reset the node reader if this was the whole
                    // hierarchy.
                    nodeReader.reset();
                }
            }
            return node;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException("ReplaceNode failed: ", e);
        }
    }

    /** Creates and returns a NodeData object from a Node instance. */
    private NodeData makeNodeData(NodeInfo nodeInfo) throws DatabaseException {
        // Write data.
        try {
            NodeData data;
            synchronized (nodeWriter) {
                // bufferOutput is shared. The writer lock covers reset, write and copy-out, and
                // toByteArray returns a copy, so the buffer can be reused for the next node.
                bufferOutput.reset();
                nodeWriter.write(nodeInfo.node);
                // Pushes every byte from the DataOutputStream into bufferOutput before it is
                // copied.
                bufferDataOutput.flush();
                data = new NodeData(nodeInfo.getID(),
                        nodeInfo.getVersion(), bufferOutput.toByteArray());
            }
            return data;
        } catch (Exception e) {
            throw new DatabaseException("Node writing failed", e);
        }
    }

    /**
     * Creates and returns a list of NodeData objects from a collection of
     * NodeInfo objects.
     */
    private List makeNodeDataList(Collection infos) throws DatabaseException {
        LinkedList dataList = new LinkedList();
        Iterator iter = infos.iterator();
        while (iter.hasNext()) {
            dataList.add(makeNodeData((NodeInfo) iter.next()));
        }
        return dataList;
    }

    /**
     * Saves the Node instance to database and returns the new version number.
     */
    private int commitNode(NodeInfo info) throws DatabaseException {
        List list = new LinkedList();
        list.add(makeNodeData(info));
        return db.commitNodes(list, null);
    }

    /**
     * Updates the given node to the database view if it is already newer than
     * the version of the view.
     * 
     * @param cleanCopy
     *            Do not merge changes.
     * @retval True if the node was updated.
     */
    private boolean updateNode(NodeInfo info, boolean cleanCopy)
            throws DatabaseException {
        int oldVer, dbVer;

        oldVer = info.version;
        dbVer = db.getNodeVersion(info.id);

        // dbVer 0 means the database holds no version of this node yet.
        if (dbVer == 0) {
            // New node, doesn't affect the view
            return false;
        }

        if (dbVer > oldVer) {
            long checkSum = context.getCheckSum(info.node);

            logger.debug("CheckSums for node #" + info.id + ": "
                    + info.checkSum + " " + checkSum);
            Definition def = context.getNodeDefinition(info.node);

            // A checksum different from the one recorded at load or commit means the node has
            // local edits. They are merged three-way, with the version the view last saw (oldVer)
            // as the common ancestor. With cleanCopy the edits are dropped and the node is
            // replaced.
            if (!cleanCopy && checkSum != info.checkSum) {
                // The local copy of this node has been edited
                // --> merging may be needed
                logger
                        .debug("Merging local copy of node #" + info.id
                                + ", oldVer=" + oldVer + " dbVer=" + dbVer
                                + " localVer=" + version);
                Object ancestorNode = null;
                // oldVer 0 means the node never came from the database, so the merge runs without
                // an ancestor.
                if (oldVer > 0) {
                    logger.debug("Loading common ancestor of node #"
                            + info.id + ", version=" + oldVer);
                    NodeData ancestorData = db.loadNodeData(info.id, oldVer);
                    ancestorNode = makeNode(ancestorData, true);
                } else {
                    logger.debug("No common ancestor");
                }
                NodeData dbData = db.loadNodeData(info.id, dbVer);
                Object dbNode = makeNode(dbData, true);
                def.mergeChanges(ancestorNode, dbNode, info.node, context);
                // The stored checksum becomes that of the database version, not of the merged
                // node. Local edits kept by the merge therefore still count as changes for the
                // next commit.
                info.checkSum = context.getCheckSum(dbNode);
                info.version = dbVer;
            } else {
                // No local changes, just replace
                logger.debug("Replacing local copy of node #" + info.id
                        + " with version " + dbVer);
                try {
                    NodeData data = db.loadNodeData(info.id, dbVer);
                    // replaceNode refills the existing instance, so references to it held
                    // elsewhere in the view stay valid.
                    info.node = replaceNode(info.node, data);
                    info.checkSum = context.getCheckSum(info.node);
                    info.version = dbVer;
                } catch (Exception e) {
                    logger.error("Exception when replacing", e);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Return true if this view has been changed, relative to the database, for
     * the given node.
     */
    private boolean hasChanged(NodeInfo info) {
        // A node without a global ID has never been committed, so it always counts as changed.
        if (info.id == null || info.id.getID() < 0) {
            return true;
        }
        long storedSum = info.checkSum;
        long currentSum = context.getCheckSum(info.node);
        // Checksum 0 means none was recorded (see setNodeInfo), which also counts as changed.
        boolean changed = (storedSum == 0 || storedSum != currentSum);
        return changed;
    }

    /**
     * Returns true if there is a newer version of the node in the database.
     */
    private boolean updatedVersionExists(NodeInfo info)
            throws DatabaseException {
        return (info.id != null && info.id.getID() > 0 && info.version < db
                .getNodeVersion(info.id));
    }

    /** Reverts the database to the given version. */
    public void rollBack(int version) throws DatabaseException {
        // Versions above the current one are rejected before the lock is taken.
        if (db.getCurrentVersion() < version) {
            // The requested version does not exist in the database.
            throw new DatabaseException("No version: " + version);
        }
        db.lockDatabase(null);
        try {
            db.rollBack(version);
            // initialize drops every loaded node and runtime ID mapping and picks a new viewID.
            // The index is then reloaded at the rolled-back current version.
            initialize();
            this.version = db.getCurrentVersion();
            initIndex();
        } finally {
            db.unlockDatabase();
        }
        if (dbViewInitializer != null) {
            dbViewInitializer.initialize(this);
        }
    }

    /** Rolls back the database to the previous version. */
    public void rollBackToPrevious() throws DatabaseException {
        // A current version of 0 or below has no predecessor.
        if (db.getCurrentVersion() <= 0) {
            // There is no previous version to go.
            throw new DatabaseException("No previous version");
        }
        rollBack(db.getCurrentVersion() - 1);
    }

    /**
     * Saves all modified Sobs in this view to the database as new versions.
     * Nodes without a global NodeID get one before saving. The new version
     * number of the view is returned.
     * 
     * @param overwrite
     *            If true, the data will be overwritten even if there are
     *            newer versions of modified nodes in the database.
     */
    public int commit(boolean overwrite, ProgressMonitor progress)
            throws DatabaseException {
        // Step order matters: database independence check, lock, change and conflict detection,
        // global IDs for new nodes, new data items, then serialization. Serialization runs with
        // doingCommit set. During that window any NodeInfo creation, runtime ID creation or node
        // load ends the process through bugReport, so every node the writer can reach must already
        // have its ID beforehand.
        try {
            int num;

            // Make the view independent of the current database.
            if (databaseID != 0 && db.getDatabaseID() != databaseID) {
                // The view's IDs and versions only mean something for the database they came from.
                // When the connected database reports a different ID, they are all turned into
                // runtime IDs first, so this commit stores everything as new nodes. This happens
                // before the lock is taken.
                logger
                        .warn("This data is from another database, forgetting old identifiers and versions");
                makeDatabaseIndependent();
            }
            if (databaseID == 0) {
                // Make sure that we know the base database
                initDatabaseID();
            }
            // Lock database during commit to avoid concurrent accesses
            db.lockDatabase(progress);

            // Sorted set of changed nodes (NodeInfo instances)
            Set todo = new TreeSet();
            // Changed nodes without a global NodeID
            LinkedList noID = new LinkedList();

            if (progress != null) {
                progress.setNote("Preparing commit...");
            }
            // allData gets every DataID reachable from the view's nodes. Only those ordered before
            // DataID 0 are committed below.
            TreeSet allData = new TreeSet();
            // DataIDs are collected into allData
            Set nodes = getAllNodes(progress, allData);
            if (progress != null) {
                progress.setNote("Detecting changes...");
                progress.setMinimum(0);
                progress.setMaximum(nodes.size());
                progress.setProgress(0);
            }
            num = 0;
            Iterator iter = nodes.iterator();
            while (iter.hasNext()) {
                NodeInfo info = (NodeInfo) iter.next();
                // A node counts as changed when it has no global ID, its stored checksum is 0, or
                // its checksum differs (see hasChanged). Unless overwrite is set, one changed node
                // with a newer database version aborts the whole commit before anything is
                // written, and the caller must update first.
                if (hasChanged(info)) {
                    if (!overwrite && info.id != null
                            && updatedVersionExists(info)) {
                        // Cancel the commit, the node was changed in the database.
                        db.unlockDatabase();
                        throw new DatabaseException("Commit failed! Update node "
                                + info + " first");
                    }
                    if (info.id == null || info.id.isRuntimeID()) {
                        // No valid ID reserved yet for the node, store the node to
                        // an intermediate wait-list.
                        noID.add(info);
                    } else {
                        todo.add(info);
                    }
                }
                num++;
                if (progress != null) {
                    progress.setProgress(num);
                }
            }
            if (!noID.isEmpty()) {
                // New nodes are added to the commit after they get a
                // global NodeID from the database.
                if (progress != null) {
                    progress.setNote("Creating identifiers...");
                    progress.setMinimum(0);
                    progress.setMaximum(noID.size());
                    progress.setProgress(0);
                }
                num = 0;
                for (iter = noID.iterator(); iter.hasNext();) {
                    NodeInfo info = (NodeInfo) iter.next();
                    if (info.id == null) {
                        // The node has no ID at all
                        createNodeID(info);
                    } else if (info.id.getID() < 0) {
                        // Runtime ID replaced with database ID
                        int old = info.id.getID();
                        // The runtime ID is dropped from idinfo before createNodeID(info), so that
                        // call sees no old ID and only adds the global mapping. The node is not
                        // removed from idMgr. updateNodeID relies on this to turn an old runtime
                        // reference into the new global ID.
                        synchronized (idinfo) {
                            idinfo.remove(info.id);
                        }
                        info.id = null;
                        createNodeID(info);
                        logger.debug("Runtime node id " + old
                                + " replaced with global id " + info.id);
                    }
                    todo.add(info);
                    num++;
                    if (progress != null) {
                        progress.setProgress(num);
                    }
                }
            }

            List dataItems = new LinkedList();
            // headSet(new DataID(0)) selects the DataIDs ordered before 0. Runtime IDs are the
            // negative ones, so these are data items created locally and never committed.
            Set newData = allData.headSet(new DataID(0));
            if (!newData.isEmpty()) {
                if (progress != null) {
                    progress.setNote("Commiting data items...");
                    progress.setMinimum(0);
                    progress.setMaximum(newData.size());
                    progress.setProgress(0);
                }
                num = 0;
                for (iter = newData.iterator(); iter.hasNext();) {
                    try {
                        DataID dataID = (DataID) iter.next();
                        // The global number for a data item is drawn from the database's node ID
                        // sequence, the same source used for nodes.
                        DataID newDataID = new DataID(createNodeID());
                        if (logger.isDebugEnabled()) {
                            logger.debug("Commit data item " + dataID
                                    + " -> global id " + newDataID);
                        }
                        // Recorded so that updateDataID can map the runtime DataID still stored
                        // inside nodes to its global ID.
                        dataids.put(dataID, newDataID);
                        byte[] data = getData(dataID);
                        // The item is stored as NodeData under a NodeID with the same number,
                        // tagged with the version the view had before this commit.
                        NodeData nodeData = new NodeData(new NodeID(newDataID), version,
                                data);
                        dataItems.add(nodeData);
                        // The cached file moves from its runtime name to its global name, but only
                        // when the old file is registered in dataFiles. Both IDs then map to the
                        // new file, so a lookup through either one finds it. For example, runtime
                        // ID -3 in view 1000 becoming global ID 812 in database 7 moves
                        // N-3V1000.dat to N812D7.dat.
                        File newFile = getDataFile(newDataID);
                        File oldFile = (File) dataFiles.remove(dataID);
                        if (oldFile != null) {
                            oldFile.renameTo(newFile);
                        }
                        dataFiles.put(dataID, newFile);
                        dataFiles.put(newDataID, newFile);
                    } catch (Exception e) {
                        logger.error("Data item commit failed!", e);
                        throw new DatabaseException("Data item commit failed!", e);
                    }
                    num++;
                    if (progress != null) {
                        progress.setProgress(num);
                    }
                }
            }

            // Data items are sent only in the same commitNodes call as the changed nodes. With no
            // changed node, the view's current version is returned.
            if (!todo.isEmpty()) {
                // doingCommit covers only serialization and the commitNodes call. Any NodeInfo, ID
                // or node load inside this window means a node escaped the earlier steps, and
                // bugReport ends the process.
                doingCommit = true;
                List dataList = makeNodeDataList(todo);
                if (!dataItems.isEmpty()) {
                    dataList.addAll(dataItems);
                }
                version = db.commitNodes(dataList, progress);
                doingCommit = false;
                // Every written node gets the new version and a fresh checksum, so hasChanged
                // reports it as unchanged until it is edited again.
                for (iter = todo.iterator(); iter.hasNext();) {
                    NodeInfo info = (NodeInfo) iter.next();
                    info.version = version;
                    info.checkSum = context.getCheckSum(info.node);
                }
            } else {
                logger.debug("COMMIT: no changed nodes detected.");
            }
            return version;
        } finally {
            db.unlockDatabase();
        }
    }

    /**
     * Make this DatabaseView independent of the underlying Database. This means
     * that the databaseId is reset, and all the versions of the nodeInfos set
     * to zero. Global NodeIDs (except system identifiers below 50) and DataIDs
     * are replaced with runtime IDs. The method is called from commit and
     * update when detecting that the data is from a different database.
     * Returns the number of changed identifiers.
     */
    public int makeDatabaseIndependent() {
        TreeMap newIDInfo = new TreeMap();
        InstanceMap newNodeInfo = new InstanceMap();

        Set allData = new HashSet();

        // loadAll is true, so nodes not yet in memory are fetched first. Otherwise their stored
        // references would keep the old global IDs.
        Set allNodes = getAllNodes(null, allData, true);
        // Make mapping between old NodeID and new NodeID
        Map idMap = new HashMap();
        for (Iterator iter = allNodes.iterator(); iter.hasNext();) {
            NodeInfo info = (NodeInfo) iter.next();

            // Nodes without a global ID are left out of the new maps, so the next lookup for them
            // creates a new NodeInfo.
            if ((info.id == null) || info.id.isRuntimeID()) {
                // Skip node with local identifier
                logger.debug("NodeInfo " + info + " not changed");
                continue;
            } else if (info.id.getID() < 50) {
                // Probably a system identifier, kept as is
                newIDInfo.put(info.id, info);
                newNodeInfo.put(info.node, info);
                // Kept IDs still get version 0 and checksum 0, so hasChanged treats them as
                // changed and the next commit writes them. The index, at NodeID 1, falls in this
                // range.
                info.version = 0;
                info.checkSum = 0;
                continue;
            }
            Object node = info.node;
            NodeID oldID = info.id;
            // Every other global ID is replaced by a runtime ID from idMgr. idMap records old to
            // new so the references inside the nodes can be rewritten below.
            NodeID newID = this.idMgr.getNodeID(node);
            logger.debug("NodeID " + oldID + " -> " + newID);
            idMap.put(oldID, newID);
            // The new NodeInfo has version 0 and a runtime ID, so hasChanged always reports it as
            // changed.
            NodeInfo newInfo = new NodeInfo(node, newID, 0);
            newIDInfo.put(newID, newInfo);
            newNodeInfo.put(node, newInfo);
        }
        // Update data items
        for (Iterator iter = allData.iterator(); iter.hasNext();) {
            DataID oldID = (DataID) iter.next();
            DataID newID = new DataID(this.idMgr.createNodeID());
            // This must run while databaseID still holds the old value. getDataFile builds global
            // file names from databaseID, and databaseID is only reset to 0 at the end.
            renameData(oldID, newID);
            logger.debug("DataID " + oldID + " -> " + newID);
            idMap.put(oldID, newID);
        }
        idinfo = newIDInfo;
        nodeinfo = newNodeInfo;
        // No global DataID remains in the view, so the runtime-to-global map from earlier commits
        // no longer applies.
        dataids.clear();
        int changed = 0;
        // context.changeIdentifiers rewrites the IDs stored inside each node using idMap. The
        // returned total sums what it reports per node.
        for (Iterator iter = allNodes.iterator(); iter.hasNext();) {
            NodeInfo info = (NodeInfo) iter.next();
            changed += context.changeIdentifiers(info.node, idMap);
        }
        databaseID = 0;
        version = 0;
        logger.debug("Total " + changed + " changed nodeIDs!");
        return changed;
    }

    /**
     * Returns a set of NodeInfo's that are reachable from the DatabaseIndex
     * node.
     */
    private Set getAllNodes(ProgressMonitor progress, Set allData) {
        return getAllNodes(progress, allData, false);
    }

    /**
     * Loads all nodes reachable from the index and fetches the data items
     * that are missing from the local cache.
     */
    public void loadAll(ProgressMonitor progress) throws DatabaseException {
        HashSet allDataIds = new HashSet();
        getAllNodes(progress, allDataIds, true);
        List missingData = new LinkedList();
        Iterator dataIter = allDataIds.iterator();
        while (dataIter.hasNext()) {
            DataID dataID = (DataID) dataIter.next();
            // Any reachable runtime DataID aborts the load, whether or not its file is cached.
            if (dataID.isRuntimeID()) {
                String errMsg = "Cannot find data file for data item " + dataID;
                logger.error(errMsg);
                throw new DatabaseException("Loading all nodes failed: " + errMsg);
            }
            if (!hasDataInLocalCache(dataID)) {
                missingData.add(dataID);
            }
        }
        if (!missingData.isEmpty()) {
            int num = 0;
            if (progress != null) {
                progress.setNote(Messages.getString("DatabaseViewImp.LoadingImages"));
                progress.setMinimum(0);
                progress.setMaximum(missingData.size());
                progress.setProgress(0);
            }
            for (Iterator iter = missingData.iterator(); iter.hasNext();) {
                DataID dataID = (DataID) iter.next();
                getData(dataID);
                if (progress != null) {
                    num++;
                    progress.setProgress(num);
                }
            }
        }
        if (dbViewInitializer != null) {
            this.dbViewInitializer.initialize(this);
        }
    }

    /**
     * Apply Closure to all objects in this view.
     */

    public void forEachObject(Closure closure) {
        // loadAll is true, so every reachable node is loaded before the closure runs.
        Set allNodes = getAllNodes(null, null, true);
        ForEachNode forEach = new ForEachNode(closure);
        for (Iterator iter = allNodes.iterator(); iter.hasNext();) {
            NodeInfo info = (NodeInfo) iter.next();
            this.context.visitNode(info.node, forEach);
        }
    }

    /**
     * Returns a set of NodeInfo's that are reachable from the DatabaseIndex
     * node. If the parameter loadAll is true, missing nodes are loaded from
     * the db, otherwise they are skipped.
     */
    private Set getAllNodes(ProgressMonitor progress, Set allData,
            boolean loadAll) {
        long startTime = System.currentTimeMillis();
        Set allNodes = getAllNodesFaster(progress, allData, loadAll);
        long endTime = System.currentTimeMillis() + 1;
        return allNodes;
    }

    /**
     * Collects all reachable nodes by visiting the nodes of the index one by
     * one.
     */
    private Set getAllNodesOneByOne(ProgressMonitor progress, Set allData,
            boolean loadAll) {
        // Collects the same set as getAllNodesFaster, but leaves loading of missing nodes to the
        // visitor's loadAll setting during the visit.
        UniqueNodeCollector visitor = new UniqueNodeCollector();
        visitor.setLoadAll(loadAll);
        Collection nodes = index.getNodeIDs();
        int num = 0;
        if (progress != null) {
            progress.setMinimum(0);
            progress.setMaximum(nodes.size());
            progress.setProgress(0);
        }
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            NodeID id = (NodeID) iter.next();
            if (id == null) {
                logger.debug("id==null?");
            }
            NodeInfo info = getIDInfo(id);
            Object node = info != null ? info.node : idMgr.findNode(id);

            if (node != null) {
                if (!context.visitNode(node, visitor)) {
                    logger.error("Visit FAILED for node " + node);
                }
            } else {
                logger.fatal("Missing node for id " + id);
            }

            num++;
            if (progress != null) {
                progress.setProgress(num);
            }
        }

        List visited = visitor.getVisitedNodes();
        Set allNodes = new HashSet();
        allNodes.add(getNodeInfo(index));
        for (Iterator iter = visited.iterator(); iter.hasNext();) {
            allNodes.add(getNodeInfo(iter.next()));
        }

        if (allData != null) {
            allData.addAll(visitor.getVisitedData());
        }

        return allNodes;
    }

    /**
     * Collects all reachable nodes. Missing nodes are loaded in batches, round
     * by round, until no missing nodes remain.
     */
    private Set getAllNodesFaster(ProgressMonitor progress, Set allData,
            boolean loadAll) {
        MissingNodeCollector visitor = new MissingNodeCollector();
        // The first pass visits only nodes already in memory and records missing IDs instead of
        // loading them. With loadAll they are then fetched in batches.
        visitor.setLoadAll(false);
        Collection nodes = index.getNodeIDs();
        int num = 0;
        if (progress != null) {
            progress.setNote(Messages.getString("DatabaseViewImp.Checking"));
            progress.setMinimum(0);
            progress.setMaximum(nodes.size());
            progress.setProgress(0);
        }

        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            NodeID id = (NodeID) iter.next();
            if (id == null) {
                logger.debug("id==null?");
            }
            NodeInfo info = getIDInfo(id);
            Object node = info != null ? info.node : idMgr.findNode(id);

            if (node != null) {
                if (!context.visitNode(node, visitor)) {
                    logger.error("Visit FAILED for node " + node);
                }
            } else {
                logger.fatal("Missing node for id " + id);
            }

            num++;
            if (progress != null) {
                progress.setProgress(num);
            }
        }

        if (loadAll) {
            nodeReader.getLinking();
            Map loaded = new TreeMap();
            int round = 1;
            // Each round loads the IDs missed in the previous round and visits the new nodes,
            // which may report further missing IDs. It ends when none remain or the database
            // connection is closed. For example, if loaded node A refers to unloaded B and C,
            // round 1 loads B and C; if C refers to D, round 2 loads D.
            while (visitor.hasMissingNodes() && db != null
                    && db.getDatabaseServerConnection().isOpen()) {
                List missing = new LinkedList(visitor.getMissingNodes());
                // Clear the missing nodes so that they are not loaded again
                visitor.clearMissingNodes();

                // loaded is reused and holds only the current round's nodes.
                loaded.clear();
                loadNodes(missing, loaded, progress);

                round++;
                num = 0;
                if (progress != null) {
                    progress.setNote(Messages
                            .getString("DatabaseViewImp.Checking"));
                    progress.setMinimum(0);
                    progress.setMaximum(loaded.size());
                    progress.setProgress(0);
                }
                for (Iterator newNodeIter = loaded.values().iterator(); newNodeIter
                        .hasNext();) {
                    Object node = newNodeIter.next();
                    if (!context.visitNode(node, visitor)) {
                        logger.error("Visit FAILED for loaded node");
                    }
                    if (progress != null) {
                        num++;
                        progress.setProgress(num);
                    }
                }
            }
        }

        // This code executes for both loadAll and non loadAll cases
        List visited = visitor.getVisitedNodes();
        Set allNodes = new HashSet();
        // The index is always included, because the visits start from the nodes it lists, not from
        // the index itself.
        allNodes.add(getNodeInfo(index));
        for (Iterator iter = visited.iterator(); iter.hasNext();) {
            // getNodeInfo creates a NodeInfo without an ID for a visited node that has none.
            allNodes.add(getNodeInfo(iter.next()));
        }

        if (allData != null) {
            allData.addAll(visitor.getVisitedData());
        }

        return allNodes;
    }

    /**
     * Returns a list of nodes that are modified relative to the database.
     */
    public List getChangedNodes(ProgressMonitor progress) {
        if (progress != null) {
            progress.setNote("Making node list...");
        }
        // Not interested in data
        Set allNodes = getAllNodes(progress, null);
        LinkedList changed = new LinkedList();
        if (progress != null) {
            progress.setNote("Detecting changes...");
            progress.setMinimum(0);
            progress.setMaximum(allNodes.size());
            progress.setProgress(0);
        }
        int num = 0;
        Iterator iter = allNodes.iterator();
        while (iter.hasNext()) {
            NodeInfo info = (NodeInfo) iter.next();
            if (hasChanged(info)) {
                changed.add(info.node);
            }
            num++;
            if (progress != null) {
                progress.setProgress(num);
            }
        }
        return changed;
    }

    /**
     * Returns true if the view has changed relative to the database.
     */
    public boolean hasChanged() {
        ChangeDetector detector = new ChangeDetector();
        Collection nodes = index.getNodeIDs();
        Iterator iter = nodes.iterator();
        // Stops at the first change. Index entries with no NodeInfo are skipped, so nodes not
        // loaded never count as changed.
        while (iter.hasNext() && !detector.changesDetected()) {
            NodeID id = (NodeID) iter.next();
            NodeInfo info = getIDInfo(id);
            if (info != null) {
                context.visitNode(info.node, detector);
            }
        }
        return detector.changesDetected();
    }

    /**
     * Updates the view to the latest database revision. If there are changed
     * objects in the view, these objects are merged with the corresponding
     * modified versions in the database. Otherwise, the object is simply
     * replaced with the new version in the database.
     * 
     * @param cleanCopy
     *            If true, local changes are not merged but replaced.
     */
    synchronized public void update(boolean cleanCopy, ProgressMonitor progress)
            throws DatabaseException {
        try {
            // Make the view independent of the current database.
            if (databaseID != 0 && db.getDatabaseID() != databaseID) {
                logger
                        .warn("This data is from another database, forgetting old identifiers and versions");
                makeDatabaseIndependent();
            }
            if (databaseID == 0) {
                // Make sure that we know the base database
                initDatabaseID();
            }
            db.lockDatabase(progress);
            // nextVersion is set before the nodes are gathered, so loadNode and loadNodes fetch
            // nodes not yet in memory at the target version instead of the view's old one.
            nextVersion = getCurrentVersion();
            if (nextVersion == version) {
                logger.debug("DB is already up-to-date");
                nextVersion = 0;
            } else {
                if (progress != null) {
                    progress.setNote("Preparing update...");
                }
                Set nodes = getAllNodes(progress, null);

                if (progress != null) {
                    progress.setNote("Updating...");
                    progress.setMinimum(0);
                    progress.setMaximum(nodes.size());
                    progress.setProgress(0);
                }

                int num = 0;
                Iterator iter = nodes.iterator();
                while (iter.hasNext()) {
                    if (progress != null) {
                        progress.setProgress(num);
                    }
                    NodeInfo info = (NodeInfo) iter.next();
                    // A runtime-ID node has never been committed, so the database has nothing to
                    // update it from.
                    if (info.id != null && !info.id.isRuntimeID()) {
                        if (updateNode(info, cleanCopy)) {
                            logger.debug("Node " + info.id + " was UPDATED");
                        }
                    }
                    num++;
                }
                // The view version advances only after every gathered node has been checked.
                version = nextVersion;
                nextVersion = 0;
            }
        } finally {
            db.unlockDatabase();
        }
        if (dbViewInitializer != null) {
            dbViewInitializer.initialize(this);
        }
    }

    /**
     * Saves all the objects reachable from the index, and their data items, to
     * a local file. The number of saved objects is returned.
     */
    public int saveLocalCopy(String filename, ProgressMonitor progress)
            throws DatabaseException {
        return saveLocalCopy(new File(filename), progress);
    }

    /**
     * File layout: the 28 ASCII bytes of MAGICCODE, int format code 2, long databaseID, int
     * version, int node count and long viewID, which is 56 bytes in all. Then, for each node: int
     * ID (0 if none), int version, long checksum and the node body from BinaryNodeWriter. Then an
     * int item count and, for each item: int ID, int length and the bytes. The loaders below read
     * exactly this order.
     */
    public int saveLocalCopy(File file, ProgressMonitor progress)
            throws DatabaseException {
        try {
            if (progress != null) {
                progress.setNote(Messages
                        .getString("DatabaseViewImp.PreparingSave"));
            }
            Set allData = new HashSet();
            // loadAll is true, so nodes not yet in memory are fetched and the file holds every
            // reachable node.
            Set all = getAllNodes(progress, allData, true);

            // Make sure that all nodes have NodeID
            TreeSet sorted = new TreeSet();
            for (Iterator iter = all.iterator(); iter.hasNext();) {
                NodeInfo info = (NodeInfo) iter.next();
                // A node without an ID gets a runtime ID here, so its record carries a nonzero ID
                // instead of 0.
                if (info.id == null) {
                    info.id = getNodeID(info.node);
                }

                if (sorted.contains(info)) {
                    logger.warn("WARNING: NodeInfo " + info
                            + " duplicated!");
                }
                // The TreeSet keeps one entry per compareTo-equal NodeInfo. The node count written
                // below is the size after this step.
                sorted.add(info);
            }
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)));
            // A separate writer on the file stream; the shared nodeWriter and its buffer are not
            // touched.
            BinaryNodeWriter writer = new BinaryNodeWriter(context, out);
            writer.setOptimize(optimize);
            // Write code identifying a local copy created by this class.
            out.write(MAGICCODE.getBytes("US-ASCII"));
            // Write version code
            out.writeInt(2);
            // Write database ID
            out.writeLong(databaseID);
            int totalNodes = sorted.size();
            out.writeInt(version);
            out.writeInt(totalNodes);
            out.writeLong(viewID);
            if (progress != null) {
                progress.setNote(Messages
                        .getString("DatabaseViewImp.Saving"));
                progress.setMinimum(0);
                progress.setMaximum(totalNodes);
                progress.setProgress(0);
            }
            int num = 0;
            // Save the nodes
            for (Iterator iter = sorted.iterator(); iter.hasNext();) {
                NodeInfo info = (NodeInfo) iter.next();
                NodeID nodeID = info.getID();
                Object node = info.getNode();
                int ver = info.getVersion();
                long checkSum = info.getCheckSum();

                if (nodeID != null) {
                    out.writeInt(nodeID.getID());
                } else {
                    out.writeInt(0);
                }
                out.writeInt(ver);
                out.writeLong(checkSum);
                // Save data.
                writer.write(node);
                num++;
                if (progress != null) {
                    progress.setProgress(num);
                }
            }
            // Save data items
            out.writeInt(allData.size());
            for (Iterator dataIter = allData.iterator(); dataIter.hasNext();) {
                DataID dataID = (DataID) dataIter.next();
                byte[] data = getData(dataID);
                if (data != null) {
                    out.writeInt(dataID.getID());
                    out.writeInt(data.length);
                    out.write(data);
                } else {
                    logger.error("Data element with id " + dataID
                            + " (file " + getDataFile(dataID).getAbsolutePath()
                            + ") is missing from the cache, setting its size to 0");
                    // Keep the item count written above consistent
                    out.writeInt(dataID.getID());
                    // A missing item is still written, with length 0, so the loader reads exactly
                    // as many items as the count says.
                    out.writeInt(0);
                }
            }
            // Close the file.
            out.flush();
            out.close();
            return num;
        } catch (Exception e) {
            logger.error("Saving local copy of the DB to file " + file
                    + " failed", e);
            throw new DatabaseException("Saving local copy of the DB to file "
                    + file + " failed", e);
        }
    }

    /**
     * Loads all the objects reachable from the index in local file. Uses the
     * currently set Context implementation when making objects.
     * 
     * @return Number of loaded objects.
     * @exception DatabaseException
     */
    public int loadLocalCopy(String filename, ProgressMonitor progress)
            throws DatabaseException {
        return loadLocalCopy(new File(filename), progress);
    }

    public synchronized int loadLocalCopy(File file, ProgressMonitor progress)
            throws DatabaseException {
        try {
            InputStream in = new FileInputStream(file);
            return loadLocalCopy(in, progress);
        } catch (IOException e) {
            logger.error("Loading local copy of the DB from file " + file
                    + " failed", e);
            throw new DatabaseException(
                    "Loading local copy of the DB from file " + file
                            + " failed", e);
        }
    }

    /**
     * Loads all the objects reachable from the index in an InputStream.
     * 
     * @return Number of loaded objects
     * @exception DatabaseException
     */
    synchronized public int loadLocalCopy(InputStream inputStream,
            ProgressMonitor progress) throws DatabaseException {
        try {
            return loadValidLocalCopy(inputStream, progress);
        } catch (DatabaseException dbE) {
            throw dbE;
        } catch (Exception ex) {
            throw new DatabaseException("Loading failed", ex);
        }
    }

    /**
     * Nothing replaces the current state until the whole file has parsed. On any exception the
     * previous maps, ID manager, index, version and viewID are put back.
     */
    synchronized public int loadValidLocalCopy(InputStream inputStream,
            ProgressMonitor progress) throws DatabaseException {

        // Save current structures so that they can be restored on failure

        TreeMap oldidinfo = this.idinfo;
        InstanceMap oldnodeinfo = this.nodeinfo;
        RuntimeNodeIDManager oldIdMgr = this.idMgr;
        DatabaseIndex oldindex = this.index;
        int oldVersion = this.version;
        long oldViewID = this.viewID;

        this.idinfo = new TreeMap();
        this.nodeinfo = new InstanceMap();
        this.idMgr = new RuntimeNodeIDManager();

        BinaryNodeReader reader = null;
        // Read some statistics
        int negativeIDs = 0;
        int positiveIDs = 0;
        int totalIDs = 0;
        int missingIDs = 0;

        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    inputStream));
            reader = new BinaryNodeReader(context, in);
            // Linking is off and random access is on, so references between nodes are resolved
            // only by doLinking, after every node is in memory. This allows forward references.
            reader.setLinking(false);
            // Save data into memory until all data is present
            reader.setRandomAccess(true);
            reader.setOptimize(this.optimize);
            int length = MAGICCODE.getBytes("US-ASCII").length;
            byte[] b = new byte[length];
            // The mark lets a file without the magic header be read again from its start.
            in.mark(length);
            in.read(b);
            if (MAGICCODE.equals(new String(b))) {
                // Local copy created by this class.
                logger.debug("Local copy magic-code was right");
                // Read version code
                in.readInt();
                // Read databaseID
                this.databaseID = in.readLong();
            } else {
                // Possibly an old format, can be read if optimization mode is set off.
                logger
                        .warn("Local copy magic-code was wrong, switching to compatibility mode");
                // Compatibility mode for old save format
                in.reset();
                // A file without the magic header starts directly with the version int. It is read
                // with a fresh reader with optimization off, and databaseID -1 marks this older
                // format.
                reader = new BinaryNodeReader(context, in);
                reader.setLinking(false);
                // Save data into memory until all data is present
                reader.setRandomAccess(true);
                reader.setOptimize(false);
                // Version 1
                this.databaseID = -1;
            }
            this.version = in.readInt();
            int nodeCount = in.readInt();
            this.viewID = in.readLong();

            if (progress != null) {
                progress.setNote(Messages
                        .getString("DatabaseViewImp.Loading"));
                progress.setMinimum(0);
                progress.setMaximum(nodeCount);
                progress.setProgress(0);
            }
            int num = 0;

            // Read nodes.
            missingIDs = nodeCount;
            totalIDs = nodeCount;
            int prevValidID = Integer.MIN_VALUE;
            int nodeIndex = 0;
            while (nodeIndex < nodeCount) {
                Object node = null;
                int id = 0;
                NodeID nodeID = null;
                int ver = 0;
                long checkSum = 0;

                // Read nodeID.
                id = in.readInt();
                // ID 0 means the node was saved without an ID. It is read but never registered.
                nodeID = id != 0 ? new NodeID(id) : null;
                // Read version info.
                ver = in.readInt();
                checkSum = in.readLong();

                if (id < 0) {
                    negativeIDs++;
                } else {
                    positiveIDs++;
                }
                // Read node.
                node = reader.readNode();
                if (id != 0) {
                    if (id < 0) {
                        // Negative IDs go back to idMgr as runtime IDs. Positive IDs are
                        // registered with the saved version and checksum, so a node unchanged
                        // since the save still counts as unchanged.
                        idMgr.setNodeID(node, nodeID);
                    } else {
                        setNodeInfo(node, nodeID, ver, checkSum);
                    }
                }
                missingIDs--;

                if (progress != null) {
                    // Progress is reported before the increment, so it ends at nodeCount - 1.
                    progress.setProgress(nodeIndex);
                }
                nodeIndex++;
                num++;
            }

            // Link the nodes now, after all data has been read.
            reader.doLinking();

            // After linking, the index is the node saved under NodeID 1. It is already in idinfo,
            // so getNode needs no database load.
            index = (DatabaseIndex) getNode(new NodeID(1));
            ((DatabaseIndexImp) index).setDatabase(this);

            // Read data section
            int rawDataSize = 0;
            try {
                // A file that ends right after the nodes is accepted and simply has no data items.
                rawDataSize = in.readInt();
            } catch (EOFException eof) {
                // No data section
            }

            for (int dataIndex = 0; dataIndex < rawDataSize; dataIndex++) {
                try {
                    int id = in.readInt();
                    int size = in.readInt();
                    byte[] data = readDataItem(in, size);
                    logger
                            .debug("Loading raw data from local copy with dataID: "
                                    + id + " and saving to cache");
                    // Items go to cache files, not to memory. A positive ID's file name uses the
                    // databaseID just read from the header.
                    saveData(new DataID(id), data);
                } catch (EOFException eof) {
                    // A truncated item ends the data section. Earlier items stay cached and the
                    // load still succeeds.
                    logger.error("EOF while reading data element "
                                    + (dataIndex + 1) + "/" + rawDataSize
                                    + " (file is corrupted?). "
                                    + "Trying to live without it...");
                    break;
                }
            }

            in.close();

            if (dbViewInitializer != null) {
                dbViewInitializer.initialize(this);
            }

            return num;
        } catch (Exception e) {
            logger.error("LOAD FAILED: total=" + totalIDs + " missing="
                    + missingIDs + " localIDs=" + negativeIDs
                    + " globalIDs=" + positiveIDs);
            // Recover old structures
            this.idinfo = oldidinfo;
            this.nodeinfo = oldnodeinfo;
            this.version = oldVersion;
            this.idMgr = oldIdMgr;
            this.index = oldindex;
            this.viewID = oldViewID;

            logger.error(
                            "Loading local copy of the DB failed", e);
            throw new DatabaseException(
                    "Loading local copy of the DB failed",
                    e);
        }
    }

    /**
     * Salvage loader. Instead of trusting the node count, it finds record boundaries by scanning
     * for plausible headers, parses each node from the bytes collected for it, and stops after the
     * index (ID 1). Non-index records must have version 0 and checksum 0, so only nodes that were
     * never committed can be recovered this way.
     */
    public synchronized int loadPossiblyCorruptedLocalCopy(
            InputStream inputStream, ProgressMonitor progress)
            throws DatabaseException {

        // Save current structures so that they can be restored on failure

        TreeMap oldidinfo = this.idinfo;
        InstanceMap oldnodeinfo = this.nodeinfo;
        RuntimeNodeIDManager oldIdMgr = this.idMgr;
        DatabaseIndex oldindex = this.index;
        int oldVersion = this.version;
        long oldViewID = this.viewID;

        this.idinfo = new TreeMap();
        this.nodeinfo = new InstanceMap();
        this.idMgr = new RuntimeNodeIDManager();

        BinaryNodeReader reader = null;
        // Read some statistics
        int negativeIDs = 0;
        int positiveIDs = 0;
        int totalIDs = 0;
        int missingIDs = 0;

        // Static flag on IOFlags, set before any reading. The diagnostic printing at each matched
        // header depends on it.
        IOFlags.recoveryMode = true;

        try {
            BufferedInputStream bufIn = new BufferedInputStream(inputStream);
            DataInputStream in = new DataInputStream(bufIn);
            reader = new BinaryNodeReader(context, in);
            reader.setLinking(false);
            // Save data into memory until all data is present
            reader.setRandomAccess(true);
            reader.setOptimize(this.optimize);
            int length = MAGICCODE.getBytes("US-ASCII").length;
            byte[] b = new byte[length];
            in.read(b);
            if (MAGICCODE.equals(new String(b))) {
                // Local copy created by this class.
                logger.debug("Local copy magic-code was right");
                // Read version code
                in.readInt();
                // Read databaseID
                this.databaseID = in.readLong();
            } else {
                // Possibly an old format, can be read if optimization mode is set off.
                logger
                        .warn("Local copy magic-code was wrong, switching to compatibility mode");
                // Compatibility mode for old save format
                in = new DataInputStream(new BufferedInputStream(inputStream));
                reader = new BinaryNodeReader(context, in);
                reader.setLinking(false);
                // Save data into memory until all data is present
                reader.setRandomAccess(true);
                reader.setOptimize(false);
                // Version 1
                this.databaseID = -1;
            }
            this.version = in.readInt();
            int nodeCount = in.readInt();
            this.viewID = in.readLong();

            if (progress != null) {
                progress.setNote(Messages
                        .getString("DatabaseViewImp.Loading"));
                progress.setMinimum(0);
                progress.setMaximum(nodeCount);
                progress.setProgress(0);
            }
            int num = 0;

            // Read nodes.
            missingIDs = nodeCount;
            totalIDs = nodeCount;
            int prevValidID = Integer.MIN_VALUE;

            // Each node body must fit in this fixed array of 100 * 1024 * 1024 = 104857600 bytes.
            // Bytes are appended at dataPos, so a longer run between two accepted headers throws
            // and the whole load is undone in the catch below.
            final int MAX_POSS_BLOCK_SIZE = 100 * 1024 * 1024; // 100 megs
            // A single array of constant size holds the data of one node
            byte[] bigArr = new byte[MAX_POSS_BLOCK_SIZE];

            Object node = null;
            int currID = 0;
            int currVer = 0;
            long currSum = 0;

            int id = 0;
            NodeID nodeID = null;
            int ver = 0;
            long checkSum = 0;

            boolean nodeOK = false;
            boolean recovering = false;
            int readCount = 0;
            int dataPos = 0;
            // position in bigArr

            short typeCheck = 0;
            int idCheck = 0;
            boolean eof = false;

            ByteArrayInputStream byteIn = null;
            DataInputStream byteDataIn = null;

            // Byte-by-byte salvage scan. At each position 22 bytes are peeked: the 16-byte record
            // header that saveLocalCopy writes (int ID, int version, long checksum), then the
            // first 6 bytes of the node body, read as a short type and an int ID. The stream is
            // marked first, so a rejected position can be rewound and moved forward by exactly one
            // byte.
            while (!eof) {
                in.mark(Integer.MAX_VALUE);
                try {
                    id = in.readInt();
                    ver = in.readInt();
                    checkSum = in.readLong();
                    typeCheck = in.readShort();
                    idCheck = in.readInt();
                    System.err.println("id=" + id + " ver=" + ver
                            + " checkSum=" + checkSum + " typeCheck="
                            + typeCheck + " idCheck=" + idCheck);
                } catch (Exception e) {
                    eof = true;
                }
                boolean idOK = false;
                // A position is taken as a node start only when all of these hold. IDs rise
                // strictly. The ID is at most 1, so only negative runtime IDs, 0 and the index ID
                // 1 pass. The version lies between 0 and the header version. Every node except the
                // index has checksum 0 and version 0. And the header is the first one, or its ID
                // follows the previous one by one, or the ID repeats inside the body. For example,
                // after node -7 a header with ID -6 passes even if its body ID differs. End of
                // stream also counts as a node start, so the last pending node still gets parsed.
                if (eof
                        || ((prevValidID < id)
                                && (id <= 1)
                                && ((ver >= 0) && (ver <= version))
                                && ((id == 1) || ((checkSum == 0) && (ver == 0)))
                                && ((prevValidID == Integer.MIN_VALUE)
                                        || (id == (currID + 1)) || (idCheck == id)))) {
                    if (IOFlags.recoveryMode) {
                        System.err.println("Possible start of a node, id="
                                + id + " (" + Integer.toBinaryString(id)
                                + ") ver=" + ver + " checkSum=" + checkSum);
                    }
                    idOK = true;
                    // The bytes collected since the previous accepted header form that node's
                    // body. They can only be parsed now, because the next header marks where the
                    // body ends.
                    if ((currID != 0) && (dataPos >= 0)) {
                        System.err.println("Node " + currID + " size: "
                                + dataPos);
                        // ID 1 is treated as the final record. Everything from the mark to the end
                        // of the stream is appended, so the index record header, the index body
                        // and the trailing data section all land in the same buffer after the
                        // previous node's body.
                        if (id == 1) { // Last node
                            in.reset();
                            int ch = in.read();
                            while (ch >= 0) {
                                bigArr[dataPos++] = (byte) ch;
                                ch = in.read();
                            }
                        }
                        TextUtil.printHexadump(bigArr, 0, dataPos, 2 * 12,
                                System.err);
                        byteIn = new ByteArrayInputStream(bigArr, 0, dataPos);
                        byteDataIn = new DataInputStream(byteIn);

                        // Read the preceding node
                        if (idOK) {
                            reader.setInput(byteDataIn);
                            dataPos = 0;
                            nodeID = (currID != 0 ? new NodeID(currID) : null);
                            // Read node.
                            try {
                                node = reader.readNode();
                                // For any node except the last, leftover bytes mean the boundary
                                // was guessed wrong, so the node is rejected. When ID 1 follows,
                                // the buffer also holds the index record and the data section, so
                                // leftovers are expected there.
                                if ((id != 1)
                                        && (byteDataIn.available() > 0)) {
                                    System.err.println("Reading of node "
                                            + currID
                                            + " did not use all data ("
                                            + byteDataIn.available()
                                            + " remaining)");
                                    nodeOK = false;
                                } else {
                                    nodeOK = true;
                                }
                            } catch (Exception e) {
                                nodeOK = false;
                            }
                            if (nodeOK) {
                                if (currID < 0) {
                                    negativeIDs++;
                                } else {
                                    positiveIDs++;
                                }

                                System.err.println("Node " + currID + " OK");
                                if (currID != 0) {
                                    if (currID < 0) {
                                        idMgr.setNodeID(node, nodeID);
                                    } else {
                                        setNodeInfo(node, nodeID, currVer,
                                                currSum);
                                    }
                                }
                                missingIDs--;
                                // The previous node's bytes have been consumed, so the buffer now
                                // starts at the index record header. That header is read here, the
                                // index node is parsed from the same buffer, and then the scan
                                // stops.
                                if (id == 1) {
                                    currID = byteDataIn.readInt();
                                    currVer = byteDataIn.readInt();
                                    currSum = byteDataIn.readLong();
                                    nodeID = (currID != 0 ? new NodeID(currID)
                                            : null);
                                    try {
                                        node = reader.readNode();
                                        nodeOK = true;
                                    } catch (Exception e) {
                                        nodeOK = false;
                                    }
                                    if (nodeOK) {
                                        if (currID < 0) {
                                            negativeIDs++;
                                        } else {
                                            positiveIDs++;
                                        }
                                        if (currID != 0) {
                                            if (currID < 0) {
                                                idMgr.setNodeID(node, nodeID);
                                            } else {
                                                setNodeInfo(node, nodeID,
                                                        currVer, currSum);
                                            }
                                        }
                                        missingIDs--;
                                        // Leaves the scan with byteDataIn positioned right after
                                        // the index node, at the data item count read below.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The accepted header becomes the pending node. Its 6 peeked body bytes (short
                    // 2 + int 4) are put back at the start of bigArr, because the reader expects
                    // them at the beginning of the node body.
                    if (idOK) {
                        // Record data for the node
                        prevValidID = id;
                        currID = id;
                        currVer = ver;
                        currSum = checkSum;
                        if (!eof) {
                            // Copy data to handle next node
                            dataPos = 0;

                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(
                                    6); // Integer + short
                            DataOutputStream dataOut = new DataOutputStream(
                                    byteOut);
                            dataOut.writeShort(typeCheck);
                            dataOut.writeInt(idCheck);
                            dataOut.flush();
                            byte[] bArr = byteOut.toByteArray();
                            System.arraycopy(bArr, 0, bigArr, 0, bArr.length);
                            dataPos = bArr.length;
                        }
                    }
                }
                // Rejected position: rewind to the mark and move exactly one byte into the pending
                // node's body, so the next attempt starts one byte later.
                if (!idOK) {
                    // Not a node start: consume one byte into the node data
                    in.reset();
                    int ch = in.read();
                    if (ch >= 0) {
                        bigArr[dataPos++] = (byte) ch;
                    }
                }
            }

            // Link the nodes now, after all data has been read.
            reader.doLinking();

            index = (DatabaseIndex) getNode(new NodeID(1));
            ((DatabaseIndexImp) index).setDatabase(this);

            // Read data section
            int rawDataSize = 0;
            try {
                // The data section is read from byteDataIn, the buffer that took the stream tail
                // when the index record was found, not from in. If the scan ended at end of stream
                // instead, this reads whatever follows the last parsed node. If no node was parsed
                // at all, byteDataIn is still null and the load ends in the restore path.
                rawDataSize = byteDataIn.readInt();
                System.err.println("Total " + rawDataSize + " images");
            } catch (EOFException eof1) {
                // No data section
            }

            for (int dataIndex = 0; dataIndex < rawDataSize; dataIndex++) {
                try {
                    int id1 = byteDataIn.readInt();
                    int size = byteDataIn.readInt();
                    byte[] data = readDataItem(byteDataIn, size);
                    logger.debug("Loading raw data from local copy "
                                    + "with dataID: " + id1
                                    + " and saving to cache");
                    saveData(new DataID(id1), data);
                } catch (EOFException eof2) {
                    logger.error("EOF while reading data element "
                                    + (dataIndex + 1) + "/" + rawDataSize
                                    + " (file is corrupted?). "
                                    + "Trying to live without it...");
                    break;
                }
            }

            in.close();

            if (dbViewInitializer != null) {
                dbViewInitializer.initialize(this);
            }

            return num;
        } catch (Exception e) {
            logger.error("LOAD FAILED: total=" + totalIDs + " missing="
                    + missingIDs + " localIDs=" + negativeIDs
                    + " globalIDs=" + positiveIDs);
            // Recover old structures
            this.idinfo = oldidinfo;
            this.nodeinfo = oldnodeinfo;
            this.version = oldVersion;
            this.idMgr = oldIdMgr;
            this.index = oldindex;
            this.viewID = oldViewID;

            logger.error("Loading local copy of the DB failed",
                    e);
            throw new DatabaseException(
                    "Loading local copy of the DB failed", e);
        }
    }

    /**
     * Salvage loader that scans byte by byte for plausible record headers. Each accepted node is
     * parsed directly from the stream, so the reader itself decides where the node ends; bytes
     * between accepted records are skipped.
     */
    synchronized public int loadCorruptedLocalCopy(InputStream inputStream,
            ProgressMonitor progress) throws DatabaseException {

        // Save current structures so that they can be restored on failure

        TreeMap oldidinfo = this.idinfo;
        InstanceMap oldnodeinfo = this.nodeinfo;
        RuntimeNodeIDManager oldIdMgr = this.idMgr;
        DatabaseIndex oldindex = this.index;
        int oldVersion = this.version;
        long oldViewID = this.viewID;

        this.idinfo = new TreeMap();
        this.nodeinfo = new InstanceMap();
        this.idMgr = new RuntimeNodeIDManager();

        BinaryNodeReader reader = null;
        // Read some statistics
        int negativeIDs = 0;
        int positiveIDs = 0;
        int totalIDs = 0;
        int missingIDs = 0;

        IOFlags.recoveryMode = true;

        try {
            BufferedInputStream bufIn = new BufferedInputStream(inputStream);
            DataInputStream in = new DataInputStream(bufIn);
            reader = new BinaryNodeReader(context, in);
            reader.setLinking(false);
            // Save data into memory until all data is present
            reader.setRandomAccess(true);
            reader.setOptimize(this.optimize);
            int length = MAGICCODE.getBytes("US-ASCII").length;
            byte[] b = new byte[length];
            in.read(b);
            if (MAGICCODE.equals(new String(b))) {
                // Local copy created by this class.
                logger.debug("Local copy magic-code was right");
                // Read version code
                in.readInt();
                // Read databaseID
                this.databaseID = in.readLong();
            } else {
                // Possibly an old format, can be read if optimization mode is set off.
                logger
                        .warn("Local copy magic-code was wrong, switching to compatibility mode");
                // Compatibility mode for old save format
                in = new DataInputStream(new BufferedInputStream(inputStream));
                reader = new BinaryNodeReader(context, in);
                reader.setLinking(false);
                // Save data into memory until all data is present
                reader.setRandomAccess(true);
                reader.setOptimize(false);
                // Version 1
                this.databaseID = -1;
            }
            this.version = in.readInt();
            int nodeCount = in.readInt();
            this.viewID = in.readLong();

            if (progress != null) {
                progress.setNote(Messages
                        .getString("DatabaseViewImp.Loading"));
                progress.setMinimum(0);
                progress.setMaximum(nodeCount);
                progress.setProgress(0);
            }
            int num = 0;

            // Read nodes.
            missingIDs = nodeCount;
            totalIDs = nodeCount;
            int prevValidID = Integer.MIN_VALUE;

            final int MAX_POSS_BLOCK_SIZE = 100 * 1024 * 1024; // 100 megs
            byte[] bigArr = new byte[MAX_POSS_BLOCK_SIZE];

            Object node = null;
            int currID = 0;
            int currVer = 0;
            long currSum = 0;

            int id = 0;
            NodeID nodeID = null;
            int ver = 0;
            long checkSum = 0;

            boolean nodeOK = false;
            boolean recovering = false;
            int readCount = 0;
            int dataPos = 0;
            // position in bigArr

            short typeCheck = 0;
            int idCheck = 0;
            boolean eof = false;

            ByteArrayInputStream byteIn = null;
            DataInputStream byteDataIn = null;

            int pos = 0;
            int zeroBytes = 0;

            while (!eof) {
                in.mark(Integer.MAX_VALUE);

                try {
                    id = in.readInt();
                    ver = in.readInt();
                    checkSum = in.readLong();
                    typeCheck = in.readShort();
                    idCheck = in.readInt();
                } catch (Exception e) {
                    eof = true;
                }
                boolean idOK = false;
                // Uses the same rules as loadPossiblyCorruptedLocalCopy, plus one more: the peeked
                // short type must resolve to a definition in the context. That cuts down false
                // matches in arbitrary bytes.
                if (eof) {
                    System.err.println("EOF");
                } else if (((prevValidID < id) && (id <= 1)
                        && ((ver >= 0) && (ver <= version))
                        && ((id == 1) || ((checkSum == 0) && (ver == 0)))
                        && ((prevValidID == Integer.MIN_VALUE)
                                || (id == (currID + 1)) || (idCheck == id)) && context
                        .getDefinition(new NodeType(typeCheck)) != null)) {
                    System.err.println("GOOD POS " + pos + " id=" + id
                            + " ver=" + ver + " checkSum=" + checkSum
                            + " typeCheck=" + typeCheck + " idCheck="
                            + idCheck);
                    prevValidID = id;
                    if (id < 0) {
                        negativeIDs++;
                    } else {
                        positiveIDs++;
                    }
                    nodeID = (id != 0 ? new NodeID(id) : null);
                    // Read from mark
                    in.reset();
                    // The stream was rewound to the mark, so the 16-byte record header is read
                    // again. This leaves the stream at the node body, including the 6 peeked bytes
                    // the reader needs.
                    id = in.readInt();
                    ver = in.readInt();
                    checkSum = in.readLong();
                    // Read node.
                    long posBefore = reader.getBytesRead();
                    node = reader.readNode();
                    long posAfter = reader.getBytesRead();
                    System.err.println("Node " + id + " type: "
                            + context.getDefinition(new NodeType(typeCheck))
                            + " size: " + (posAfter - posBefore));

                    if (id != 0) {
                        if (id < 0) {
                            idMgr.setNodeID(node, nodeID);
                        } else {
                            setNodeInfo(node, nodeID, ver, checkSum);
                        }
                    }
                    missingIDs--;
                } else { // Not a valid node
                    // pos counts rejected positions, that is, skipped bytes. It is not the stream
                    // offset of accepted nodes.
                    pos++;
                    if (pos % 100000 == 0) {
                        System.err.println("POS: " + pos);
                    }
                    // Skip one byte and try again from the next position
                    in.reset();
                    int ch = in.read();
                    if (ch != 0) {
                        System.err.println("Non zero byte: " + ch);
                    } else {
                        zeroBytes++;
                    }
                }
            }
            if (zeroBytes > 0) {
                System.err.println("Total zeros: " + zeroBytes);
            }

            // Link the nodes now, after all data has been read.
            reader.doLinking();

            index = (DatabaseIndex) getNode(new NodeID(1));
            ((DatabaseIndexImp) index).setDatabase(this);

            // Read data section
            int rawDataSize = 0;
            try {
                rawDataSize = in.readInt();
            } catch (EOFException eof1) {
                // No data section
                System.err.println("Too early EOF!");
            }

            for (int dataIndex = 0; dataIndex < rawDataSize; dataIndex++) {
                try {
                    id = in.readInt();
                    int size = in.readInt();
                    byte[] data = readDataItem(in, size);
                    logger
                            .debug("Loading raw data from local copy "
                                    + "with dataID: " + id
                                    + " and saving to cache");
                    saveData(new DataID(id), data);
                } catch (EOFException eof2) {
                    logger.error("EOF while reading data element "
                                    + (dataIndex + 1) + "/" + rawDataSize
                                    + " (file is corrupted?). "
                                    + "Trying to live without it...");
                    break;
                }
            }

            in.close();

            if (dbViewInitializer != null) {
                dbViewInitializer.initialize(this);
            }

            return num;
        } catch (Exception e) {
            logger.error("LOAD FAILED: total=" + totalIDs + " missing="
                    + missingIDs + " localIDs=" + negativeIDs
                    + " globalIDs=" + positiveIDs);
            // Recover old structures
            this.idinfo = oldidinfo;
            this.nodeinfo = oldnodeinfo;
            this.version = oldVersion;
            this.idMgr = oldIdMgr;
            this.index = oldindex;
            this.viewID = oldViewID;

            logger.error("Loading local copy of the DB failed",
                    e);
            throw new DatabaseException(
                    "Loading local copy of the DB failed", e);
        }
    }

    /**
     * Saves all the objects reachable from the index in XML format to local
     * file.
     * 
     * @exception DatabaseException
     */
    public int saveLocalCopyAsText(String filename, ProgressMonitor progress)
            throws DatabaseException {
        try {
            if (progress != null) {
                progress.setNote(Messages
                        .getString("DatabaseViewImp.PreparingSave"));
            }
            Set all = getAllNodes(progress, null);
            // Make sure that all nodes have NodeID
            TreeSet sorted = new TreeSet();
            for (Iterator iter = all.iterator(); iter.hasNext();) {
                NodeInfo info = (NodeInfo) iter.next();
                if (info.id == null) {
                    info.id = getNodeID(info.node);
                }
                sorted.add(info);
            }

            PrintStream out = new PrintStream(new FileOutputStream(filename));
            XMLByteChannelWriter writer = new XMLByteChannelWriter(
                    (TextContext) context, new WritableByteChannel() {

                        // Adapts the PrintStream to the channel interface one byte at a time.
                        // close does nothing, so out is closed separately below.
                        public int write(ByteBuffer src) throws IOException {
                            int count = 0;
                            while (src.remaining() > 0) {
                                out.write(src.get());
                                count++;
                            }
                            return count;
                        }

                        public void close() throws IOException {
                        }

                        public boolean isOpen() {
                            return true;
                        }

                    });
            // Header lines start with '#'. TOTAL NODES counts all gathered nodes, while the loop
            // writes the sorted set.
            out.println("# DATABASE ID : " + databaseID);
            out.println("# DB VERSION  : " + version);
            out.println("# TOTAL NODES : " + all.size());
            out.println("# VIEW ID     : " + viewID);
            if (progress != null) {
                progress.setNote(Messages
                        .getString("DatabaseViewImp.SavingAsText"));
                progress.setMinimum(0);
                progress.setMaximum(all.size());
                progress.setProgress(0);
            }
            int num = 0;
            for (Iterator iter = sorted.iterator(); iter.hasNext();) {
                NodeInfo info = (NodeInfo) iter.next();
                NodeID nodeID = info.getID();
                Object node = info.getNode();
                int ver = info.getVersion();
                long checkSum = info.getCheckSum();
                out.println("#"
                        + ((nodeID) != null ? nodeID.getID() : 0)
                        + " Version: " + ver + " CheckSum: " + checkSum);
                // Write data.
                writer.write(node);

                num++;
                if (progress != null) {
                    progress.setProgress(num);
                }
            }
            writer.flush();
            out.close();
            return num;
        } catch (Exception e) {
            logger.error("Saving local copy of the DB to file " + filename
                    + " failed", e);
            throw new DatabaseException("Saving local copy of the DB to file "
                    + filename + " failed", e);

        }
    }

    /**
     * Binds a text name with an object. The binding is performed via the index
     * object.
     */
    public void bind(String key, Object node) {
        getIndex().bind(key, node);
    }

    /** Finds the Object bound to the String key. */
    synchronized public Object lookup(String key) {
        return getIndex().lookup(key);
    }

    /**
     * Saves a raw chunk of data with a new runtime ID to a data file and
     * returns the associated DataID.
     */
    public DataID addData(byte[] data) {
        DataID dataID = new DataID(this.idMgr.createNodeID());
        return saveData(dataID, data);
    }

    /**
     * Returns the data file corresponding to the given DataID
     */
    public File getDataFile(DataID dataID) {
        // Runtime data files are named per view and global ones per database. For example, runtime
        // ID -5 in view 1234 gives N-5V1234.dat, and global ID 42 in database 7 gives N42D7.dat.
        if (dataID.isRuntimeID()) {
            return new File(this.cacheDir, "N" + dataID.getID() + "V"
                    + this.viewID + ".dat");
        }
        try {
            // A failed database ID query is ignored, and the name then uses whatever databaseID
            // holds.
            initDatabaseID();
        } catch (Exception e) {
        }
        return new File(this.cacheDir, "N" + dataID.getID() + "D"
                + this.databaseID + ".dat");
    }

    /**
     * Saves a raw chunk of data associated with the given ID to a data file and
     * returns the ID, or null if saving fails.
     */
    public DataID saveData(DataID dataID, byte[] data) {
        try {
            File file = getDataFile(dataID);
            // Add to cached files
            this.dataFiles.put(dataID, file);
            // Record format: an int length followed by the bytes. getData reads it back the same
            // way.
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            out.close();
            return dataID;
        } catch (Exception e) {
            logger.error("DATA SAVING FAILED! ", e);
            return null;
        }
    }

    /** Check if the data is in local cache */
    public boolean hasDataInLocalCache(DataID dataID) {
        File file = (File) this.dataFiles.get(dataID);
        if (file == null) {
            // Get cached file based on naming convension.
            file = getDataFile(dataID);
        }
        // Only checks that the file exists; its contents are not read.
        return file.exists();
    }

    /**
     * Returns a chunk of data previously saved in a file and associated
     * with the given unique ID. Missing global data is loaded from the
     * database and saved to the cache.
     */
    public byte[] getData(DataID dataID) {
        try {
            File file = (File) this.dataFiles.get(dataID);
            if (file == null) {
                // Get cached file based on naming convension.
                file = getDataFile(dataID);
            }
            // Runtime data exists only in the cache. Global data missing from the cache is fetched
            // from the database and written to the cache before being returned.
            if (!file.exists()) {
                if (dataID.isRuntimeID()) {
                    logger
                            .error("Cannot find data file for data item "
                                    + dataID);
                    return null;
                }
                // File does not exists. Load from DB and save to cache
                if (this.db == null) {
                    logger
                                    .error("db NULL (DataID not in cache) while trying to retrieve Data for DataID: "
                                            + dataID);
                    return null;
                }
                NodeData nodeData = this.db.loadNodeData(dataID);
                if (nodeData != null) {
                    logger.debug("Data item " + dataID + " loaded from DB");
                    saveData(dataID, nodeData.getNodeData());
                    return nodeData.getNodeData();
                }
                logger.error("Loading data item " + dataID + " failed!");
                return null;
            }
            // Remembered so later lookups skip the naming step.
            this.dataFiles.put(dataID, file);
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file)));
            int count = in.readInt();
            byte[] data = readDataItem(in, count);
            in.close();
            return data;
        } catch (Exception e) {
            logger.error("DATA READING FAILED! ", e);
            return null;
        }
    }

    /**
     * Reads a data item of the given size from the stream. The buffer grows
     * only as the data actually arrives.
     */
    private static byte[] readDataItem(DataInputStream in, int size)
            throws IOException {
        // The buffer grows only with the bytes actually read, so a corrupted size field cannot
        // allocate a huge array up front. A short stream ends in EOFException, which the loaders
        // use to stop the data section. For example, size 200000 is read in chunks of at most
        // 65536 bytes, so it takes at least 4 reads.
        if (size < 0) {
            throw new IOException("Invalid data item size: " + size);
        }
        int chunkSize = Math.min(size, BUFFER_SIZE);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException("Data item truncated");
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /** Removes the file corresponding to an objects with this id */
    public boolean removeData(DataID dataID) {
        try {
            // Works only from the naming convention; dataFiles entries are left as they are.
            File file = getDataFile(dataID);
            return file.delete();
        } catch (Exception e) {
            logger.error("CANNOT DELETE DATA " + dataID, e);
            return false;
        }
    }

    /**
     * Renames the data file of the old ID to the data file of the new ID.
     */
    private boolean renameData(DataID oldDataID, DataID newDataID) {
        try {
            File oldFile = getDataFile(oldDataID);
            File newFile = getDataFile(newDataID);
            return oldFile.renameTo(newFile);
        } catch (Exception e) {
            logger.error("CANNOT RENAME DATA " + oldDataID + " to "
                    + newDataID, e);
            return false;
        }
    }

    // Code for debugging purposes.
    private void bugReport(NodeInfo info) {
        // Prints the stack, keeps info in commitBugFix, writes both maps to dump.txt in the
        // working directory and then ends the JVM with status 1. Callers never regain control, and
        // errors while writing the dump are ignored.
        new Exception().printStackTrace(System.err);
        commitBugFix.add(info);
        try {
            PrintStream out = new PrintStream(new FileOutputStream("dump.txt"));
            out.println("PROBLEMATIC NODE #" + info.id + ": " + info.node);
            print(out);
            out.flush();
            out.close();
        } catch (Exception e) {
        }
        System.exit(1);
    }

    /**
     * Prints the node info maps to the PrintStream.
     */
    public void print(PrintStream out) {
        printNodeInfo(out);
    }

    private void printNodeInfo(String filename) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            printNodeInfo(out);
            out.close();
        } catch (Exception e) {
        }
    }

    private void printNodeInfo(PrintStream out) {
        out.println("INSTANCE MAP");
        this.nodeinfo.print(out);

        Set entries = idinfo.entrySet();
        Iterator iter = entries.iterator();
        out.println("IDINFO:");
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            NodeInfo info = (NodeInfo) e.getValue();
            out.println("\t" + e.getKey() + "\t" + info);
        }
    }

    private void printLog(String str) {
        logger.debug(str);
    }

    /**
     * A helper class that checks if nodes have been modified relative to the
     * database.
     */
    class ChangeDetector implements NodeVisitor {
        // Identity set of the visited nodes.
        InstanceSet visited = new InstanceSet();

        // True if some object has been modified.
        boolean changed = false;

        public ChangeDetector() {
        }

        /**
         * Returning false stops descent into the subtree. Once a change is found every later call
         * returns false, so the walk ends quickly. Only unique nodes are checked, each only once,
         * and one without a NodeInfo counts as changed.
         */
        public boolean visitNode(Object node, Definition def) {
            if (this.changed) {
                return false;
            }
            if (def.isUnique()) {
                // A unique node may be referred from multiple places.
                if (visited.contains(node)) {
                    // We have already processed this subtree.
                    return false;
                }
                visited.add(node);
                NodeInfo nodeInfo = findNodeInfo(node);
                if (nodeInfo == null || hasChanged(nodeInfo)) {
                    this.changed = true;
                }
            }
            return !this.changed;
        }

        public void visitNodeID(NodeID nodeID) {
        }

        public void visitData(DataID data) {
        }

        public boolean changesDetected() {
            return this.changed;
        }

        public boolean loadAll() {
            return false;
        }

    }

}
