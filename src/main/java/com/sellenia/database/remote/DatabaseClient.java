package com.sellenia.database.remote;

import com.sellenia.database.AbstractDatabase;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.NodeData;
import com.sellenia.database.message.CommitNodes;
import com.sellenia.database.message.CreateNodeID;
import com.sellenia.database.message.DatabaseManagementCommand;
import com.sellenia.database.message.GetCurrentVersion;
import com.sellenia.database.message.GetDataFormatVersion;
import com.sellenia.database.message.GetDatabaseID;
import com.sellenia.database.message.LoadNodeData;
import com.sellenia.database.message.LoadNodeDataList;
import com.sellenia.database.message.Rollback;
import com.sellenia.document.NodeID;
import com.sellenia.monitor.OperationsPerSecondWatch;
import com.sellenia.monitor.ProgressMonitor;
import com.sellenia.net.connection.Connection;
import com.sellenia.net.connection.ConnectionObserver;

import java.io.PrintStream;
import java.util.List;

import org.apache.commons.collections.Closure;

/**
 * DatabaseClient provides a remote access to the database
 * server. DatabaseClient is a front-end (or proxy) class
 * and it does not do any real database work. It just
 * serializes the request and sends it over the database
 * connection, then waits for the reply in a ReplyHolder.
 */


public class DatabaseClient extends AbstractDatabase implements ConnectionObserver {

    /**
     * Used in sendRequest as the longest wait for the connection to open. 30 * 1000 = 30000, in
     * the unit that waitUntilOpen takes.
     */
    static int DBConnectionTimeout = 30 * 1000;

    DatabaseConnection connection;
    /**
     * Counts single-node loads that succeeded; printLoadTimes divides loadOneTime by it.
     */
    int loadOneCount = 0;
    /**
     * Counts node IDs, not requests, so the average in printLoadTimes is per node. For example, 3
     * list loads of 100 IDs taking 600 ms in total give a count of 300 and an average of 2.0 ms.
     */
    int loadManyCount = 0;
    
    long loadOneTime = 0;
    long loadManyTime = 0;

    private OperationsPerSecondWatch requestWatch =
        new OperationsPerSecondWatch("DBClient/requests/sec", 0, 50, 50, 2000);


    /**
      * @param connection the connection implementation
      */
     public DatabaseClient(DatabaseConnection connection) {
        this.connection = connection;
        // Registers this client so that connectionOpen and connectionFailure are called for this
        // connection.
        connection.addObserver(this);
    }


    public void shutdown() {
        connection.close();
        requestWatch.die();
    }


    private void sendRequest(Object req) throws DatabaseException {
        
        logger.debug("Entering waitUntilOpen in DatabaseClient");
        
        // Nothing is written if the connection does not open in time. The caller gets a
        // DatabaseException instead of waiting for a reply.
        if (!connection.waitUntilOpen(DBConnectionTimeout)) {
            logger.warn("Opening database client connection failed");
            throw new DatabaseException(
                "Database connection is not open. Check that the Positioning Engine is running");
        }
    
        connection.write(req);
    }



    /**
     * Sends a request to allocate new node ID.
     * @return the allocated node ID
     */
    public NodeID createNodeID()
        throws DatabaseException {
        /*
          Creates and sends a request to create a node ID.
        */
        ReplyHolder replyHolder = connection.createReplyHolder();
        
        // Every request follows the same order. The reply holder is created and registered before
        // the request is sent, so a reply always finds a holder with the same request ID. The call
        // then blocks on the holder.
        requestWatch.addOperation();

        sendRequest(new CreateNodeID(replyHolder.getRequestID(), 0));
        NodeID nodeID = (NodeID) replyHolder.getReply();
        if ( nodeID == null ) {
            // A null reply means the request failed; the server's error text goes into the
            // exception.
            throw new DatabaseException( replyHolder.getError() );
        }

        return nodeID;
    }

    /**
     * Sends a request to allocate new node IDs.
     * @param number how many IDs to allocate
     * @return a List of allocated IDs
     */
     public List createNodeIDs(int number)
       throws DatabaseException {
        ReplyHolder replyHolder = connection.createReplyHolder();
        
        requestWatch.addOperation();

        sendRequest(new CreateNodeID(replyHolder.getRequestID(), number ));
        List ids = ( List ) replyHolder.getReply();
        if ( ids == null ) {
            throw new DatabaseException( replyHolder.getError() );
        }

        return ids ;
    }




