/*
 * Component contract, looked up by its ROLE name, for handing out DatabaseView instances and
 * resetting the view it provides.
 */
package com.sellenia.database;

/**
 *
 * Service that provides a singleton DatabaseView
 * 
 */
public interface DatabaseViewService {

    public static final String ROLE = com.sellenia.database.DatabaseViewService.class.getName();

    public DatabaseView getDatabaseView() throws DatabaseException;

    public DatabaseView createDatabaseView() throws DatabaseException;
    
    public void resetDatabaseView();

}
