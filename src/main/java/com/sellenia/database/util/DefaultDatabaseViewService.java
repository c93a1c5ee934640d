/*
 * Builds database views over the Database looked up from the service manager, each with a context
 * read from an XML file and the optional view initializer. One shared view is created lazily and
 * kept until resetDatabaseView, while createDatabaseView always builds a new one. The context file
 * name comes from the configuration, with database_view_context.xml as the default.
 */
package com.sellenia.database.util;

import com.sellenia.database.Database;
import com.sellenia.database.DatabaseException;
import com.sellenia.database.DatabaseView;
import com.sellenia.database.DatabaseViewInitializer;
import com.sellenia.database.DatabaseViewService;
import com.sellenia.database.imp.DatabaseIndexImp;
import com.sellenia.database.imp.DatabaseIndexImpDefinition;
import com.sellenia.database.imp.DatabaseViewImp;
import com.sellenia.io.Context;
import com.sellenia.io.text.TextContext;
import com.sellenia.io.xmlcontext.XMLContextBuilder;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Gives views over the configured Database. Their context holds the types of
 * the context file named by &lt;databaseView&gt;&lt;context&gt; (default
 * database_view_context.xml), then the database index.
 */
public class DefaultDatabaseViewService implements DatabaseViewService, Serviceable, Configurable {

    static final String CONTEXT = "database_view_context.xml";

    private Database db;
    private DatabaseViewInitializer initializer;
    private String contextFile = CONTEXT;
    private DatabaseView view;

    public void service(ServiceManager manager) throws ServiceException {
        // The Database is required, so lookup fails if it is missing; the initializer stays null
        // when no service has that role.
        db = (Database) manager.lookup(Database.ROLE);
        if (manager.hasService(DatabaseViewInitializer.ROLE))
            initializer = (DatabaseViewInitializer) manager.lookup(DatabaseViewInitializer.ROLE);
    }

    public void configure(Configuration configuration) {
        // The default applies when the databaseView or context element is absent.
        contextFile = configuration.getChild("databaseView").getChild("context").getValue(CONTEXT);
    }

    /**
     * Synchronized so concurrent first callers share one view instead of each building their own.
     */
    public synchronized DatabaseView getDatabaseView() throws DatabaseException {
        if (view == null)
            view = createDatabaseView();
        return view;
    }

    /**
     * Builds a new view and reads the context file again on every call; the result is not cached.
     */
    public DatabaseView createDatabaseView() throws DatabaseException {
        return new DatabaseViewImp(db, createContext(contextFile), initializer);
    }

    /**
     * The next getDatabaseView call builds a new view and rereads the context file.
     */
    public synchronized void resetDatabaseView() {
        view = null;
    }

    static Context createContext(String file) throws DatabaseException {
        try {
            TextContext context = XMLContextBuilder.build(file, false);
            // The index type is added after the types read from the file.
            context.addType(DatabaseIndexImp.class.getName(), new DatabaseIndexImpDefinition());
            return context;
        } catch (Exception e) {
            // Any failure to read or build the context is wrapped with the file name.
            throw new DatabaseException("Building the context of " + file + " failed", e);
        }
    }
}