    public void rollBack(int version) throws DatabaseException {
        /*
          Creates  a rollback request
        */
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        // A rollback has no reply value, so the only sign of success is that getError returns
        // null.
        sendRequest(new Rollback(replyHolder.getRequestID(), version));
        String error = replyHolder.getError();
        if ( error != null ) {
            throw new DatabaseException( error );
        }
    }


    public int getDataFormatVersion() throws DatabaseException {
        /*
          Create a request to get the data format version code
        */
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        sendRequest(new GetDataFormatVersion(replyHolder.getRequestID()));

        Integer version = (Integer) replyHolder.getReply();

        if (version == null) {
            throw new DatabaseException(replyHolder.getError());
        }

        return version.intValue();
    }


    public long getDatabaseID() throws DatabaseException {

        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        sendRequest(new GetDatabaseID(replyHolder.getRequestID()));

        /* receive */
        Long id = (Long) replyHolder.getReply();

        if (id == null) {
            throw new DatabaseException(replyHolder.getError());
        }

        return id.longValue();
    }



    public int getCurrentVersion()
        throws DatabaseException {
        /*
          Creates a GetCurrentVersion request and the parameter indicates
          that current global version of the database is requested.
        */

        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        sendRequest(new GetCurrentVersion(replyHolder.getRequestID(), null));

        /* receive */
        Integer version = (Integer) replyHolder.getReply();

        if ( version == null ) {
            throw new DatabaseException( replyHolder.getError() );
        }

        return version.intValue();
    }


    public int getNodeVersion(NodeID node)
        throws DatabaseException {
       /*
          Creates a GetCurrentVersion request and the parameter specifies
          which node is the subject of the request
        */

        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        sendRequest(new GetCurrentVersion(replyHolder.getRequestID(), node));

        /* receive */
        Integer version = (Integer) replyHolder.getReply();

        if ( version == null ) {
            throw new DatabaseException( replyHolder.getError() );
        }

        return version.intValue();
    }





    /*
      Load one version of a node object
    */
    public NodeData loadNodeData(NodeID node)
        throws DatabaseException {
        // Uses version -1 for this single-node load.
        return loadNodeData(node, -1 );
    }


    public NodeData loadNodeData(NodeID node, int version)
        throws DatabaseException {
        /*
          Creates LoadNodeData object which contains the id of the
          node to be loaded. The parameter version is used to
          indicate the version of the object which should be loaded.
          The requestID is used to lookup the ReplyHolder object
          for this request containing information about the progress
          of this request. Observe: replyHolder.getReply() method is
          blocking.
        */
        long startTime = System.currentTimeMillis();
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        /* send */
        this.sendRequest(new LoadNodeData(replyHolder.getRequestID(), node, version));

        /* receive */
        NodeData reply = (NodeData) replyHolder.getReply();
        long endTime = System.currentTimeMillis();

        if ( reply == null ) {
            throw new DatabaseException( replyHolder.getError() );
        }
        // Only successful loads are counted. The time spent on a failed load is never added.
        loadOneCount += 1;
        loadOneTime += endTime - startTime;
        return reply;
    }


     public List loadNodeData(List ids, int version, ProgressMonitor monitor)
        throws DatabaseException {
        /*
          Creates a request object which contains the list of
          nodes which are supposed to be loaded. Returns a
          new list containing node data objects.
        */
        long startTime = System.currentTimeMillis();
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        /* send */
        this.sendRequest(new LoadNodeDataList(replyHolder.getRequestID(), ids, version));

        /* receive */
        List reply = ( List )replyHolder.getReply();
        long endTime = System.currentTimeMillis();

        if ( reply == null ) {
            throw new DatabaseException( replyHolder.getError() );
        }
        // ids must be non-null, because its size is read after the reply arrives.
        loadManyCount += ids.size();
        loadManyTime += endTime - startTime;
        return reply;
    }



    public int commitNodes(List nodes, ProgressMonitor monitor) throws DatabaseException {
        /*
          Creates a CommitNodes object which contains a list of
          nodes to be committed using this request.
          If the commit succeeded, this function returns the new
          version of the database.
        */
        logger.debug("DBClient: Request commit of " + nodes.size() + " nodes");
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        /* send */
        this.sendRequest(new CommitNodes(replyHolder.getRequestID(), nodes));

        /* receive */
        Integer version = (Integer) replyHolder.getReply();

        if ( version == null ) {
            throw new DatabaseException( replyHolder.getError() );
        }
        logger.debug("DBClient: commit done, version=" + version.intValue());
        return version.intValue();
    }

