/*
 * Command that loads the data of several nodes at one version and replies with the resulting list.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.net.session.ChannelSession;

import java.util.LinkedList;
import java.util.List;

public class LoadNodeDataList extends DatabaseCommand {
  protected List ids;
  protected int version;

  public LoadNodeDataList() { 
      // Empty list by default, so a command built this way asks for no nodes.
      this.ids = new LinkedList();
  }

  public LoadNodeDataList(int requestID, List ids, int version) {
    super(requestID);
    this.ids = ids;
    this.version = version;
  }

  public DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException {
      // The version is passed on unchanged, negative values included, and the third argument is
      // null.
      List nodeDataList = db.loadNodeData(ids, version, null);
      return new DatabaseReply(requestID, nodeDataList);
  }
}
