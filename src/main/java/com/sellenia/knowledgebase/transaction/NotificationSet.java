/*
 * Batches ordered notifications for one listener object, so they can travel as a single queued
 * notify operation; perform replays them in insertion order, each timed through Spy.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.monitor.Spy;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NotificationSet implements NotifyOperation {
  Object listeners;
  List notifications = new LinkedList();

  public void addNotification(OrderedNotification notification) {
    notifications.add(notification);
  }

  public NotificationSet(Object listeners) {
    this.listeners = listeners;
  }

  /**
   * The same listeners object is passed unchanged to every notification, which decides how to use
   * it.
   */
  public void perform() {
    for (Iterator i = notifications.iterator(); i.hasNext();) {
      OrderedNotification notification = (OrderedNotification)i.next();
      int spyID = Spy.enter("perform", notification.getClass().getName());
      notification.perform(listeners);
      Spy.exit(spyID);
    }
  }

}
