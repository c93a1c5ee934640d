package com.sellenia.monitor;

import org.apache.log4j.Logger;

/**
 * Counts operations and reports their rate per second at debug level at most
 * once per interval.
 */
public class OperationsPerSecondWatch {

    private static Logger logger = Logger.getLogger(OperationsPerSecondWatch.class);

    private String name;
    private int interval;
    private long count;
    private long lastReport = System.currentTimeMillis();
    private boolean dead = false;

    /**
     * @param name name of the operations in the reports
     * @param minimum lower end of the rate's display scale (not used in reports)
     * @param maximum upper end of the rate's display scale (not used in reports)
     * @param step growth step of the rate's display scale (not used in reports)
     * @param interval minimum time between reports in milliseconds
     */
    public OperationsPerSecondWatch(String name, int minimum, int maximum, int step, int interval) {
        this.name = name;
        this.interval = interval;
    }

    /**
     * Counts one operation.
     */
    public void addOperation() {
        addOperation(1);
    }

    /**
     * Counts the given number of operations.
     */
    public synchronized void addOperation(int operations) {
        if (dead) {
            return;
        }
        count += operations;
        long now = System.currentTimeMillis();
        long elapsed = now - lastReport;
        if (elapsed >= interval) {
            if (logger.isDebugEnabled()) {
                logger.debug(name + ": " + (count * 1000 / elapsed) + "/sec");
            }
            count = 0;
            lastReport = now;
        }
    }

    /**
     * Ends the watching: no more reports are made.
     */
    public synchronized void die() {
        dead = true;
    }
}
