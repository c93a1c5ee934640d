/*
 * Runs each timed operation once, after its delay, on a single daemon timer thread, keeping the
 * operation's scheduled flag set while it waits.
 */
package com.sellenia.activity;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.log4j.Logger;

/**
 * Performs the timed operations on one timer thread.
 */
public class DefaultScheduler implements Scheduler, Disposable
{
    private static Logger logger = Logger.getLogger(DefaultScheduler.class);

    private Timer timer = new Timer("Scheduler", true);

    public void scheduleOperationAfter(final TimedOperation operation, int delay)
    {
        // The flag is cleared just before perform runs, so isScheduled is false during perform and
        // the operation can be scheduled again from there.
        operation.setScheduled(true);
        timer.schedule(new TimerTask() {
            public void run() {
                operation.setScheduled(false);
                try {
                    operation.perform();
                }
                catch (Throwable e) {
                    logger.error("Timed operation failed", e);
                }
            }
        }, delay);
    }

    public void dispose()
    {
        // Cancelling drops every operation not yet performed.
        timer.cancel();
    }
}
