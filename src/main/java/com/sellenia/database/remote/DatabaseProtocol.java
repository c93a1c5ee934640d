/*
 * Registers the database protocol ("db", version 1, database_context.xml) with the gate keeper and
 * sets up each session according to the caller's contract. service must run before initialize,
 * because it looks up the gate keeper, the database and the contract manager that initialize and
 * initSession use. A session whose contract grants read-write gets the database itself, one with
 * only read gets a read-only proxy, and any other session is refused with an exception.
 */
package com.sellenia.database.remote;

import com.sellenia.database.Database;
import com.sellenia.database.message.DatabaseCommand;
import com.sellenia.database.proxy.ReadOnlyDatabaseProxy;
import com.sellenia.factory.ObjectFactoryService;
import com.sellenia.io.nio.EncodingService;
import com.sellenia.net.protocol.DefaultProtocol;
import com.sellenia.net.protocol.GateKeeper;
import com.sellenia.net.session.ChannelSession;
import com.sellenia.security.Contract;
import com.sellenia.security.ContractManager;

import java.util.Properties;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

public class DatabaseProtocol extends DefaultProtocol implements Serviceable, Initializable {
    
    private GateKeeper gateKeeper;
    private Database db;
    private ContractManager contractManager;
    
    public DatabaseProtocol() {
        super("db", 1, "database_context.xml", null);
    }
    
    public void service(ServiceManager manager) throws ServiceException {
        this.gateKeeper = (GateKeeper) manager.lookup(GateKeeper.ROLE);
        // The encoding and object factory services are handed to the base protocol.
        setServices( (EncodingService) manager.lookup(EncodingService.ROLE), 
                     (ObjectFactoryService) manager.lookup(ObjectFactoryService.ROLE));
        this.db = (Database) manager.lookup(Database.ROLE);
        this.contractManager= (ContractManager)manager.lookup(ContractManager.ROLE);
    
    }   
    
    public void initialize() throws Exception {         
        gateKeeper.registerProtocol(this);
    }
    
    
    /*Performs needed initialisations of the protocol-session*/
    protected void initSession(ChannelSession session,Properties params) {
        logger.info("Initializing Database Protocol Session");
        // The session's output queue is not limited.
        session.setOutputQueueLimited(false);
        /*Bind a proxy for external calls to the database service*/
        Contract contract=contractManager.getContract(params);
        // Read-write is tested first, so a contract holding both privileges receives the full
        // database rather than the proxy.
        if (contract.hasPrivilege("db", "rw")) {
          session.bind(DatabaseCommand.DB_KEY, db);
        }
        else if (contract.hasPrivilege("db", "r")) {
          session.bind(DatabaseCommand.DB_KEY, new ReadOnlyDatabaseProxy(db));
        }
        else { throw new RuntimeException("No read-privilege for database"); }
    }
}
