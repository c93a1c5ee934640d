/*
 * Command that replies with the database's identifier as a Long. It carries only the requestID.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.net.session.ChannelSession;

public class GetDatabaseID extends DatabaseCommand {

    public GetDatabaseID() {
        super();
    }

    public GetDatabaseID(int requestID) {
        super(requestID);
    }

    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        // The long is boxed as a Long because the reply holds an Object.
        long result = db.getDatabaseID();
        return new DatabaseReply(requestID, new Long(result));
    }

}
