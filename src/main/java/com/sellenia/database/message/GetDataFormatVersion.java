/*
 * Command that replies with the database's data format version, wrapped in an Integer. It carries
 * nothing beyond the requestID.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.net.session.ChannelSession;

public class GetDataFormatVersion extends DatabaseCommand {

    public GetDataFormatVersion() {
        super();
    }

    public GetDataFormatVersion(int requestID) {
        super(requestID);
    }

    /**
     * Any DatabaseException from the call is turned into a failure reply by execute.
     */
    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        return new DatabaseReply(requestID, new Integer(db.getDataFormatVersion()));
    }

}
