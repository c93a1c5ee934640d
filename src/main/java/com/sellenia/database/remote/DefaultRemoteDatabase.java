/*
 * Provides a database whose calls go to a remote database server, set up through the Avalon
 * lifecycle of service, configure and initialize. Configuration picks the server address and port,
 * the cache flag, the mandate and the password. initialize then builds and starts a connection,
 * wraps it in a client, optionally puts a cache in front, and installs the result through setDB.
 * The setters for address and port only matter if called before configure, which uses the current
 * values as defaults and always replaces the password.
 */
package com.sellenia.database.remote;

import com.sellenia.database.Database;
import com.sellenia.database.proxy.DatabaseCache;
import com.sellenia.database.proxy.DatabaseProxy;
import com.sellenia.security.AuthenticationService;
import com.sellenia.security.Mandate;
import com.sellenia.security.MandateUtil;
import com.sellenia.security.SecurityUtil;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

public class DefaultRemoteDatabase extends DatabaseProxy implements Serviceable, Configurable, Initializable {
    private AuthenticationService authentication;
    private boolean useEngineAddress;
    private String databaseServerAddress = "127.0.0.1";
    private int databaseServerPort = 8548;
    private boolean useCache = false;
    protected Mandate mandate = new Mandate();
    private String password;

    // Use the Authentication Service if it's available
	public void service(ServiceManager manager) throws ServiceException {
        if (manager.hasService(AuthenticationService.ROLE)) {
            authentication = (AuthenticationService)manager.lookup(AuthenticationService.ROLE);
        }
    }

    public void setServerAddress(String addr) {
        databaseServerAddress = addr;
    }

    public void setServerPort(int port) {
        databaseServerPort = port;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration masterConf = configuration.getChild("master");
		// Defaults come from the current fields, so an address set by setServerAddress survives
		// when the master node gives none.
		String masterAddr = masterConf.getChild("address").getValue(databaseServerAddress);
		int masterPort = masterConf.getChild("port").getValueAsInteger(databaseServerPort);
	
		// The general master node configuration should be overridden by the database specific 
		// host name and port configuration
        Configuration dbConf = configuration.getChild("database");
        // Falls back to the master value: with a master port of 9000 and no database port, the
        // port becomes 9000; with neither, it stays 8548 or whatever was set.
        databaseServerAddress = dbConf.getChild("address").getValue(masterAddr);
        databaseServerPort = dbConf.getChild("port").getValueAsInteger(masterPort);
	
        useCache = dbConf.getChild("useCache").getValueAsBoolean(useCache);
        
        // These assignments replace the initial Mandate and any password given to setPassword.
        mandate = MandateUtil.getMandate(configuration);
        password = SecurityUtil.getPassword(configuration);

    }

    public void initialize() {
        logger.info("Using Database Server at " + databaseServerAddress + ":" + databaseServerPort);
        DatabaseConnection dbConn = null;
        dbConn = new DatabaseConnection(databaseServerAddress, databaseServerPort);
        dbConn.setPassword(password);
        dbConn.setMandate(mandate);
        // Password and mandate reach the connection before its initialize, and start is called
        // only after the DatabaseClient wraps it.
        dbConn.initialize();
        Database db = new DatabaseClient(dbConn);

        dbConn.start();
        
        if (useCache) {
            db = new DatabaseCache(db, false);
        }
        setDB(db);
    }
}
