package com.sellenia.database.message;

/**
 * Base class for messages exchanged between the implementation of {@link com.sellenia.database.Database} 
 * and {@link com.sellenia.database.remote.DatabaseConnection} 
 */
public abstract class DatabaseMessage {
    /** identifier for the request */ 
    protected int requestID;
    
    /**
     * Leaves requestID at 0; replies built from such a message carry 0 as well.
     */
    public DatabaseMessage() {
        super();
    }
    
    /**
     * Initializes a new message with given requestID.
     */
    public DatabaseMessage(int requestID) {
        this.requestID = requestID;
    }
    
    /** Returns the request ID that can be used to identify this request. */
    public int getRequestID() {
        return requestID;
    }
}
