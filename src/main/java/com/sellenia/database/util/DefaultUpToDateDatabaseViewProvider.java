/*
 * Shares one DatabaseView kept at the database's latest version. The first getDatabaseView call
 * gets it from the DatabaseViewService, updates it and registers a listener, which updates it
 * again on every database change. service must run before the first getDatabaseView.
 */
package com.sellenia.database.util;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseListener;
import com.sellenia.database.DatabaseView;
import com.sellenia.database.DatabaseViewService;
import com.sellenia.database.UpToDateDatabaseViewProvider;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

public class DefaultUpToDateDatabaseViewProvider implements UpToDateDatabaseViewProvider, Serviceable {

    private DatabaseView dbView = null;
    private DatabaseViewService dbViewService;
    
    /**
     * Exceptions are swallowed, so a failed refresh leaves the view at its previous version.
     */
    private DatabaseListener dbListener = new DatabaseListener() {
        public void databaseUpdated(Database db) {
            try {
                dbView.update(true, null);
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * On a DatabaseException the field is reset and null returned, so the next call starts over.
     */
    public synchronized DatabaseView getDatabaseView() {
        if (dbView == null) {
            try {
                dbView = dbViewService.getDatabaseView();
                dbView.update(true, null);
                dbView.getDatabase().addDatabaseListener(dbListener);
            } catch (DatabaseException e) {
                dbView = null;
                e.printStackTrace();
            }
        }
        return dbView;
    }

    public void service(ServiceManager manager) throws ServiceException {
        // Fails with ServiceException when no DatabaseViewService is registered.
        dbViewService = (DatabaseViewService)manager.lookup(DatabaseViewService.ROLE);
    }
}
