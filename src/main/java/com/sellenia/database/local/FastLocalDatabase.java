package com.sellenia.database.local;

import com.sellenia.database.AbstractDatabase;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.NodeData;
import com.sellenia.document.NodeID;
import com.sellenia.io.Context;
import com.sellenia.io.text.TextContext;
import com.sellenia.io.text.TextNodeWriter;
import com.sellenia.monitor.ProgressMonitor;
import com.sellenia.net.connection.Connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements an Sellenia diskdatabase
 */
public class FastLocalDatabase extends AbstractDatabase {
    // FILENAMES
    private static final String CURRENTBACKUP_FILENAME = "current.bak";
    
    /**
     * Node head table: one long per node id, id 1 at offset 0, kept at (nextID - 1) * 8 bytes; -1
     * means no history entry.
     */
    private static final String LASTPOSFILE_FILENAME = "current.edb";
    /**
     * Append-only history: 28-byte entries (4+4+8+8+4) chained backward through posOfPrevEntry,
     * with -1 ending a chain.
     */
    private static final String NODEINFOFILE_FILENAME = "history.edb";
    /**
     * Twenty bytes: format version at 0, database ID at 4, current version at 12, next free node
     * ID at 16.
     */
    private static final String DB_INF_FILE = "info.edb";

    // DATABASE INFO
    public static final int DATA_FORMAT_VERSION = 2;
    /**
     * Ids 1 to 49 are reserved; a reset gives their head slots -1 and new ids start at 50.
     */
    public static final int FIRST_FREE_NODE_ID = 50;
    private File dbDir; // DB directory
    /**
     * The existence of this file is the lock shared by every instance and process using the
     * directory.
     */
    private File lockFile; // Lock file

    // LOCKING
    private int lockCount; //lock count to allow recursive locks

    // DEBUGGING
    private int debugLevel=0;
    private TextNodeWriter dbDebugWriter;
    
    
    // DATABASE FILES ( IN DBDIRECTORY ): 
    
    // KEEPS TRACK OF THE LATEST POSITION OF PREVINFOPOS(-1?) BY NODEID
    // Each entry is 8 bytes (long) ( NodeID.getID()=*8-8)
    private RandomAccessFile lastPosFile;
    
    // CHAIN THE ARRAY POINTED TO LASTPOSFILE
    //each entry has this format:
    // 'int', 'int', 'long', 'long', 'int'
    // NodeID,Version,posofPrevEntry,posOfActualNodeData,sizeofNodeData
    private RandomAccessFile nodeInfoFile;
    
    // contains info about the db file, in this format:
    // int dataFormatVersion, long databaseID, int currentVersion, int nextID
    private RandomAccessFile infoFile;
    /**
     * Only opened and written when debugLevel > 0.
     */
    private PrintStream nodeInfoDebug;

    private Context context;

    /**
     * Opens the database.
     * @param dbDir Database directory
     * @param resetWanted true if the database should be resetted
     */
    public FastLocalDatabase(File dbDir,boolean resetWanted)
            throws DatabaseException {
        this.dbDir = dbDir;
        // Created first so the lock file and the data files can be made inside it.
        dbDir.mkdirs();

        lockFile = new File(dbDir, "lock.edb");
        lockCount = 0;

        if (debugLevel > 0) dbDebugWriter = new TextNodeWriter((TextContext) context,null);

        try {
            // Held across the integrity check, file opening and any reset; nested lock calls below
            // only raise lockCount.
            lockDatabase();
            
            // Must run before the files are opened, because it may replace current.edb with the
            // backup by rename.
            integrityCheck(); //throws exceptions

            File currentFile = new File(dbDir, LASTPOSFILE_FILENAME);
            File historyFile = new File(dbDir, NODEINFOFILE_FILENAME);
            File infoDbFile = new File(dbDir, DB_INF_FILE);
            boolean hackFlag=false;
            // Tested before the "rw" opens below, which create any missing file, so this is the
            // only chance to see it was absent.
            if(!infoDbFile.exists())
            {
                logger.debug("HACK FLAG TO TRUE");
                hackFlag=true;
            }
            

            // Without both the head table and the history the chains cannot be followed, so the
            // whole database is reset.
            if (!currentFile.exists() || !historyFile.exists()) {
                resetWanted=true;
            }

            lastPosFile=  new RandomAccessFile(currentFile,"rw");
            nodeInfoFile= new RandomAccessFile(historyFile, "rw");
            infoFile    = new RandomAccessFile(infoDbFile,  "rw");
            
            //if the infoFile did not exist, (hackFlag = true)
            //we make it exist
            if(hackFlag)
                backWardHack();


            // Runs after backWardHack, so a fresh directory gets its header written twice, the
            // second time with a new database ID.
            if (resetWanted)
                resetDatabase();


        } catch (Exception e) {
            logger.error("Database init failed",e);
            throw new DatabaseException("Database init failed", e);
        } finally {
            // Runs on failure too, so lockCount returns to zero and lock.edb is removed.
            unlockDatabase();
        }
    }

