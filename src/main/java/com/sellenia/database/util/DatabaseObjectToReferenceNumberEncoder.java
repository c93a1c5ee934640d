/*
 * Encodes objects to reference numbers, swapping a NodeIDVersion for the node's latest version
 * from a database view before the superclass encodes it; other objects go straight to the
 * superclass. The view is taken from the provider on the first NodeIDVersion and kept afterward.
 */
package com.sellenia.database.util;

import com.sellenia.database.DatabaseView;
import com.sellenia.database.UpToDateDatabaseViewProvider;
import com.sellenia.document.NodeIDVersion;
import com.sellenia.factory.ObjectToReferenceNumberEncoder;
import com.sellenia.memory.Index;

import org.apache.log4j.Logger;

public class DatabaseObjectToReferenceNumberEncoder extends ObjectToReferenceNumberEncoder {
    
    private DatabaseView dbView;
    private UpToDateDatabaseViewProvider dbViewProvider;
    private static Logger logger = Logger.getLogger("com.sellenia.refindex");

    public DatabaseObjectToReferenceNumberEncoder(UpToDateDatabaseViewProvider dbViewProvider) {
        super(true);
        this.dbViewProvider = dbViewProvider;
    }

    /**
     * Synchronized so the lazy view lookup and each encoding run one call at a time.
     */
    public synchronized Object encode(Object object, Index index) {
        if(!(object instanceof NodeIDVersion))
            return super.encode(object, index);
        
        if (dbView == null) {
            dbView = dbViewProvider.getDatabaseView();
        }
        
        // Encode the latest version of the node
        NodeIDVersion nodeVer = (NodeIDVersion)object;
        int latestVer = dbView.getNodeVersion(nodeVer.getNodeID());
        // Node 7 given at version 3 with latest 5 is encoded as a new NodeIDVersion(7, 5); if
        // latest is 3, the given object is reused.
        NodeIDVersion realVer = (latestVer == nodeVer.getVersion()) ? nodeVer : new NodeIDVersion(nodeVer.getNodeID(),latestVer);
        return super.encode(realVer, index);
    }
    
    protected void referenceNumberCreated(Object object, Integer refNum) {
        if (logger.isDebugEnabled()) logger.debug("New Reference Number: " + refNum + " -> " + object);
    }

}