    public int resetDatabase() throws DatabaseException {
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();

        // command 1: reset
        sendRequest(new DatabaseManagementCommand(
            replyHolder.getRequestID(),
            DatabaseManagementCommand.RESET));
        Integer id=(Integer)replyHolder.getReply();
        if (id==null) {
          throw new DatabaseException(replyHolder.getError());
        }
        return id.intValue();
    }
    
    public void lockDatabase(ProgressMonitor monitor) throws DatabaseException {
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();
        // command 2: lock
        sendRequest(new DatabaseManagementCommand(
            replyHolder.getRequestID(),
            DatabaseManagementCommand.LOCK));
        
        // Success is signalled only by getError returning null. There is no reply value to check.
        String error = replyHolder.getError();
        if ( error != null ) {
            throw new DatabaseException( error );
        }
    }

    public void unlockDatabase() throws DatabaseException {
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();
        // command 3: unlock
        sendRequest(new DatabaseManagementCommand(
            replyHolder.getRequestID(),
            DatabaseManagementCommand.UNLOCK));
        
        String error = replyHolder.getError();
        if ( error != null ) {
            throw new DatabaseException( error );
        }
    }


    
    public void printLoadTimes(PrintStream out) {
        // Averages are 0.0 when nothing was counted, because 0/0 in floating point would print
        // NaN. For example, 250 ms over 10 loads prints 25.0ms.
        double loadOneAvgTime = loadOneCount > 0 ? 1.0*loadOneTime/loadOneCount : 0.0;
        double loadManyAvgTime = loadManyCount > 0 ? 1.0*loadManyTime/loadManyCount : 0.0;
        out.println("ONE: " + loadOneCount + "/" + loadOneTime + "=" + loadOneAvgTime +"ms" +
            "/n" +
            "\tMANY: " + loadManyCount + "/" + loadManyTime + "=" + loadManyAvgTime + "ms" + "/n");
    }
    
    
    /**
     * Makes sure a lost connection is warned about only once per outage. connectionOpen clears it.
     */
    private boolean reconnectMessageFlag=false;
    
    public Connection getDatabaseServerConnection() {
        return connection;
    }
    
    public void connectionFailure(Connection c, int mode, Exception e) {
        // A null exception means end of stream. It is logged at debug level and does not set the
        // warning flag.
        if (e==null) {
            logger.debug("DatabaseClient: " + c.getRemoteHost() + "\t" + "EOF");
        }
        else if (!reconnectMessageFlag) {
            logger.warn("Database client connection was lost, trying to reconnect to " +
                            connection.getAddress() + " " + connection.getPort() + " ...");
            reconnectMessageFlag=true;
        }
    }

    public void connectionOpen(Connection conn) {
        reconnectMessageFlag=false;
        logger.info("Database client connection open: " + conn.getAddress());
        // This runs on every open, including reconnects, so listeners are told to reload state
        // that may have changed while no LISTEN registration was active.
        fireDatabaseUpdated();
        
        // Each open sends a new LISTEN request for this connection.
        registerListener();
    }
    
    private void registerListener() {
        // deliverReply removes a holder after one reply. Each LISTEN registration therefore
        // answers only one update, and the callback must register again.
        ReplyHolder replyHolder = connection.createReplyHolder();
        requestWatch.addOperation();
        try {
            // command 4: register for update notifications
            sendRequest( new DatabaseManagementCommand(
                replyHolder.getRequestID(),
                DatabaseManagementCommand.LISTEN));
            // The callback runs with the reply value. Registration continues only when that value
            // is the Integer 1. Any other value ends it until the next connectionOpen.
            replyHolder.setCallback( new Closure() {
                public void execute(Object obj) {
                    logger.info("Database Client: updated");
                    try {
                        if (obj instanceof Integer) {
                            Integer result = (Integer)obj;
                            // 1 means the database has been updated
                            if (result.intValue()==1) {
                                // not on the thread that delivers the replies listeners may wait for
                                new Thread("DBUpdated") {
                                    // This runs on its own thread because a listener that sends a
                                    // blocking request would otherwise wait on the very thread
                                    // that must deliver its reply.
                                    public void run() {
                                        fireDatabaseUpdated();
                                    }
                                }.start();
                                // Re-register for updates again
                                registerListener();
                            }
                                  
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }   
            });
        } catch(Exception e) {
            // If sending fails, no listener stays registered until the connection opens again.
            e.printStackTrace();
        }                          
    }
    

    public void connectionClosed(Connection conn) {
        logger.info("Database client connection closed: " + conn.getAddress());
    }


}
