package com.sellenia.monitor;

import org.apache.log4j.Logger;

/**
 * Collects values, such as durations, and reports their average at debug
 * level at most once per interval.
 */
public class AverageWatch {

    private static Logger logger = Logger.getLogger(AverageWatch.class);

    private String name;
    private int interval;
    private long sum;
    private int count;
    private long lastReport = System.currentTimeMillis();

    /**
     * @param name name of the values in the reports
     * @param minimum lower end of the average's display scale (not used in reports)
     * @param maximum upper end of the average's display scale (not used in reports)
     * @param step growth step of the average's display scale (not used in reports)
     * @param interval minimum time between reports in milliseconds
     */
    public AverageWatch(String name, int minimum, int maximum, int step, int interval) {
        this.name = name;
        this.interval = interval;
    }

    /**
     * Adds a value to the average.
     */
    public synchronized void addOperation(int value) {
        sum += value;
        count++;
        long now = System.currentTimeMillis();
        if (now - lastReport >= interval) {
            if (logger.isDebugEnabled()) {
                logger.debug(name + ": " + (sum / count) + " (" + count + " values)");
            }
            sum = 0;
            count = 0;
            lastReport = now;
        }
    }
}
