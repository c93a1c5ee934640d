package com.sellenia.synchronize;

/**
 * Object that a {@link Synchronizer} notifies when its outermost
 * synchronized block ends.
 */
public interface Synchronized {

    /**
     * Called once when the outermost synchronized block ends.
     *
     * @param synchronizer the synchronizer whose block ended
     * @param blockLevel block level after the end of the block
     */
    void synchronizedBlockEnded(Synchronizer synchronizer, int blockLevel);
}
