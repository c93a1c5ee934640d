/*
 * Base for commands run against a Database on the receiving side. execute finds the Database
 * stored in the session under DB_KEY and calls the subclass's perform. It turns a
 * DatabaseException into a DatabaseOperationFailed that carries the same requestID and the
 * exception message.
 */
package com.sellenia.database.message;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.net.protocol.ProtocolCommand;
import com.sellenia.net.session.ChannelSession;

import org.apache.log4j.Logger;

public abstract class DatabaseCommand extends DatabaseMessage
implements ProtocolCommand {   
    
    /**
     * Only its identity matters; it serves as the session lookup key for the Database.
     */
    public final static Object DB_KEY = new Object(); 
    
    protected static Logger logger = Logger.getLogger("com.sellenia.db");
    
    public DatabaseCommand() {
        super();
    }
    
    public DatabaseCommand(int requestID) {
        super(requestID);
    }

    public Object[] execute(ChannelSession session) {
        Database db = (Database)session.lookup(DB_KEY);
        DatabaseReply reply = null;
        try {
            reply = perform(db, session);
        } catch (DatabaseException e) {
            reply = new DatabaseOperationFailed(requestID, e.getMessage());
        }
        // Always a one-element array, whose element is null when perform returns null.
        return new Object[]{ reply };
    }
    
    protected abstract DatabaseReply perform(Database db, ChannelSession session) throws DatabaseException;

}
