package com.sellenia.activity;

import java.util.LinkedList;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * Component that performs queued {@link Executable}s on its own worker
 * threads. Executables with equal hash codes go to the same worker, so they
 * are performed in arrival order and never concurrently.
 */
public abstract class AbstractExecuter implements Serviceable, Startable {

    private static Logger logger = Logger.getLogger(AbstractExecuter.class);

    private String name;
    private boolean daemon;
    private boolean ordered;
    private LinkedList[] queues;
    private int nextQueue = 0;
    private volatile boolean active = false;

    /**
     * @param name name of the worker threads
     * @param daemon true if the worker threads are daemon threads
     * @param ordered true to give executables of equal hash code to the same
     *        worker, false to spread them over the workers in turn
     * @param threads number of worker threads
     */
    protected AbstractExecuter(String name, boolean daemon, boolean ordered, int threads) {
        this.name = name;
        this.daemon = daemon;
        this.ordered = ordered;
        queues = new LinkedList[threads];
        for (int i = 0; i < threads; i++) {
            queues[i] = new LinkedList();
        }
    }

    public void service(ServiceManager manager) throws ServiceException {
    }

    /**
     * Starts the worker threads.
     */
    public void start() throws Exception {
        active = true;
        for (int i = 0; i < queues.length; i++) {
            final LinkedList queue = queues[i];
            Thread thread = new Thread(name + "-" + i) {
                public void run() {
                    work(queue);
                }
            };
            thread.setDaemon(daemon);
            thread.start();
        }
    }

    /**
     * Stops the worker threads once their current executable is done.
     */
    public void stop() {
        active = false;
        for (int i = 0; i < queues.length; i++) {
            synchronized (queues[i]) {
                queues[i].notifyAll();
            }
        }
    }

    /**
     * Queues the executable and returns at once.
     */
    protected void execute(Executable executable) {
        LinkedList queue;
        if (ordered) {
            queue = queues[(executable.hashCode() & 0x7fffffff) % queues.length];
        }
        else {
            synchronized (this) {
                queue = queues[nextQueue];
                nextQueue = (nextQueue + 1) % queues.length;
            }
        }
        synchronized (queue) {
            queue.addLast(executable);
            queue.notifyAll();
        }
    }

    private void work(LinkedList queue) {
        while (true) {
            Executable executable;
            synchronized (queue) {
                while (active && queue.isEmpty()) {
                    try {
                        queue.wait();
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
                if (!active) {
                    return;
                }
                executable = (Executable) queue.removeFirst();
            }
            try {
                executable.perform();
            }
            catch (Throwable e) {
                logger.error(name + ": executable failed", e);
            }
        }
    }

    /**
     * A unit of work performed by an executer's worker thread.
     */
    public abstract static class Executable {

        protected AbstractExecuter executer;

        protected Executable(AbstractExecuter executer) {
            this.executer = executer;
        }

        /**
         * Does the work. Called on a worker thread of the executer.
         */
        public abstract void perform();
    }
}
