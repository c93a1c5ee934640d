package com.sellenia.undo;

/**
 * An operation that can be undone.
 */
public interface Undoable {

    /**
     * Undoes the operation.
     *
     * @return the operation that undoes this undo, or null if there was
     *         nothing to undo
     */
    Undoable undo();
}
