/*
 * Defers running a NodeInitializer on one node until perform is called; any exception, such as
 * NodeParseError, is printed and not passed on.
 */
package com.sellenia.io;

public class InitializeNodeAction implements Action {

    private NodeInitializer initializer;
    private Object node;

    public InitializeNodeAction(NodeInitializer initializer, Object node) {
        this.initializer = initializer;
        this.node = node;
    }

    public void perform() {
        try {
            initializer.initialize(node);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
