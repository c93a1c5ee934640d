package com.sellenia.io;

 /**
 * Initializes nodes after the full context state has been restored.
 * <code>initialize()</code> throws <code>NodeParseError</code>
 * if it fails to parse the node data.
 */
public interface NodeInitializer {
    /**
     * InitializeNodeAction ignores the returned Action.
     */
    public Action initialize(Object node) throws NodeParseError;
}
