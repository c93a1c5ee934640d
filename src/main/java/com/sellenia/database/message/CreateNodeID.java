/*
 * Command that asks the database for new node IDs, either a single one or a batch, and returns the
 * result in the reply.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.net.session.ChannelSession;

public class CreateNodeID extends DatabaseCommand {
    int count;

    public CreateNodeID() {
    }

    public CreateNodeID(int requestID, int count) {
        super(requestID);
        this.count = count;
    }

    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        Object reply = null;
        // A count of 0, which is also the value left by the no-argument constructor, selects the
        // single-ID call; any other value, negative included, goes to createNodeIDs.
        if (count == 0) {
            reply = db.createNodeID();
        } else { 
            reply = db.createNodeIDs(count);
        }  
        return new DatabaseReply(requestID, reply);
    }
}
