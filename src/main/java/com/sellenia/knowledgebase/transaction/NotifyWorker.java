/*
 * Runs NotifyOperations handed to getQueue's Queue on a background thread. start launches a thread
 * whose loop takes operations from a KnowledgeBaseQueue and performs them. stop clears active and
 * has the queue interrupt that thread once it is empty, and the loop still drains the remaining
 * items first. Items added after stop start a short-lived thread that keeps draining until a 500
 * wait times out.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.monitor.OperationsPerSecondWatch;
import com.sellenia.monitor.Spy;

/**
 * Internal class to manage asynchronous listener notifications. 
 */
public class NotifyWorker {

    private KnowledgeBaseQueue notifyQueue;
    private boolean active = true;
	private Thread thread;
	private Queue queue;
	
	private static OperationsPerSecondWatch watchDog = new OperationsPerSecondWatch("Notifications/sec", 0, 1000, 1000, 2000);
	
	public NotifyWorker(KnowledgeBaseDocumentImp kbDoc) {
		notifyQueue = new KnowledgeBaseQueue();
		
		queue = new Queue() {
			public void add(Object o){
				notifyQueue.add(o);
				// Without this, an item added after stop would stay in the queue unperformed, so a
				// drain thread is started if none is running.
				ensurePostMortemExecution();
			}
		};
	}
	
	private synchronized void ensurePostMortemExecution(){
		// While active, the main loop handles new items, and an existing thread is left to pick
		// the item up.
		if (active || thread != null) return;

		thread = new Thread(){
			public void run(){
				boolean keepGoing = true;
				while (keepGoing){
					try {
						perform((NotifyOperation)notifyQueue.next(500));
					} catch (InterruptedException e) {

					} catch (TimeoutException e) {
						keepGoing = false;
					}
				}
				synchronized(this){
					thread = null;
				}
			}
		};
		thread.start();
	}
	
	public synchronized void start() {
        if (thread != null) return;
		thread = new Thread(createRunnable(),"NotifyWorker");
		thread.start();
	}
	
	private Runnable createRunnable() {
		return new Runnable() {
			public void run() {
				doWork();
			}
		};
	}
	
	public synchronized void stop() {
		if (active) {
			active = false;
			
			notifyQueue.runWhenEmpty(new Runnable() {
				public void run() {
					thread.interrupt();
				}
			});
		}
	}
	
	private void doWork() {
		while (active || !notifyQueue.isEmpty()) {
		    try {
				perform((NotifyOperation)notifyQueue.next());
		    } catch (InterruptedException e) {
			
		    } catch (TimeoutException e) { }
		}
		
		synchronized (this) {
			thread = null;
		}
	}
	
	private void perform(NotifyOperation operation) {
		int spyID = Spy.enter("NotifyWorker.perform", operation.getClass().getName());
		try {
		    operation.perform();
		} catch (Exception e) { 
			e.printStackTrace();
		}
        // Counted even when the operation threw, since it comes after the catch.
        watchDog.addOperation();
		Spy.exit(spyID);
	}
	
	public Queue getQueue() {
		return queue;
	}

	
}
