package com.sellenia.synchronize;

/**
 * Keeps count of nested synchronized blocks and notifies the waiting
 * {@link Synchronized} objects when the outermost block ends, so that they
 * can deliver their buffered changes together.
 */
public interface Synchronizer {

    /** Role name for services implementing this interface */
    String ROLE = Synchronizer.class.getName();

    /**
     * Begins a (possibly nested) synchronized block.
     */
    void beginSynchronizedBlock();

    /**
     * Ends a synchronized block. Ending the outermost block notifies every
     * waiting target once and forgets it.
     */
    void endSynchronizedBlock();

    /**
     * Asks to notify the target when the outermost block ends.
     *
     * @return true if a block is open and the target will be notified, false
     *         if no block is open (the target is not remembered)
     */
    boolean notifyWhenOutermostBlockEnds(Synchronized target);
}
