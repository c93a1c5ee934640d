/*
 * Command that commits a list of node data to the database. It answers with the version number
 * produced by the commit, wrapped in an Integer.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.net.session.ChannelSession;

import java.util.LinkedList;
import java.util.List;

public class CommitNodes extends DatabaseCommand {
    protected List nodeDataList;

    public CommitNodes() {
        // Starts with an empty list, so a command built this way commits zero entries and logs a
        // count of 0.
        this.nodeDataList = new LinkedList();
    }

    public CommitNodes(int requestID, List nodeDataList) {
        super(requestID);
        this.nodeDataList = nodeDataList;
    }

    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        logger.debug("COMMIT " + nodeDataList.size() + " nodes");
        // The second argument is passed as null.
        int newVersion = db.commitNodes(nodeDataList, null);
        return new DatabaseReply(requestID, new Integer(newVersion));
    }
}
