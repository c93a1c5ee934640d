/*
 * Runs KnowledgeBaseTransactions queued through getQueue's Queue against kbDoc's knowledge base on
 * a background thread. start launches the loop in doWork. stop clears active and has the queue
 * interrupt the thread once it is empty, and the loop drains the remaining transactions first.
 * Each transaction is performed and counted, then reported to kbDoc through transactionEnded, and
 * then has its post actions run.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.monitor.OperationsPerSecondWatch;
import com.sellenia.monitor.Spy;

import org.apache.log4j.Logger;

/**
 * Internal class to schedule transactions. 
 * 
 */
public class TransactionWorker {
	
	protected KnowledgeBaseDocumentImp kbDoc;
    protected KnowledgeBaseQueue transactionQueue;
	protected boolean active = true;

	private static OperationsPerSecondWatch watchDog = new OperationsPerSecondWatch("Transactions/sec", 0,1000,1000,2000);
	private Thread thread;
	
	private Queue queue;
	
	private static final Logger logger =Logger.getLogger( "com.sellenia.kb.transaction" );
	
	public TransactionWorker(KnowledgeBaseDocumentImp kbDoc) {
		this.kbDoc = kbDoc;
		transactionQueue = new KnowledgeBaseQueue();
		
		queue = new Queue() {
			public void add(Object o){
				transactionQueue.add(o);
				// A transaction added after stop would otherwise sit in the queue, so a drain
				// thread is started if none is running.
				ensurePostMortemExecution();
			}
		};
	}
	
	private synchronized void ensurePostMortemExecution(){
		// doWork never clears thread, so the isAlive check lets a new drain thread start once the
		// main thread has ended.
		if (active || (thread != null && thread.isAlive())) return;

		thread = new Thread(){
			public void run(){
				boolean keepGoing = true;
				while (keepGoing){
					try {
						// Waits with a 500 timeout, and a timeout ends this drain thread.
						performTransaction((KnowledgeBaseTransaction)transactionQueue.next(500));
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

	
	/**
	 * Start the worker. 
	 * 
	 */
	public synchronized void start() {
        if (thread != null) return;
		
		if (logger.isDebugEnabled()) logger.debug("KnowledgeBaseWorker.start()");
		
		thread = new Thread(new Runnable() {
			public void run() {
				doWork();
			}
		},"TransactionWorker");
		thread.start();
	}
	
	
	/**
	 * Stop the worker. 
	 * 
	 */
	public synchronized void stop() {
		if (active) {
			active = false;
			
			transactionQueue.runWhenEmpty(new Runnable() {
				public void run() {
					thread.interrupt();
				}
			});
		}
	}
	
	private void doWork() {
		while (active || !transactionQueue.isEmpty()) {
		    try {
			performTransaction((KnowledgeBaseTransaction)transactionQueue.next());
		    } catch (InterruptedException e) {
			
		    } catch (TimeoutException e) {
			
		    }
		}
	}
	
	private void performTransaction(KnowledgeBaseTransaction transaction) {
		if (logger.isDebugEnabled()) logger.debug("KB Worker: performing transaction");
		// An exception from perform skips counting, transactionEnded and executePostActions for
		// this transaction; it is printed and the loop goes on.
		try {
			int spyID = Spy.enter("TransactionWorker.perform", transaction.getClass().getName());
			((KnowledgeBaseTransactionImp)transaction).perform(kbDoc.getKnowledgeBase());
			Spy.exit(spyID);
			
			watchDog.addOperation();
			
			// kbDoc learns that the transaction ended before its post actions run.
			kbDoc.transactionEnded(transaction);
			((KnowledgeBaseTransactionImp)transaction).executePostActions();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (logger.isDebugEnabled()) logger.debug("KB Worker: transaction performed");
	}

	public Queue getQueue() {
		return queue;
	}

} // End of class
