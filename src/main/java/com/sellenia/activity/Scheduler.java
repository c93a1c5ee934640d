package com.sellenia.activity;

/**
 * Performs timed operations after a delay.
 */
public interface Scheduler {

    /** Role name for services implementing this interface */
    String ROLE = Scheduler.class.getName();

    /**
     * Calls <code>operation.perform()</code> once, on a scheduler thread, after
     * the given delay. The operation is marked scheduled from this call until
     * its perform() starts.
     *
     * @param delay delay in milliseconds
     */
    void scheduleOperationAfter(TimedOperation operation, int delay);
}
