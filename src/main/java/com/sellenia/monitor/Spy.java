package com.sellenia.monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Measures the time spent in code sections. When debug logging is enabled,
 * reports the count and average time of each section and the sections
 * entered but not left for longer than the report interval, at most once per
 * interval. Open sections are kept in a fixed ring of slots, so a section
 * that is never left is simply overwritten later.
 */
public final class Spy {

    private static Logger logger = Logger.getLogger(Spy.class);

    private static final int SLOTS = 1024;
    private static final int REPORT_INTERVAL = 10 * 1000;

    private static int[] ids = new int[SLOTS];
    private static String[] sections = new String[SLOTS];
    private static Object[] details = new Object[SLOTS];
    private static String[] threads = new String[SLOTS];
    private static long[] startTimes = new long[SLOTS];
    private static int nextId = 0;

    /** section -> long[] { count, total milliseconds } */
    private static HashMap totals = new HashMap();
    private static long lastReport = System.currentTimeMillis();

    private Spy() {
    }

    /**
     * Enters a section.
     *
     * @return id to give to {@link #exit(int)}, or -1 if nothing is measured
     */
    public static int enter(String section) {
        return enter(section, null);
    }

    /**
     * Enters a section on behalf of the detail object.
     *
     * @return id to give to {@link #exit(int)}, or -1 if nothing is measured
     */
    public static int enter(String section, Object detail) {
        if (!logger.isDebugEnabled()) {
            return -1;
        }
        long now = System.currentTimeMillis();
        String thread = Thread.currentThread().getName();
        synchronized (Spy.class) {
            int id = nextId;
            nextId = (nextId + 1) & 0x7fffffff;
            int slot = id % SLOTS;
            ids[slot] = id;
            sections[slot] = section;
            details[slot] = detail;
            threads[slot] = thread;
            startTimes[slot] = now;
            report(now);
            return id;
        }
    }

    /**
     * Leaves the section entered with the id.
     */
    public static void exit(int id) {
        if (id < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (Spy.class) {
            int slot = id % SLOTS;
            if (ids[slot] != id || sections[slot] == null) {
                return;
            }
            long[] total = (long[]) totals.get(sections[slot]);
            if (total == null) {
                total = new long[2];
                totals.put(sections[slot], total);
            }
            total[0]++;
            total[1] += now - startTimes[slot];
            sections[slot] = null;
            details[slot] = null;
            threads[slot] = null;
            report(now);
        }
    }

    private static void report(long now) {
        if (now - lastReport < REPORT_INTERVAL) {
            return;
        }
        lastReport = now;
        Iterator iter = totals.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            long[] total = (long[]) entry.getValue();
            logger.debug(entry.getKey() + ": " + total[0] + " times, average "
                + (total[1] / total[0]) + " ms");
        }
        totals.clear();
        for (int i = 0; i < SLOTS; i++) {
            if (sections[i] != null && now - startTimes[i] >= REPORT_INTERVAL) {
                logger.debug(threads[i] + " inside " + sections[i]
                    + (details[i] != null ? " (" + details[i] + ")" : "") + " for "
                    + (now - startTimes[i]) + " ms");
            }
        }
    }
}
