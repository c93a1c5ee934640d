/*
 * NodeVisitor that walks nodes of a DatabaseView and collects every DataID it meets, fetching each
 * one from the view as it goes. Only nodes whose Definition is unique are tracked, so each of them
 * is entered once.
 */
package com.sellenia.database.imp;

import com.sellenia.database.DatabaseView;
import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeVisitor;
import com.sellenia.util.collections.InstanceSet;

import java.util.LinkedList;
import java.util.List;

class DataVisitor implements NodeVisitor {

    DatabaseView view;

    InstanceSet visited = new InstanceSet();
    /**
     * Kept in visit order and may hold the same DataID more than once.
     */
    List dataIDs = new LinkedList();
	
    public DataVisitor(DatabaseView view) {
        this.view = view;
    }
	
    public boolean visitNode(Object node, Definition def) {
        // Tracking is by instance in an InstanceSet; a unique node seen again returns false, and
        // non-unique nodes always return true.
        if (def.isUnique()) {
            boolean inVisited = visited.contains(node);
            if (inVisited) {
                return false;
            } else {
                visited.add(node);
                return true;
            }
        }
        return true;
    }
	
    public void visitNodeID(NodeID nodeID) {
    }
	
    public void visitData(DataID dataID) {
        // The data is fetched from the view before it is recorded; the returned value is
        // discarded.
        view.getData(dataID);
        dataIDs.add(dataID);
    }
	
    public List getDataIDs() {
        return dataIDs;
    }

    public boolean loadAll() {
        return false;
    }

}
