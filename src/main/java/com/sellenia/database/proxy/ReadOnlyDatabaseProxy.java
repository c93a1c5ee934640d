package com.sellenia.database.proxy;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.document.NodeID;
import com.sellenia.monitor.ProgressMonitor;

import java.util.List;

/**
 * Remove all the data manipulation operations from the Database API, 
 * so that the harmful operations are not allowed!
 */

public class ReadOnlyDatabaseProxy extends DatabaseProxy {

    private static final String UNAUTHORIZED = "Unauthorized database command. Database is read-only";
    
    /**
     * Reads, locking, getDatabaseServerConnection and event forwarding are inherited unchanged
     * from DatabaseProxy.
     */
    public ReadOnlyDatabaseProxy(Database database) {
        super(database);
    }

    @Override
	public NodeID createNodeID() throws DatabaseException {
        // Creating IDs is refused as well, since it changes database state.
        throw new DatabaseException( UNAUTHORIZED );
    }

    @Override
	public List createNodeIDs(int count) throws DatabaseException {
        throw new DatabaseException( UNAUTHORIZED );
    }

    @Override
	public int commitNodes(List nodeDataList, ProgressMonitor monitor)
        throws DatabaseException {
        throw new DatabaseException( UNAUTHORIZED );
    }

    @Override
	public void rollBack(int version) throws DatabaseException {
        throw new DatabaseException( UNAUTHORIZED );
    }

    @Override
	public int resetDatabase() throws DatabaseException {
        throw new DatabaseException( UNAUTHORIZED );
    }

    /* Shutdown does a SecurityException, because Database has no exception for shutdown. */
    @Override
	public void shutdown() {
        // The method declares no checked exception, so an unchecked exception is needed here.
        throw new SecurityException( UNAUTHORIZED );
    }
}
