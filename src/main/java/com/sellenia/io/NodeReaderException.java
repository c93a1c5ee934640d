package com.sellenia.io;

/* Generic exception for NodeReader */
public class NodeReaderException extends Exception {

    /**
     * Only the message is kept. No cause is attached.
     */
    public NodeReaderException(String msg) {
        super(msg);
    }
}
