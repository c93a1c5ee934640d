/*
 * Holds one collection element while it is being read. item starts as the MISSING sentinel until
 * the item attribute fills it. When run as a deferred Action, the entry adds item to its
 * collection and then drops the collection reference, so a second perform adds nothing.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.Action;
import com.sellenia.io.IOFlags;

import java.util.Collection;

public class CollectionEntry implements Action {
    /**
     * An identity sentinel distinct from null, so a null item still counts as read.
     */
    static final Object MISSING = new Object();
    Object item = MISSING;
    Collection collection;

    CollectionEntry(Collection collection) {
        this.collection = collection;
        this.item = MISSING;
    }

    public void perform() {
        // A still-unresolved entry only prints a trace; in recovery mode it drops its collection
        // instead, so the element is discarded.
        if ( !isOK() )  {
            if (!IOFlags.recoveryMode )
                new Exception("CollectionEntry not ready!").printStackTrace(System.err);
            else
                collection = null;
        }
        else if (collection != null) {
            collection.add(item);
            collection = null;
        }
    }

    public boolean isOK() {
        return item != MISSING;
    }
}
