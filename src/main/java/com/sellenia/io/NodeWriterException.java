package com.sellenia.io;

/* Generic exception for NodeWriter */
public class NodeWriterException extends Exception {

    /**
     * Only the message is kept. No cause is attached.
     */
    public NodeWriterException(String msg) {
        super(msg);
    }
}
