package com.sellenia.database;

/**
 *
 * Provides an DatabaseView synchronized with the server
 * 
 */
public interface UpToDateDatabaseViewProvider {

    /** Component role */
    public static final String ROLE = com.sellenia.database.UpToDateDatabaseViewProvider.class.getName();

    /**
     * Returns DatabaseView object which is synchronized with the server
     */
    public DatabaseView getDatabaseView();
    
}
