/*
 * Builds a disk-backed database from Avalon configuration and installs it as the target of the
 * inherited proxy. configure must run first, because it stores the path and cache flag that
 * initialize reads when opening a FastLocalDatabase, optionally wrapped in a DatabaseCache.
 */
package com.sellenia.database.local;

import com.sellenia.database.Database;
import com.sellenia.database.proxy.DatabaseCache;
import com.sellenia.database.proxy.DatabaseProxy;

import java.io.File;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class DefaultLocalDatabase extends DatabaseProxy implements Configurable, Initializable {
    private String databasePath;
    private boolean useCache = true;
    
    public DefaultLocalDatabase() {
        // No target yet; initialize supplies it through setDB.
        super(null);
    }

    public void configure(Configuration configuration)
            throws ConfigurationException {
        Configuration dbConfig = configuration.getChild("database");
        // A missing path element falls back to the working directory plus "db".
        databasePath = dbConfig.getChild("path").getValue(getDefaultDatabasePath());
        useCache = dbConfig.getChild("useCache").getValueAsBoolean(useCache);
    }

    private String getDefaultDatabasePath() {
        String userDir = System.getProperty("user.dir");
        return userDir + File.separator + "db";
    }

    public void initialize() {
        try {
            // false keeps existing data; the database resets itself only when its position or
            // history file is missing.
            Database db = new FastLocalDatabase(new File(databasePath),false);
            if (useCache)
                db = new DatabaseCache(db,true);
            
            super.setDB(db);
        } catch (Exception e) {
            // Any failure while opening or wrapping becomes an unchecked exception naming the
            // path.
            throw new IllegalStateException("Local database could not be initialized: " + databasePath, e);
        }
    }
}
