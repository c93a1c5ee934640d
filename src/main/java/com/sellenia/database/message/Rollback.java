/*
 * Command that rolls the database back to a given version and replies with Integer 1 once that
 * call returns.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.net.session.ChannelSession;

public class Rollback extends DatabaseCommand {
    protected int toVersion;

    public Rollback() {
    }

    public Rollback(int requestID, int toVersion) {
        super(requestID);
        this.toVersion = toVersion;
    }

    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        // If rollBack throws a DatabaseException, execute turns it into a failure reply, so a
        // reply of 1 means the call completed.
        db.rollBack(toVersion);
        return new DatabaseReply(requestID, new Integer(1));
    }
}