    /** Writes a fresh info file */
    private void backWardHack() throws IOException
    {
        // Same 20-byte header as resetDatabase, version 0 and next id 50; current.edb is left as
        // it is.
        infoFile.setLength(0);
        infoFile.writeInt(DATA_FORMAT_VERSION);
        infoFile.writeLong(System.currentTimeMillis());
        infoFile.writeInt(0); // current version
        infoFile.writeInt(FIRST_FREE_NODE_ID); // Next ID (leave room for reserved ids)

    }
    
    
    /**
     * Rollback the database to a specified earlier version.
     */
    public synchronized void rollBack(int version) throws DatabaseException {

        // History is not deleted: each head is pointed at its newest entry with version <= the
        // target, and the result is recorded as a new version.
        logger.info("Rollbacking DB to version: " + version);
        lockDatabase();
        try {
            
            //create/open a temp file for storing the node-info-file 
            //locations in a temporary location
            File tmp = File.createTempFile( "ekahaucurrentdb_"+System.currentTimeMillis(),"tmp");
            tmp.deleteOnExit();

            DataOutputStream tempLastPosFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
           

            
            // Save all the positions in the chains with version <= the one
            // to rollback to.  Other positions are ignored. 
            NodeID lastid=getNextNodeID();
            // Ids 1 to nextID - 1, the same range and order as the slots of current.edb.
            for (int i=1;i<lastid.getID();i++) {
                lastPosFile.seek(seekToNode(i));
                long infoPos = lastPosFile.readLong();
                
                //Find the first node-entry in the chain,
                //with a version <= the 'version'
                int ver=-1;
                // Example: a chain with versions 5, 3, 1 and target 4 selects version 3; if every
                // entry is newer, infoPos ends at -1 and the node reads as absent.
                while (infoPos>=0) {
                    nodeInfoFile.seek(infoPos);
                    // Skips the node id.
                    nodeInfoFile.skipBytes(4);
                    ver = nodeInfoFile.readInt();
                    long prevInfoPos = nodeInfoFile.readLong();
                    if (ver<=version) {
                        logger.debug("Node #"+i+" version "+ver+" OK at rollback. Making it the current");
                        break;
                    } else {
                        logger.debug("Node #"+i+" version "+ver+" too new at rollback");
                    }

                    infoPos=prevInfoPos;
                }
                logger.debug("Node #"+i+" version "+ver+" selected at rollback");

                // One long per id in slot order, so the copy back can write sequentially from
                // offset 0.
                tempLastPosFile.writeLong(infoPos);
            }
            
            
            
            // Reopen the tmp file for reading so the positions written
            // in the loop above can be copied to the current.edb
            tempLastPosFile.flush();
            tempLastPosFile.close();
            DataInputStream tempLastPosFileAgain = new DataInputStream(new BufferedInputStream(new FileInputStream(tmp)));
            
            
            
            // get the new version
            int newVersion = getCurrentVersion()+1;

            // create (truncate) an empty versionfile
            RandomAccessFile oldNodeDataFile=openVersionFile(newVersion,"rw");
            // The new version gets an empty data file; no history entry points into it. Example:
            // current 7 creates an empty v8.edb and the version becomes 8.
            closeVersionFile(newVersion,oldNodeDataFile);

            //create backupfile
            createBackupLastposFile();
            
            
            //rewind the lastposfile to its beginning
            lastPosFile.seek(0);
            
            //Write the not-emptied/truncated positions to the lastpos-file array
            for (int i=0;i<lastid.getID() - 1;i++) {
                // current.edb is overwritten in place; the backup taken just before lets
                // integrityCheck restore the old heads if this stops part way.
                lastPosFile.writeLong(tempLastPosFileAgain.readLong());
            }
            
            //Remove the tmp file
            tmp.delete();
            
            //remove the backup file
            deleteBackupLastposFile();
            
            // Setup the next version
            infoFile.seek(12);
            // Offset 12 holds currentVersion.
            infoFile.writeInt(newVersion);


            logger.info("Rollback to version: " + version
                        + " was successful. The new version is: " + newVersion);

        } catch (Exception e) {
            logger.error("Database rollback failed",e);
            throw new DatabaseException("Database rollback failed", e);
        } finally {
            unlockDatabase();
            // Listeners are notified even when the rollback failed.
            fireDatabaseUpdated();
        }
    }
    
