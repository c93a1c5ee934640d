package com.sellenia.document;

/**
 * Thrown when a document repository fails to get or set a document.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String msg) {
        super(msg);
    }
}
