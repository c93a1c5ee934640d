package com.sellenia.activity;

/**
 * Runs tasks asynchronously on pooled threads. Tasks with equal hash codes
 * are run one at a time, in the order they were given.
 */
public interface ConcurrentWorker {

    /** Role name for services implementing this interface */
    String ROLE = ConcurrentWorker.class.getName();

    /**
     * Runs the task on a worker thread and returns at once.
     */
    void perform(Runnable task);

    /**
     * Runs the task on a worker thread and returns at once.
     *
     * @param priority priority hint for the task; implementations may ignore it
     */
    void perform(Runnable task, int priority);
}
