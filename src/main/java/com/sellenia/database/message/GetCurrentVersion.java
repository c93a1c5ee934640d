/*
 * Command that replies with a version number as an Integer, either for the whole database or for
 * one node.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.document.NodeID;
import com.sellenia.net.session.ChannelSession;

public class GetCurrentVersion extends DatabaseCommand {
    NodeID nodeID;

    public GetCurrentVersion() {
    }

    public GetCurrentVersion(int requestID, NodeID nodeID) {
        super(requestID);
        this.nodeID = nodeID;
    }

    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        // A null nodeID, which is also what the no-argument constructor leaves, asks for the
        // database's current version; otherwise the call asks for that node's version.
        int ver = nodeID == null ? db.getCurrentVersion() : db.getNodeVersion(nodeID);
        return new DatabaseReply(requestID, new Integer(ver));
    }
}