    /**
     * We need a error-resistant way to store the lastposfile in a backupfile
     * so that if something goes wrong while updating the lastposfile, we can
     * later recover this information by copying the backupfile to the actual
     * lastposfile.
     * Backupfile == lastposfile except that it is not being updated during
     * use but its rather reflecting the info in the lastposfile prior to e.g
     * a commit, making it not corruptable.
     * @throws java.io.IOException if the filepointer of lastPosFile cant be changed
     * @throws DatabaseException if a backup file already exists
     */
    private void createBackupLastposFile() throws IOException,DatabaseException{
        //store the lastposfile filepointer position
        //and set the lastposfile to point at the beginning.

        long prevPosition = lastPosFile.getFilePointer();

        // The copy starts at slot 0; the caller's file pointer is restored afterwards.
        lastPosFile.seek(0);
        File file = new File(dbDir, CURRENTBACKUP_FILENAME);
        
        // A leftover backup is the only copy of the heads from before an unfinished operation, so
        // it is never overwritten here.
        if(file.exists())
        {
            //Shouldn't happen as integritycheck happens on every startup...
            String error="A previous backup-file already exists when trying to create new";
            logger.error(error);
            throw new DatabaseException(error);
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        NodeID lastid=getNextNodeID();
        for (int i=0;i<lastid.getID() - 1;i++) {
                // Copies exactly nextID - 1 longs, the length integrityCheck expects of a valid
                // backup.
                out.writeLong(lastPosFile.readLong());
        }

        
        out.flush();
        out.close();
        
        //reset the pointer
        lastPosFile.seek(prevPosition);
        logger.debug("Created a backup file: "+CURRENTBACKUP_FILENAME);

    }
    
    /**
     * Deletes the backupfile from the db-dir
     * @throws java.io.IOException if I/O errors occur
     */
    private boolean deleteBackupLastposFile() throws IOException{
        File backupFile = new File(dbDir, CURRENTBACKUP_FILENAME);

        logger.debug("Deleting the backup file: "+CURRENTBACKUP_FILENAME);
        // Neither caller checks the result; a backup left behind is copied over current.edb at the
        // next start.
        return backupFile.delete();
    }
    
    
    /**
     * Does corruption checks on the db, unless something is wrong, it just 
     * passes quietly.
     */
    private void integrityCheck() throws IOException,DatabaseException{
        //First checkup the backup file if it exists and if it is valid, 
        //if it is not, just delete it as it is created after the threat,
        //no effect on lastposfile-file before creation
        File backupFile = new File(dbDir, CURRENTBACKUP_FILENAME);
        // A backup exists only when a commit or rollback did not finish; it holds the heads from
        // before that operation.
        if(backupFile.exists())
        {
            //Test if file is shorter than 8 bytes, that should never happen.
            if(backupFile.length() < 8)
            {
                // Returning here also skips the info file check below for this start.
                logger.warn("A backupfile of "+LASTPOSFILE_FILENAME+" existed but was corrupted (the size is under 8 bytes), it will be deleted");
                backupFile.delete();
                return;
            }
            
            logger.warn("A backupfile of "+LASTPOSFILE_FILENAME+" exists (some operation was unfinished the last runtime), copying it over the "+LASTPOSFILE_FILENAME);
            
            // Reads nextID at offset 16 to derive the expected backup length.
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(dbDir, DB_INF_FILE))));
            in.skipBytes(16);
            int nextNodeId = in.readInt();
            
            in.close();
        
            // Example: nextID 53 gives 52 slots of 8 bytes, 416 bytes.
            long theRightLength = (nextNodeId - 1) * 8L;

