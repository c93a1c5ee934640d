/*
 * Supplies the collection CollectionAttribute installs when a node's collection is null, given the
 * owning node.
 */
package com.sellenia.io.attribute;

import java.util.Collection;

public interface CollectionFactory {
    Collection createCollection(Object owner);
}
