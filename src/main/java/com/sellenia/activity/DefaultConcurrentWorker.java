/*
 * Runs submitted tasks on a cached thread pool while keeping tasks of equal hash code in sequence.
 * Each hash code maps to a queue whose head is the task now running. The first task for a key
 * creates the queue and starts a pooled runner that drains it, while later tasks for that key are
 * only appended. A key is present in the map exactly while a runner is working on it.
 */
package com.sellenia.activity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.log4j.Logger;

/**
 * Runs each task on a pooled thread; the pool grows as tasks block.
 * Tasks with equal hash codes run one at a time, in the order given.
 */
public class DefaultConcurrentWorker implements ConcurrentWorker, Disposable
{
    private static Logger logger = Logger.getLogger(DefaultConcurrentWorker.class);

    private ExecutorService threads = Executors.newCachedThreadPool();

    /** hash code -> tasks of that hash code, the first one running */
    private HashMap queues = new HashMap();

    public void perform(Runnable task)
    {
        // Grouping is by hash code alone, so distinct tasks that happen to share a hash code also
        // run one after another.
        final Integer key = new Integer(task.hashCode());
        synchronized (queues) {
            LinkedList queue = (LinkedList) queues.get(key);
            // A queue already exists, so its runner will reach this task and no new thread is
            // started.
            if (queue != null) {
                queue.add(task);
                return;
            }
            queue = new LinkedList();
            queue.add(task);
            queues.put(key, queue);
        }
        threads.execute(new Runnable() {
            public void run() {
                runQueue(key);
            }
        });
    }

    /**
     * The priority is ignored.
     */
    public void perform(Runnable task, int priority)
    {
        perform(task);
    }

    private void runQueue(Integer key)
    {
        while (true) {
            Runnable task;
            synchronized (queues) {
                // The head is read but not removed, so while it runs the queue stays non-empty and
                // perform keeps appending instead of starting a second runner.
                task = (Runnable) ((LinkedList) queues.get(key)).getFirst();
            }
            try {
                task.run();
            }
            catch (Throwable e) {
                logger.error("Task failed", e);
            }
            synchronized (queues) {
                LinkedList queue = (LinkedList) queues.get(key);
                // Removing the finished task, and dropping the key when the queue is empty, happen
                // under one lock, so a task added concurrently is either picked up here or starts
                // a new runner.
                queue.removeFirst();
                if (queue.isEmpty()) {
                    queues.remove(key);
                    return;
                }
            }
        }
    }

    public void dispose()
    {
        threads.shutdownNow();
    }
}
