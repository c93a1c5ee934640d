/*
 * Callback through which a Database reports that it was updated, passing itself.
 */
package com.sellenia.database;

public interface DatabaseListener {

    public void databaseUpdated(Database db);
    
}
