package com.sellenia.util.load;

/**
 * Measures the fraction of wall-clock time spent working. The state is
 * switched with setWorking; getLoad returns the fraction since the previous
 * call of getLoad (or since construction). Initially not working.
 */
public class WorkingTime {

    private boolean working = false;

    private long periodStart;

    private long stateStart;

    private long workedTime = 0;

    public WorkingTime() {
        periodStart = System.currentTimeMillis();
        stateStart = periodStart;
    }

    public synchronized void setWorking(boolean working) {
        long now = System.currentTimeMillis();
        if (this.working) {
            workedTime += now - stateStart;
        }
        this.working = working;
        stateStart = now;
    }

    /**
     * Returns the load 0..1 of the period since the previous call and
     * starts a new period.
     */
    public synchronized double getLoad() {
        long now = System.currentTimeMillis();
        long worked = workedTime;
        if (working) {
            worked += now - stateStart;
        }
        long period = now - periodStart;
        periodStart = now;
        stateStart = now;
        workedTime = 0;
        if (period <= 0) {
            return working ? 1.0 : 0.0;
        }
        return (double) worked / period;
    }
}
