package com.sellenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AbstractExecuterTest
{
    @Test
    public void equalHashCodesRunInArrivalOrderNeverAtOnce() throws Exception
    {
        // Counts the running tasks per hash code; any count above zero on entry means two tasks
        // with equal hashes overlapped.
        final int[] running = new int[5];
        final List[] done = new List[5];
        for (int i = 0; i < done.length; i++)
            done[i] = new ArrayList();
        final List overlaps = new ArrayList();
        AbstractExecuter executer = new AbstractExecuter("executer-test", true, true, 3) {};
        // 100 tasks with hash i % 5 give 20 per hash. Hash 2, for example, gets 2, 7, ..., 97.
        for (int i = 0; i < 100; i++) {
            final int hash = i % 5;
            final Integer number = new Integer(i);
            executer.execute(new AbstractExecuter.Executable(executer) {
                public int hashCode() {
                    return hash;
                }

                public void perform() {
                    synchronized (running) {
                        if (running[hash]++ > 0)
                            overlaps.add(number);
                    }
                    // Yielding widens the window in which an overlap could show up.
                    Thread.yield();
                    synchronized (running) {
                        running[hash]--;
                        done[hash].add(number);
                        running.notifyAll();
                    }
                }
            });
        }
        // Nothing may run before start(); the sleep gives a wrongly started thread time to show
        // it.
        Thread.sleep(100);
        assertTrue("ran before start()", done[0].isEmpty());
        executer.start();
        synchronized (running) {
            // Waits up to 50 × 100 ms per hash for its 20 tasks; perform() wakes this thread
            // through notifyAll().
            for (int i = 0; i < done.length; i++)
                for (int t = 0; done[i].size() < 20 && t < 50; t++)
                    running.wait(100);
        }
        executer.stop();
        assertTrue(overlaps.isEmpty());
        // The j-th task done for hash i must be number j*5+i. For hash 3 that is 3, 8, 13, ...
        for (int i = 0; i < done.length; i++)
            for (int j = 0; j < 20; j++)
                assertEquals(new Integer(j * 5 + i), done[i].get(j));
    }
}
