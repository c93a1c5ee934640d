/*
 * Loads and stores Documents by URI, and each operation also has a form taking a ProgressMonitor.
 * close and getURI act on a document already in hand.
 */
package com.sellenia.document;

import com.sellenia.monitor.ProgressMonitor;

import java.net.URI;

// vim:sw=4:sts=4

public interface Repository {
    /**
     * Lookup key for this service, set to the fully qualified interface name.
     */
    public static final String ROLE = Repository.class.getName();

    public Document getDocument(URI uri) throws RepositoryException;
    public Document getDocument(URI uri, ProgressMonitor monitor) throws RepositoryException;

    public void setDocument(URI uri, Document doc) throws RepositoryException;
    public void setDocument(URI uri, Document doc, ProgressMonitor monitor) throws RepositoryException;

    public void close(Document doc);

    public URI getURI(Document doc);
}
