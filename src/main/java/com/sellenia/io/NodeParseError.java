/*
 * NodeReaderException thrown by NodeInitializer.initialize when node data fails to parse.
 */
package com.sellenia.io;

public class NodeParseError extends NodeReaderException {
    public NodeParseError (String msg) {
        super(msg);
    }
}
