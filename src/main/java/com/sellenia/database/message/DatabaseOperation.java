/*
 * Action that a received reply carries out on a DatabaseConnection.
 */
package com.sellenia.database.message;

import com.sellenia.database.remote.DatabaseConnection;

public interface DatabaseOperation {
    public void perform(DatabaseConnection connection);
}
