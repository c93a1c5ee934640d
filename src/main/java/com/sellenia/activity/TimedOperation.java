package com.sellenia.activity;

/**
 * An operation that a {@link Scheduler} performs after a delay.
 */
public abstract class TimedOperation {

    private volatile boolean scheduled = false;

    /**
     * Performs the operation. Called by the scheduler.
     */
    public abstract void perform();

    /**
     * Returns true from the moment the operation is scheduled until the
     * scheduler starts to perform it.
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Marks the operation scheduled or not. Called by the scheduler only.
     */
    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }
}
