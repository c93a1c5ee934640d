/*
 * Result of a command, pairing the requestID with one value, which perform hands to a
 * DatabaseConnection through deliverReply.
 */
package com.sellenia.database.message;

import com.sellenia.database.remote.DatabaseConnection;

public class DatabaseReply extends DatabaseMessage implements DatabaseOperation {
    Object reply;

    public DatabaseReply() {
        super();
    }

    public DatabaseReply(int requestID, Object reply) {
        super(requestID);
        this.reply = reply;
    }

    public DatabaseReply(int requestID) {
        super(requestID);
    }

    /**
     * Lets a reply built early be filled in later, as LISTEN does from its listener.
     */
    public void setReply(Object reply) {
        this.reply = reply;
    }

    public Object getReply() {
        return reply;
    }

    public void perform(DatabaseConnection connection) {
        connection.deliverReply(this);
    }

}
