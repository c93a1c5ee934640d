/*
 * Component contract, looked up by its ROLE name, for preparing a DatabaseView.
 */
package com.sellenia.database;

public interface DatabaseViewInitializer {

    public static final String ROLE = com.sellenia.database.DatabaseViewInitializer.class.getName();
    
    public void initialize(DatabaseView view);

}
