/*
 * Static helpers over a DatabaseView: node ID lookup with null mapped to 0, and a version check
 * that moves the view forward.
 */
package com.sellenia.database.util;

import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseView;

public class DBUtil {

    public static int getID(Object node, DatabaseView dbView) {
        if (node == null)
            return 0;
        else
            return dbView.getNodeID(node).getID();
    }

    /**
     * Target 5, view at 3: update, then true only if now exactly 5; target 2 with view at 3, or a
     * failed update, gives false.
     */
    public static boolean checkVersion(int targetVersion, DatabaseView dbView) {
        if (targetVersion > dbView.getVersion()) {
            try {
                dbView.update(true, null);
            } catch (DatabaseException e) {
                return false;
            }
            if (targetVersion != dbView.getVersion())
                return false;
        } else if(targetVersion < dbView.getVersion()) {
            return false;
        }
        return true;
    }
    
}
