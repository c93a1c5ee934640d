/*
 * Single-method callback: perform takes no arguments and returns nothing.
 */
package com.sellenia.io;

// vim:sw=4:sts=4

public interface Action {
    public void perform();
}
