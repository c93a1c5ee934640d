/*
 * Reply reporting that a command failed; it holds the error text and no reply value.
 */
package com.sellenia.database.message;

import com.sellenia.database.remote.DatabaseConnection;

public class DatabaseOperationFailed extends DatabaseReply {
    String msg;
    
    public DatabaseOperationFailed() {
    }

    public DatabaseOperationFailed(int requestID, String msg) {
        super(requestID, null);
        this.msg = msg;
    }
    
    public String getMessage() {
        return msg;
    }
    
    @Override
    public void perform(DatabaseConnection connection) {
        // Overrides normal delivery so the connection routes this to requestFailed instead of
        // deliverReply.
        connection.requestFailed(this);
    }

}
