/*
 * Carries database requests and replies over one socket connection, either on the client side
 * (address and port, no database attached) or the server side (an accepted socket plus the
 * database to serve). initialize binds a DatabaseOperationThread as the handler for incoming
 * objects and creates the reply-holder table. createReplyHolder registers a pending request under
 * a fresh ID, and deliverReply or requestFailed later remove that holder and hand it the result or
 * the error message. Objects are encoded with the context built from database_context.xml, using
 * the "binary" encoding.
 */
package com.sellenia.database.remote;

import com.sellenia.database.Database;
import com.sellenia.database.message.DatabaseOperationFailed;
import com.sellenia.database.message.DatabaseReply;
import com.sellenia.io.Context;
import com.sellenia.io.xmlcontext.XMLContextBuilder;
import com.sellenia.net.connection.ConnectionReader;
import com.sellenia.net.connection.ConnectionWriter;
import com.sellenia.net.connection.YaxConnection;

import java.net.Socket;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DatabaseConnection extends YaxConnection {
    private static Logger logger =
    Logger.getLogger("com.ekahay.db.connection");

    /**
      Instances of this class implement the TCP connection to the database.
      @see DatabaseClient
    */

    private static int connectionIDCounter=0;

    /**
     * Set from createId and returned by hashCode, so each connection created in this JVM gets a
     * distinct value.
     */
    private Integer connectionID;
    private Database db;
    private DatabaseOperationThread operThread;
    private Context context;
    /**
     * Maps the Integer request ID to its pending ReplyHolder and is synchronized on itself at
     * every use. It is created only in initialize, so createReplyHolder, deliverReply and
     * requestFailed must not run before initialize.
     */
    private HashMap replyHolders;
    
    /**
     * Per-connection counter, reset to 0 in initialize, so request IDs are unique only within one
     * connection.
     */
    int nextRequestID;

    String encoding="binary";
    
    /**
     * Pre-increments under the class lock, so the first connection gets 1, the second 2, and
     * concurrent constructors never share an ID; the log line shows the same value that is
     * returned.
     */
    private static synchronized int createId() {
        logger.info("Creating connectionid for a new connection: "+(connectionIDCounter+1));
        return (++connectionIDCounter); }


    public DatabaseConnection(String addr, int port) {
        super(addr, port);
        setThreadName("DBConnection");
        db = null;
        initContext();
        connectionID = new Integer(createId());
        setProtocol("db", 1, encoding );
    }


    /**
     * Server-side form: db is what getDB returns, while the client-side constructor leaves it
     * null.
     */
    public DatabaseConnection(Socket socket, Database db) {
        super(socket);
        this.db = db;
        initContext();
        connectionID = new Integer(createId());
        setProtocol("db", 1, encoding );
    }

    public int hashCode() { return connectionID.intValue(); }
    public Integer getID() { return connectionID; }


    public void                                   initialize() {
        /*
          Initialization methods of YaxConnection are
          called first and after that a dataHandler
          can be bound to the connection and threads
          can be started.
        */
        super.initialize();
        // The operation thread is registered and started here, because it is the data handler that
        // queues incoming objects for execution.
        operThread = new DatabaseOperationThread(this);
        addDataHandler(operThread);
        operThread.start();
        replyHolders = new HashMap();
        nextRequestID = 0;
    }

    private void initContext() {
        /*
          Creating a context required by binary reader/writer
          to read/write objects from/to the binary stream.
        */
        try {
            context = XMLContextBuilder.build ( "database_context.xml", false );
        } catch(Exception e) {
            logger.fatal("DB connection context creation failed!");
            e.printStackTrace();
        }
    }



    public Database getDB() { return db; }


    /**
     * Creates and registers a replyHolder for a new request.
     */
    public ReplyHolder createReplyHolder() {
        ReplyHolder replyHolder;
        synchronized (replyHolders) {
            // Post-increment: the first holder on a connection gets ID 0, the next 1, and so on.
            replyHolder = new ReplyHolder(nextRequestID++);
            replyHolders.put(new Integer(replyHolder.getRequestID()), replyHolder);
        }
        return replyHolder;
    }

    public void                         close() {
        logger.info("DatabaseConnection closed");
        operThread.close();
        super.close(); }


    public void     deliverReply(DatabaseReply reply) {
        logger.debug("deliverReply: " + reply.getRequestID());
        /*
          Finds the replyHolder for this request
          and gives the reply to it.
        */
        int requestID = reply.getRequestID();
        Object data = reply.getReply();
        ReplyHolder replyHolder = null;
        synchronized(replyHolders) {
            // Removing the holder rather than reading it means each holder receives at most one
            // result; a late or duplicate reply for the same ID finds nothing and is only logged.
            replyHolder = (ReplyHolder)replyHolders.remove(new Integer(requestID));
        }
        if (replyHolder != null) {
            replyHolder.setReply(data);
        }
        else {
            logger.debug("No replyHolder for request " + requestID);
        }
    }

    public void requestFailed(DatabaseOperationFailed reply) {
        /*
          This method retrieves the replyHolder for this request
          and notifies it about the failure.
        */
        int requestID = reply.getRequestID();
        Object data = reply.getReply();
        ReplyHolder replyHolder = null;
        synchronized(replyHolders) {
            replyHolder = (ReplyHolder)replyHolders.remove(new Integer(requestID));
        }
        if (replyHolder != null) {
            // Only the failure message is passed on, so the waiting holder gets an error instead
            // of a reply.
            replyHolder.setError(reply.getMessage());
        }
        else {
            logger.debug("No replyHolder for request " + requestID);
        }
    }




    public ConnectionReader         createReader() {
        try {
            // A missing context is only reported here; the reader is still built with it.
            if (context==null) {
                new Exception("CONTEXT=null").printStackTrace();
            }
            // If construction throws, the exception is logged at debug level and null is returned.
            return new DatabaseConnectionReader(this, context, encoding); }
        catch(Exception e) { logger.debug("Exception when creating reader",e); return null; }
    }

    public ConnectionWriter         createWriter() {

        try {
            if (context==null) {
                new Exception("CONTEXT=null").printStackTrace();
            }
            return new DatabaseConnectionWriter(this, context, encoding);
        }
        catch(Exception e) {
            logger.debug("Exception when creating r",e);
            return null;
        }

    }

    public String   toString() {
        return "Connection: " + connectionID;
    }
}
