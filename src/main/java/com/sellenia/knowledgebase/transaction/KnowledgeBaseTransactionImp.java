/*
 * Holds a list of operations that requestCommit queues as one unit. Later, perform checks the
 * optional precondition, runs and removes each operation in order, reports the collected events to
 * listeners, and marks the transaction committed. Threads waiting in waitUntilReady wake on that
 * commit through this object's monitor. Operations record results with setData, events with
 * addEvent and inverse steps with addUndoOperation; undo replays the inverse steps as a new
 * transaction on the same queue.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.KnowledgeBasePredicate;
import com.sellenia.monitor.Spy;
import com.sellenia.undo.Undoable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.Closure;
import org.apache.log4j.Logger;

public class KnowledgeBaseTransactionImp implements KnowledgeBaseTransaction {
  
  protected Queue transactionQueue;
  protected LinkedList operations = new LinkedList();
  protected boolean scheduled = false;
  protected boolean committed = false;
  protected boolean undoed = false;
  protected Object data;
  protected LinkedList events;
  protected LinkedList eventListeners;
  protected LinkedList undoOperations;
  protected KnowledgeBasePredicate precondition;
  protected LinkedList postActions;

  private final static Logger logger = Logger.getLogger("com.sellenia.kb.transaction");

  public KnowledgeBaseTransactionImp(Queue transactionQueue) {
    this.transactionQueue = transactionQueue;
  }
  
  public void setData(Object data) {
    this.data = data;
  }
  
  public boolean hasThisEventOccured(Class eventClass) {
    if (events == null) return false;
    for (Iterator i = events.iterator(); i.hasNext();) {
      if (eventClass.isInstance(i.next())) return true;
    }
    return false;
  }
  
  public boolean hasSomethingToUndo() {
    return undoOperations != null && undoOperations.size() > 0;
  }
  
  public List getOccuredEvents() {
    return events;
  }
  
  public void addEventListener(TransactionEventListener listener) {
    getEventListeners().add(listener);
  }
  
  public Object getData() {
    return data;
  }

  public boolean isScheduled() {
    return scheduled;
  }
  
  public void addOperation(KnowledgeBaseOperation operation) {
    operations.add(operation);
  }

  public void addOperations(List operations) {
    this.operations.addAll(operations);
  }

  public void removeOperation(KnowledgeBaseOperation operation) {
    operations.remove(operation);
  }

  /**
   * An empty transaction is committed immediately without queueing, so waitUntilReady returns
   * instead of blocking forever.
   */
  public void requestCommit() {
    scheduled = true;
    if (!operations.isEmpty()) {
      transactionQueue.add(this);
    } else {
      finish();
    }
  }
  
  /**
   * Loops on the committed flag, so a wakeup that comes before finish keeps waiting. An interrupt
   * is printed and the method returns.
   */
  public void waitUntilReady() {
    synchronized(this) {
      try {
        while (!isCommitted()) {
          this.wait();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public boolean isCommitted() {
    return committed;
  }
  
  /**
   * A failed precondition commits without running any operation or informing listeners. Operations
   * are removed as they run, so each runs once; an exception in one is logged and the rest still
   * run.
   */
  protected void perform(KnowledgeBase knowledgeBase) {
    if (logger.isDebugEnabled()) logger.debug("KB transaction perform() starts");
    if (precondition != null) {
      if (!precondition.evaluate(knowledgeBase)) {
        logger.debug("KB transaction ignored because precondition: " + precondition.getClass().getName() + "  is not met");
        finish();
        return;
      }
    }
    while (!operations.isEmpty()) {
      KnowledgeBaseOperation operation = (KnowledgeBaseOperation)operations.removeFirst();
      if (logger.isDebugEnabled()) logger.debug("KB transaction performing operation:" + operation.getClass().getName());
      int spyID = Spy.enter("KBTransaction/perform", operation.getClass().getName());
      try {
        operation.perform(knowledgeBase, this);
      } catch (Exception e) {
        logger.error("Transaction failed", e);
      }
      Spy.exit(spyID);
      if (logger.isDebugEnabled()) logger.debug("KB transaction performing operation finished");
    }
    if (logger.isDebugEnabled()) logger.debug("KB transaction perform() finishing, informing listeners and notifying...");
    informListeners();
    finish();
    if (logger.isDebugEnabled()) logger.debug("KB transaction perform() ends");
  }

  /**
   * Setting the flag and calling notifyAll under the same lock that waitUntilReady holds keeps a
   * waiter from missing the commit.
   */
  private void finish() {
    synchronized(this) {
      committed = true;
      this.notifyAll();
    }
  }
  
  /**
   * Closures run in insertion order, each receiving this transaction; perform does not call this
   * itself.
   */
  public void executePostActions() {
    if (postActions != null) {
      for (Iterator iter = postActions.iterator(); iter.hasNext();) {
        Closure closure = (Closure)iter.next();
        closure.execute(this);
      }
    }
  }

  public void addEvent(TransactionEvent event) {
    getEvents().addLast(event);
  }
  
  public void addUndoOperation(KnowledgeBaseOperation undoOper) {
    if (undoOperations == null) {
      undoOperations = new LinkedList();
    }
    undoOperations.add(undoOper);
  }

  /**
   * Allowed once per transaction. The inverse operations run as a new transaction on the same
   * queue, this thread blocks until it commits, and that transaction is returned. Returns null
   * when there was nothing to undo.
   */
  public Undoable undo() {
    if (undoed) throw new IllegalStateException("Transaction already undoed");
    undoed = true;
    if (undoOperations != null && !undoOperations.isEmpty()) {
      KnowledgeBaseTransaction undoTransaction = new KnowledgeBaseTransactionImp(transactionQueue);
      undoTransaction.addOperations(undoOperations);
      undoTransaction.requestCommit();
      undoTransaction.waitUntilReady();
      undoOperations.clear();
      return undoTransaction;
    } else {
      return null;
    }
  }

  /**
   * Each listener receives every event in the order added, one listener after another; nothing
   * happens if either list was never created.
   */
  private void informListeners() {
    if (eventListeners != null && events != null) {
      for (Iterator i = eventListeners.iterator(); i.hasNext();) {
        TransactionEventListener listener = (TransactionEventListener)i.next();
        for (Iterator j = events.iterator(); j.hasNext();) {
          TransactionEvent event = (TransactionEvent)j.next();
          listener.eventOccured(event);
        }
      }
    }
  }

  public void setPreCondition(KnowledgeBasePredicate precondition) {
    this.precondition = precondition;
  }

  public void addPostAction(Closure closure) {
    if (postActions == null) {
      postActions = new LinkedList();
    }
    postActions.add(closure);
  }
  
  private LinkedList getEvents() {
    if (events == null) {
      events = new LinkedList();
    }
    return events;
  }

  private LinkedList getEventListeners() {
    if (eventListeners == null) {
      eventListeners = new LinkedList();
    }
    return eventListeners;
  }

  /**
   * Lists only the operations still pending, so after perform the text is just COMMIT.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("COMMIT");
    for (Iterator iter = operations.iterator(); iter.hasNext();) {
      buf.append(" " + iter.next());
    }
    return buf.toString();
  }
  
}
