/*
 * Command that loads the stored data of one node. It loads a given version, or it uses the call
 * that takes no version when the version is negative.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.NodeData;
import com.sellenia.document.NodeID;
import com.sellenia.net.session.ChannelSession;

public class LoadNodeData extends DatabaseCommand {
    protected NodeID nodeID;
    protected int version;

    public LoadNodeData() {
    }

    public LoadNodeData(int requestID, NodeID nodeID, int version) {
        super(requestID);
        this.nodeID = nodeID;
        this.version = version;
    }

    public LoadNodeData(int requestID, NodeID nodeID) {
        // Uses -1 so that perform picks the versionless load.
        this(requestID, nodeID, -1);
    }

    public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
        // The no-argument constructor leaves version at 0, which is not negative, so such a
        // command asks for version 0 explicitly.
        NodeData nodeData = version < 0 ? db.loadNodeData(nodeID) : db.loadNodeData(nodeID, version);
        return new DatabaseReply(requestID, nodeData);
    }
}
