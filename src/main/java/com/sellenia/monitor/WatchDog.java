package com.sellenia.monitor;

import org.apache.log4j.Logger;

/**
 * Watches a value, such as a count or a size, and reports it at debug level
 * at most once per interval.
 */
public class WatchDog {

    private static Logger logger = Logger.getLogger(WatchDog.class);

    private String name;
    private int interval;
    private int value;
    private long lastReport = System.currentTimeMillis();

    /**
     * @param name name of the value in the reports
     * @param minimum lower end of the value's display scale (not used in reports)
     * @param maximum upper end of the value's display scale (not used in reports)
     * @param step growth step of the value's display scale (not used in reports)
     * @param interval minimum time between reports in milliseconds
     */
    public WatchDog(String name, int minimum, int maximum, int step, int interval) {
        this.name = name;
        this.interval = interval;
    }

    /**
     * @param name name of the value in the reports
     * @param minimum lower end of the value's display scale (not used in reports)
     * @param maximum upper end of the value's display scale (not used in reports)
     * @param step growth step of the value's display scale (not used in reports)
     * @param interval minimum time between reports in milliseconds
     * @param historyStart start of the value's display history (not used in reports)
     * @param historyLength length of the value's display history in milliseconds
     *        (not used in reports)
     */
    public WatchDog(String name, int minimum, int maximum, int step, int interval,
        int historyStart, int historyLength) {
        this(name, minimum, maximum, step, interval);
    }

    /**
     * Adds the delta to the value.
     */
    public synchronized void updateValue(int delta) {
        value += delta;
        report();
    }

    /**
     * Sets the value.
     */
    public synchronized void setValue(int value) {
        this.value = value;
        report();
    }

    public synchronized int getCurrentValue() {
        return value;
    }

    private void report() {
        if (logger.isDebugEnabled()) {
            long now = System.currentTimeMillis();
            if (now - lastReport >= interval) {
                lastReport = now;
                logger.debug(name + ": " + value);
            }
        }
    }
}