            //test if file is the appropriate length
            if(backupFile.length() != theRightLength)
            {
                logger.warn("A backupfile of "+LASTPOSFILE_FILENAME+" existed but was corrupted (The length is: "+backupFile.length()+"and it should be: "+theRightLength+"), it will be deleted");
                // A backup of the wrong length is discarded and current.edb is kept as it is.
                backupFile.delete();
            }
            else
            {
                //Backup file is not corrupted, first delete lastposfile
                new File(dbDir, LASTPOSFILE_FILENAME).delete();
                //then rename the backupfile to lastposfile
                if(!backupFile.renameTo(new File(dbDir, LASTPOSFILE_FILENAME)))
                {
                    String error="Renaming the backup:"+CURRENTBACKUP_FILENAME+" to "+LASTPOSFILE_FILENAME+" did not succeed";
                    logger.fatal(error);
                    // Startup fails rather than continuing with heads that may be half updated;
                    // the backup stays for the next attempt.
                    throw new IOException(error);
                }
                logger.warn("A backupfile of "+LASTPOSFILE_FILENAME+" was renamed to "+LASTPOSFILE_FILENAME);
            
            }
            
        }
        
        //checkup the lastpos/info file
        
        //test if infofile exists, if it doesnt we don't need to test anything
        File infoFile = new File(dbDir, DB_INF_FILE);
        // A missing info file is rebuilt by backWardHack after this check.
        if(infoFile.exists())
        {
            // in case Infofile exists:
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(infoFile)));
            int dataFormatVersion = in.readInt();
            // Skips the database ID and current version to reach nextID at offset 16.
            in.skipBytes(12);
            int nextFreeNodeID = in.readInt();
            in.close();
            
            //First test if dataformat is one we support
            if(dataFormatVersion != DATA_FORMAT_VERSION)
                throw new DatabaseException("Database dataformatversion mismatch!");
            
            //Second test if the last-position file (current.edb) is corrupted (if it is, DatabaseException:
            File currentDbFile = new File(dbDir, LASTPOSFILE_FILENAME);
            
            // Same rule as for the backup: 8 bytes per id below nextID, e.g. 392 bytes for nextID
            // 50.
            if(currentDbFile.length() != ((nextFreeNodeID -1) * 8))
                    throw new DatabaseException("Database info file is corrupted!");

            logger.debug("info file corruption check ok");

        }
        
    }

    /**
     * Reset a database. All nodes are deleted, and the currentVersion
     * is set to 0.
     */
    public synchronized int resetDatabase() throws DatabaseException {
        logger.info("Reseting DB");
        lockDatabase();
        try {
            // Rewrites the header; the database ID becomes the current time in milliseconds.
            infoFile.setLength(0);
            infoFile.writeInt(DATA_FORMAT_VERSION);
            infoFile.writeLong(System.currentTimeMillis());
            infoFile.writeInt(0); // current version
            infoFile.writeInt(FIRST_FREE_NODE_ID); // Next ID (leave room for reserved ids)

            lastPosFile.setLength(0);
            // 49 slots of -1 (392 bytes) for the reserved ids 1 to 49, matching nextID 50.
            for (int i = 0; i < FIRST_FREE_NODE_ID - 1; i++) {
                lastPosFile.writeLong(-1);
            }

            // Existing v<n>.edb files are not removed; the next commit writes version 1 and
            // truncates v1.edb.
            nodeInfoFile.setLength(0);
        } catch (Exception e) {
            logger.error("Database reset failed",e);
            throw new DatabaseException("Database reset failed", e);
        } finally {
            unlockDatabase();
            fireDatabaseUpdated();
        }
        // Always 1.
        return 1;
    }

    public synchronized RandomAccessFile openVersionFile(int version,String mode) throws IOException {
        // Each version's node data lives in its own file, e.g. version 3 in v3.edb.
        return new RandomAccessFile(new File(dbDir, "v"+version+".edb"),mode);
    }

    public synchronized void closeVersionFile(int version,RandomAccessFile file) throws IOException {
        file.close();
    }

    public synchronized String getPath() { return dbDir.getAbsolutePath(); }

    public synchronized NodeID getNextNodeID() throws DatabaseException {
        int nextid=-1;
        lockDatabase();
        try {
            // Reads nextID without advancing it; every id below it has a head slot.
            infoFile.seek(16);
            nextid = infoFile.readInt();
        } catch (Exception e) {
            throw new DatabaseException("Creating new node ID failed", e);
        } finally{
            unlockDatabase();
        }
        return new NodeID(nextid);
    }


    public synchronized int getDataFormatVersion() throws DatabaseException
    {
        int dataFormatVersion=-1;
        lockDatabase();
        try{
            infoFile.seek(0);
            dataFormatVersion = infoFile.readInt();
         } catch (Exception e) {
            throw new DatabaseException("Getting dataformatversion failed", e);
        } finally{
            unlockDatabase();
        }
        return dataFormatVersion;
    }

    public synchronized long getDatabaseID() throws DatabaseException
    {
        long databaseID=-1L;
        lockDatabase();
        try{
            infoFile.seek(4);
            databaseID = infoFile.readLong();
         } catch (Exception e) {
            throw new DatabaseException("Getting databaseID failed", e);
        } finally{
            unlockDatabase();
        }
        return databaseID;
    }

    /**
     * Returns a new NodeID that is guaranteed to be unique within this database.
     *
     * Creates and gets a unique new nodeID by reading
     *  int from the infofile (starting at 16, the nextID file option)
     *  and then it increments the value stored in infofile by one.
     * @return a unique NodeID in this DB.
     * @throws DatabaseException if something goes wrong
     */
    public synchronized NodeID createNodeID() throws DatabaseException {
        
        int nextid=-1;
        lockDatabase();
        try {
            //read the next free nodeID from infofile
            infoFile.seek(16);
            nextid = infoFile.readInt();
            //increase the nodeID in infofile with 1
            infoFile.seek(16);
            // Example: nextid 50 leaves 51 stored, and id 50 is returned.
            infoFile.writeInt(nextid+1);

            //give the new nodeID (nextid) its entry in the lastposfile,
            //-1 telling that it has no entry in the history file yet
            lastPosFile.seek(seekToNode(nextid));
            // seekToNode(nextid) is the end of current.edb, so this grows it by 8 bytes and keeps
            // its length at (nextID - 1) * 8; id 50 lands at offset 392.
            lastPosFile.writeLong(-1);
        } catch (Exception e) {
            throw new DatabaseException("Creating new node ID failed", e);
        } finally {
            unlockDatabase();
        }
        return new NodeID(nextid);
    }

    public synchronized List createNodeIDs(int count) throws DatabaseException {
        LinkedList ids = new LinkedList();
        lockDatabase();
        try {
            //read the next free nodeID from infofile
            infoFile.seek(16);
            int nextid = infoFile.readInt(); // Getting next free ID

            infoFile.seek(16);
            // The whole range is reserved at once; count 0 returns an empty list and leaves the
            // counter as it was.
            infoFile.writeInt(nextid+count); // Get free nodeIDs

            // Example: nextid 50 and count 3 give ids 50 to 52, slots at 392 to 415, and nextID
            // 53.
            lastPosFile.seek(seekToNode(nextid));
            for (int i=0;i<count;i++) {
                int id = nextid + i;
                lastPosFile.writeLong(-1); // Position of this node = -1
                ids.addLast(new NodeID(id));
            }
            logger.debug("Created IDs "+nextid+"-"+(nextid+count-1));
        } catch (Exception e) {
            throw new DatabaseException("Creating new node ID failed", e);
        } finally {
            unlockDatabase();
        }
        return ids;
    }

    public synchronized int getCurrentVersion() throws DatabaseException {
        int currentVersion = 0;
        try {
            // Unlike the other header readers, this one does not take the lock.
            infoFile.seek(12);
            currentVersion = infoFile.readInt(); //read the version
        } catch(Exception e){
            throw new DatabaseException("DB Version file missing");
        }      
        return currentVersion;
    }

    /**
     * This method finds out if the database resource can be accessed via
     * network
     *
     * @return if can be accessed via network, a Connection to the resource is returned, null otherwise
     */
    public Connection getDatabaseServerConnection() {
        // Always null: this database is reached only through local files.
        return null;
    }
    
    /**
     * Returns the node position of the specified version (or NULL if not available)
     */
    public synchronized NodePosition getNodePosition(NodeID id, int maxVersion) throws DatabaseException
    {
        NodePosition nodePos = null;
        try {
            lastPosFile.seek(seekToNode(id));
            long infoPos = lastPosFile.readLong();
            //Skip to the last entry and traverse the linked list
            while(nodePos==null && infoPos >= 0) {
                nodeInfoFile.seek(infoPos);
                // Skips the node id.
                nodeInfoFile.skipBytes(4);
                int ver = nodeInfoFile.readInt();
                long prevInfoPos = nodeInfoFile.readLong();
                long pos = nodeInfoFile.readLong();
                int size = nodeInfoFile.readInt();
                
                if (ver <= maxVersion) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Node #" + id + " version "+ver+" OK, max=" + maxVersion);
                    }
                    
                    nodePos = new NodePosition(id, ver, pos, size);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Node #"+id+" version "+ver+" too new, max=" + maxVersion);
                    }
                    infoPos=prevInfoPos;
                }
            }
            
            return nodePos;
        }catch(Exception e) {
            logger.error("Reading node #"+id+" version failed",e);
            throw new DatabaseException("Failed to get node position",e);
        }
    }
    
    /**
     * Returns the current nodePosition of the given Node
     * or if node was not found it returns null.
     *
     * @return NodePosition or NULL
     */
    
    public synchronized NodePosition getCurrentNodePosition(NodeID nodeID) throws DatabaseException{
        try{
            NodePosition nodePos = null;
            lastPosFile.seek(seekToNode(nodeID));
            long infoPos = lastPosFile.readLong();
        
            // -1 marks a reserved or newly created id with no committed data.
            if (infoPos < 0) {
                // The node was not found from the DB.
                return null;
            }
        
            // Skip to the last entry
            nodeInfoFile.seek(infoPos);
            nodeInfoFile.skipBytes(4); // skip nodeID, already known
            int nodeVersion = nodeInfoFile.readInt();
            nodeInfoFile.skipBytes(8); // skip prevInfoPos
            long pos = nodeInfoFile.readLong();
            int size = nodeInfoFile.readInt();
        
            nodePos = new NodePosition(nodeID,nodeVersion,pos,size);
        
        
            return nodePos;
        }catch (Exception e) {
            throw new DatabaseException("Failed to get node position for node "+nodeID, e);
        }
        
    }

    public synchronized int getNodeVersion(NodeID nodeID) throws DatabaseException {
        NodePosition nodePos = getCurrentNodePosition(nodeID);
        // 0 for a node with no committed data.
        int ver = nodePos!=null ? nodePos.getVersion() : 0;
        return ver;
    }
    

    /**
     * Returns a NodeData of a node with NodeID nodeID.
     * If node was not found it returns null.
     *
     * @return NodeData or null
     */
    public synchronized NodeData loadNodeData(NodeID nodeID) throws DatabaseException {
        NodePosition nodePos = getCurrentNodePosition(nodeID);
        if(nodePos == null)
            return null;
        
        return loadNodeData(nodePos);
    }

    public synchronized NodeData loadNodeData(NodeID id,int maxVersion) throws DatabaseException
    {
        NodePosition nodePos=getNodePosition(id,maxVersion);
        if (nodePos==null) return null;
        return loadNodeData(nodePos);
    }

    public synchronized NodeData loadNodeData(NodePosition nodePos) throws DatabaseException
    {
        if (nodePos == null)
            return null;
        
        try
        {
            // The version file is opened and closed on every call.
            RandomAccessFile in = openVersionFile(nodePos.getVersion(), "r");
            in.seek(nodePos.getFilePos());
            
            int size = nodePos.getSize();
            byte[] nodeData = new byte[size];
            in.read(nodeData);
            
            closeVersionFile(nodePos.getVersion(), in);
            return new NodeData(nodePos.getNodeID(), nodePos.getVersion(), nodeData);
        }
        catch(Exception e)
        {
            logger.error("DB.loadNode failed", e);
            throw new DatabaseException("DB.loadNode failed",e);
        }
    }

    public synchronized List loadNodeData(List ids, int maxVersion, ProgressMonitor progress) throws DatabaseException
    {
        LinkedList loaded=new LinkedList();
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            NodeID nodeID = (NodeID)iter.next();
            NodeData nodeData = loadNodeData(nodeID,maxVersion);
            // Nodes without a version <= maxVersion are left out, so the result can be shorter
            // than ids.
            if (nodeData != null) loaded.add(nodeData);
        }
        return loaded;
    }

    private long commitNode(NodeData nodeData, DataOutput out, long pos) throws DatabaseException
    {
        lockDatabase();
        try {
            NodeID nodeID=nodeData.getNodeID();
            lastPosFile.seek(seekToNode(nodeID));
            long prevPos = lastPosFile.readLong();

            // Append a new history entry linking to the previous one
            long nextPos = nodeInfoFile.length();
            nodeInfoFile.seek(nextPos);
            nodeInfoFile.writeInt(nodeData.getNodeID().getID());
            nodeInfoFile.writeInt(nodeData.getNodeVersion());
            // Links to the previous head, or -1 for the node's first entry.
            nodeInfoFile.writeLong(prevPos);
            // Offset inside the new version file where this node's bytes start.
            nodeInfoFile.writeLong(pos);
            int size=nodeData.getSize();
            nodeInfoFile.writeInt(nodeData.getSize());
            out.write(nodeData.getNodeData());

            if (debugLevel>0) {
                nodeInfoDebug.println(nextPos+":\t"+nodeID+"\t"+nodeData.getNodeVersion()+"\t"+prevPos+"\t"+pos);
                nodeInfoDebug.flush();
            }

            // Example: sizes 100 and 40 get positions 0 and 100, and 140 is returned.
            pos += size;

            lastPosFile.seek(seekToNode(nodeID));
            // The head moves last; if an earlier step throws, it still points to the previous
            // entry.
            lastPosFile.writeLong(nextPos);
        } catch(Exception e) {
            logger.error("Exception when commiting node:"+nodeData.getNodeID(),e);
            throw new DatabaseException("Commiting node "+nodeData.getNodeID()+" failed", e);
        } finally {
            unlockDatabase();
        }
        return pos;
    }

    private long seekToNode(NodeID id) {
        return seekToNode(id.getID());
    }

    private long seekToNode(int id) {
        // Id 1 maps to offset 0 and id 50 to 392; ids of 0 or below give negative offsets.
        return (id*8)-8;
    }

    public synchronized int commitNodes(List nodeDataList,
                                        ProgressMonitor progress) throws DatabaseException {

        // The monitor also shows the wait for the lock.
        lockDatabase(progress);
        if(progress!=null){
            progress.setNote("Commiting...");
            progress.setMinimum(0);
            progress.setMaximum(nodeDataList.size());
            progress.setProgress(0);
        }
        if(logger.isDebugEnabled())
            logger.debug("COMMIT "+nodeDataList.size()+" nodes");
        try {
            //Get the current version and increase it by one to create a new version.
            int version = getCurrentVersion() + 1;
            
            //Create a new version file
            DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dbDir, "v"+version+".edb"))));
            if (debugLevel>0) nodeInfoDebug = new PrintStream(new FileOutputStream(new File(dbDir, "history.txt"),true));
            
            //We set the pos to 0 because we start on from 0 on the new
            //versionfile.
            long pos = 0;

            //The number of nodes that are saved. Used for progress stuff.
            int num = 0;
            // The backup below is taken before any head changes, so an interrupted commit is
            // undone at the next start by restoring it.
            Iterator iter=nodeDataList.iterator();

            //create a copy of the lastPosFile so that if something goes wrong,
            //it can be recovered at the next startup
            createBackupLastposFile();

            //While we have nodes to copy...
            while (iter.hasNext()) {
                // Each caller-supplied NodeData object has its version changed to the new one.
                NodeData nodeData = (NodeData)iter.next();

                //Set the node's version to the next version.
                nodeData.setNodeVersion(version);

                // pos carries the running offset within the version file, starting from 0.
                pos = commitNode(nodeData, dataOut, pos);
                num++;
                
                if(progress!=null)progress.setProgress(num);
            }

            //flush and close all public streams
            
            dataOut.flush();
            // The version data is written out and closed before the new version number is stored
            // at offset 12.
            dataOut.close();
            if (debugLevel>0) nodeInfoDebug.close();
            
            //Seek to the currentVersion-position in the infoFile
            infoFile.seek(12);
            //Write the new version number.
            infoFile.writeInt(version);
            
            //all went well, delete the backupfile
            deleteBackupLastposFile();
            
            // The monitor is closed only on success.
            if(progress!=null)progress.close();
            // An empty list still creates an empty version file and advances the version by one.
            return version;
        } catch (Exception e) {
            throw new DatabaseException("COMMIT failed",e);
        } finally {
            unlockDatabase();
            // Listeners are notified even when the commit failed.
            fireDatabaseUpdated();
        }
    }

    /**
     * Loads all nodes from the db.
     * Loads the current version of each node in the db-file to memory.
     * @return LinkedList of the nodes.
     * @throws DatabaseException if nodes cant be loaded
     */
    public synchronized List loadAll() throws DatabaseException {
        LinkedList allNodes=new LinkedList();
        try {
            long findTimeSum=0;
            long loadTimeSum=0;
            int nodeCount=0;
            NodeID lastid=getNextNodeID();
            // Ids 1 to nextID - 1 in order; reserved ids without data are logged as errors and
            // skipped.
            for (int i=1;i<lastid.getID();i++) {
                NodeID nodeID = new NodeID(i);
                long t1=System.currentTimeMillis();
                NodePosition nodePos=getCurrentNodePosition(nodeID);
                long t2=System.currentTimeMillis();
                if(nodePos == null)
                {
                    logger.error("NODE "+nodeID+" not in DB");
                } else {
                    NodeData nodeData = loadNodeData(nodePos);
                    logger.debug("Loaded");
                    long t3=System.currentTimeMillis();
                    findTimeSum+=(t2-t1);
                    loadTimeSum+=(t3-t2);
                    nodeCount++;
                    if(nodeCount%500==0)
                        logger.debug(""+nodeCount+" nodes loaded");
                    if(nodeData == null)
                    {
                        logger.error("NODE "+nodeID+" loading failed");
                    }
                    else
                    {
                        allNodes.add(nodeData);
                    }
                }
            }
            // The nodeCount check avoids a division by zero.
            if(logger.isDebugEnabled() && nodeCount > 0)
                logger.debug("Average Times, find: "+(findTimeSum/nodeCount)+" load:"+(loadTimeSum/nodeCount));

            //Return the memorydatabase.
            return allNodes;
        } catch (Exception e) {
            throw new DatabaseException("loadAll failed",e);
        }
    }

    public synchronized void lockDatabase() throws DatabaseException {
        lockDatabase(null);
    }

    /**
     * When the database is used, each action is surrounded with lockDatabase
     * and unLockDatabase methods.
     * In simple terms, to lock the DB means in this implementation that:
     * 1. we test If we have already locked the Db (lockCount++)
     *    if so, head on
     * 2. otherwise,
     * 3. check if lock file (dbDir/lock.edb) can be created, if not
     * 4. then check again after one second, and again one second
     *    and after 15 tries, the lock is removed and a new is created , we move on
     * 5. if the lock-create succeeds, we set locked=true and lockcount=1, 
     *    we move on
     * After current job is ready, unlockDatabase is called which removes the
     * dbDir/lock.edb so it can be later locked again.
     * This is the way to make sure one plugin/Behaviour is using the db at time.
     * IF MORE than one are using it at same time, unpredictable problems may occur.
     */
    public synchronized  void lockDatabase(ProgressMonitor progress) throws DatabaseException {
        // lockCount belongs to this instance: nested calls only count, and only the outermost lock
        // and unlock touch lock.edb.
        if (lockCount++==0) {
            try {
                //assume not locked to start with.
                boolean locked=false;
                int tries=0;
                while (!locked) {
                    // createNewFile checks for and creates the file in one atomic step, so only
                    // one caller can succeed.
                    try {
                        //try to create the lockFile, so only one plugin can
                        //get access at time
                        if (lockFile.createNewFile()) {
                            //only one plugin would get to this msg.
                            if(logger.isDebugEnabled())logger.debug("Database locked");
                            locked=true;
                        }
                    } catch(Exception e) {
                        //ignored, we try again after the wait
                    }
                    if (!locked) {
                        if (tries==0) {
                            // Prepare to wait for 15 seconds...
                            if(progress!=null){
                                progress.setNote("Waiting for lock release...");
                                progress.setMinimum(0);
                                progress.setMaximum(15);
                            }
                            if(logger.isDebugEnabled())logger.debug("Waiting for lock release...");
                        }
                        // Will wait for a max of 15 seconds,
                        // wait 1 sec between each try
                        if (progress!=null) progress.setProgress(tries);
                        tries++;
                        // A progress note every fifth attempt.
                        if (tries%5==0) {
                            if(progress!=null)progress.setNote("Still waiting for lock release...("+tries+" seconds)");
                            logger.debug("Still waiting for lock release...("+tries+" seconds)");
                        }
                        // After 15 failed attempts (14 one-second waits) the existing lock file is
                        // deleted and taken over, whoever holds it.
                        if (tries>=15) {
                            if(progress!=null)progress.setNote("Replacing the lock and continuing");
                            logger.debug("Tired waiting, replacing the lock and continuing");
                            lockFile.delete();
                            lockFile.createNewFile();
                            // Set without checking whether the new lock file was created.
                            locked=true;
                        } else {
                            //Lock wasnt free yet, we still have tries left.
                            Thread.sleep(1000);
                        }
                    }
                }
            } catch(Exception e) {
                //DB locking failed, throw exception
                throw new DatabaseException("DB locking failed", e);
            }
        }
    }

    /**
     * Unlocking the database should always be called when the current operation
     * ends.
     * 1. decrease lockCount, if it's still above zero,
     * 2. quit and let the previous caller of unlockDatabase do his part as well.
     * 3. if lockCount hits zero, we ensure that the lockFile is removed
     */
    public synchronized void unlockDatabase() throws DatabaseException {
        // Removes lock.edb only at the outermost unlock; a failed delete is only logged, and the
        // next locker then waits through all 15 attempts.
        if (--lockCount==0) {
            if(logger.isDebugEnabled()) logger.debug("DB unlocked");
            if (!lockFile.delete())
                if(logger.isDebugEnabled()) logger.debug("DB unlocking failed");
        }
    }
    /**
     * Implements the database.shutdown() method
     */
    public void shutdown() {
        logger.warn("FLDB shutdown called()");

    }


}
