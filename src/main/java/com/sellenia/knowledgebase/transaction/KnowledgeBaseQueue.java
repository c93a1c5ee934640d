/*
 * FIFO queue shared between threads: add appends and wakes every waiter, next takes the head, and
 * runWhenEmpty blocks until the queue drains. A null entry is refused with a stack dump.
 */
package com.sellenia.knowledgebase.transaction;

import java.util.LinkedList;

public class KnowledgeBaseQueue implements Queue {

  private LinkedList queue = new LinkedList();
  
  
  public synchronized void add(Object object) {
    if (object == null) {
      System.err.println("somebody tried to add null to queue");
      Thread.dumpStack();
      return;
    }
    queue.addLast(object);
    notifyAll();
  }

  public synchronized Object next() throws InterruptedException, TimeoutException {
    return next(0);
  }

  /**
   * Waits once per empty check and throws TimeoutException if the queue is still empty afterward;
   * a timeout of 0 waits without limit.
   */
  public synchronized Object next(long timeout) throws InterruptedException, TimeoutException {
    while (queue.isEmpty()) {
      wait(timeout);
      if (queue.isEmpty()) {
        throw new TimeoutException();
      }
    }
    notifyAll();
    return queue.removeFirst();
  }
  
  public synchronized boolean isEmpty() {
    return queue.isEmpty();
  }

  public synchronized void runWhenEmpty(Runnable runnable) {
    while (!queue.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException e) {
      }
    }
    runnable.run();
  }
}
