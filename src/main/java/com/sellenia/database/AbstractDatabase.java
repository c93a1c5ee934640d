/*
 * Base for Database implementations that keeps DatabaseListener registrations and notifies them.
 * Subclasses call fireDatabaseUpdated after a change, and each registered listener receives this
 * database.
 */
package com.sellenia.database;

import com.sellenia.util.collections.ConcurrentlyModifiableCollection;

import org.apache.commons.collections.Closure;
import org.apache.log4j.Logger;

public abstract class AbstractDatabase implements Database {
    
    protected static Logger logger = Logger.getLogger("com.sellenia.db");

    private ConcurrentlyModifiableCollection listeners = new ConcurrentlyModifiableCollection();
    
    public void addDatabaseListener(DatabaseListener listener) {
        listeners.add(listener);
    }

    public void removeDatabaseListener(DatabaseListener listener) {
        listeners.remove(listener);
    }

    public void fireDatabaseUpdated() {
        // Returns early when nobody listens, so no closure is created.
        if (listeners.isEmpty())
            return;

        listeners.forEachElement(new Closure() {
            public void execute(Object listener) {
                ((DatabaseListener) listener).databaseUpdated(AbstractDatabase.this);
            }
        });
    }

}
