/*
 * Collects property, fact and value-grouping events as they happen instead of passing them
 * straight on, stamping each with a rising order number and filing it into a NotificationSet.
 * There is one set for all property events, one per KnowledgeBaseSubset for fact events and one
 * per ValueGrouping for grouping events, each created on the first event of its kind and given the
 * listener array its source reports at that moment. moveNotifications hands every set to a Queue
 * and empties the buffer, including the newest-first list of undoable notifications gathered
 * meanwhile. The order counter is never reset, so notifications in different sets can still be
 * ordered against each other.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.grouping.AdvancedValueGroupingManager;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.grouping.notification.GroupCleared;
import com.sellenia.knowledgebase.grouping.notification.GroupCreated;
import com.sellenia.knowledgebase.grouping.notification.GroupDeleted;
import com.sellenia.knowledgebase.grouping.notification.GroupRenamed;
import com.sellenia.knowledgebase.grouping.notification.GroupingOrganized;
import com.sellenia.knowledgebase.grouping.notification.RangeAdded;
import com.sellenia.knowledgebase.grouping.notification.SubgroupAdded;
import com.sellenia.knowledgebase.grouping.notification.SubgroupMoved;
import com.sellenia.knowledgebase.grouping.notification.ValueAdded;
import com.sellenia.knowledgebase.grouping.notification.ValueMoved;
import com.sellenia.knowledgebase.transaction.FactAdded;
import com.sellenia.knowledgebase.transaction.FactRemoved;
import com.sellenia.knowledgebase.transaction.NotificationSet;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.PropertyAdded;
import com.sellenia.knowledgebase.transaction.PropertyChanged;
import com.sellenia.knowledgebase.transaction.PropertyRemoved;
import com.sellenia.knowledgebase.transaction.Queue;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.UniqueValue;
import com.sellenia.knowledgebase.value.ValueRange;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllInOneNotificationBuffer
    implements
    PropertyListener,
    FactListener,
    ValueGroupingListener {

   /**
    * Supplies the listener array for each grouping when its notification set is first created.
    */
   private AdvancedValueGroupingManager groupingManager;
   /**
    * Source of the property listener snapshot taken when the property set is created.
    */
   private AbstractUniqueValueManager UM;
   /**
    * Null until the first property event after the last move; created by
    * getPropertyNotificationSet.
    */
   private NotificationSet propertyNotificationSet;
   /**
    * Maps each KnowledgeBaseSubset to the set holding its fact notifications.
    */
   private Map knowledgeBaseNotificationSets = new HashMap();
   private Map groupingNotificationSets = new HashMap();
   /**
    * Undoable notifications, newest at the front.
    */
   private LinkedList undoables = new LinkedList();

   /**
    * Shared by all three kinds of set and kept across moves, so every notification gets a number
    * higher than all earlier ones.
    */
   private long nextOrderNumber = 0;

   public AllInOneNotificationBuffer(
       AbstractUniqueValueManager UM,
       AdvancedValueGroupingManager groupingManager) {
      this.UM = UM;
      this.groupingManager = groupingManager;
   }

   /**
    * Adds the property set first, then the fact sets, then the grouping sets; the order among
    * subsets and among groupings follows HashMap iteration and is unspecified. Afterwards all sets
    * are dropped, so the next event starts a new set with a new listener snapshot.
    */
   public void moveNotifications(Queue queue) {
      if (propertyNotificationSet != null) {
         queue.add(propertyNotificationSet);
      }
      for (Iterator i = knowledgeBaseNotificationSets.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry) i.next();
         queue.add(entry.getValue());
      }
      for (Iterator i = groupingNotificationSets.values().iterator(); i.hasNext();) {
         NotificationSet set = (NotificationSet) i.next();
         queue.add(set);
      }
      groupingNotificationSets.clear();
      propertyNotificationSet = null;
      knowledgeBaseNotificationSets.clear();
      // The same list object is emptied, so a caller holding the result of getUndoables sees it
      // empty from now on.
      undoables.clear();
   }

   /**
    * Returns the buffer's own list, not a copy.
    */
   public List getUndoables() {
      return undoables;
   }

   public void propertyAdded(UniqueValue unique, Variable variable, Value value) {
      addNotification(
          new PropertyAdded(unique, variable, value),
          getPropertyNotificationSet());
   }

   public void propertyChanged(
       UniqueValue unique,
       Variable variable,
       Value oldValue,
       Value newValue) {
      addNotification(
          new PropertyChanged(unique, variable, oldValue, newValue),
          getPropertyNotificationSet());
   }

   public void propertyRemoved(UniqueValue unique, Variable variable, Value value) {
      addNotification(
          new PropertyRemoved(unique, variable, value),
          getPropertyNotificationSet());
   }

   public void factAdded(KnowledgeBaseSubset subset, AssignmentChain chain) {
      addNotification(new FactAdded(chain), getKBNotificationSet(subset));
   }

   public void factRemoved(KnowledgeBaseSubset subset, AssignmentChain chain) {
      addNotification(new FactRemoved(chain), getKBNotificationSet(subset));
   }

   /**
    * Stamps before filing, so the first notification gets 0 and the next 1. Because undoables are
    * added at the front, events 0, 1 and 2 being undoable leave the list as 2, 1, 0, newest to
    * oldest.
    */
   private void addNotification(OrderedNotification notification, NotificationSet notificationSet) {
      notification.setOrderNumber(nextOrderNumber++);
      notificationSet.addNotification(notification);
      if (notification instanceof UndoableKnowledgeBaseOperation) {
         undoables.addFirst(notification);
      }
   }

   /**
    * The listener array is taken once, when the first property event arrives; listeners added to
    * UM later are not included in this set.
    */
   private NotificationSet getPropertyNotificationSet() {
      if (propertyNotificationSet == null) {
         propertyNotificationSet = new NotificationSet(UM.getListeners());
      }
      return propertyNotificationSet;
   }

   /**
    * A subset's listeners are read only when its first fact event arrives and then kept in the set
    * until the next move.
    */
   private NotificationSet getKBNotificationSet(KnowledgeBaseSubset subset) {
      NotificationSet kbSet = null;
      kbSet = (NotificationSet) knowledgeBaseNotificationSets.get(subset);
      if (kbSet == null) {
         Set listeners = subset.getAllListeners();
         kbSet = new NotificationSet(listeners.toArray(new FactListener[0]));
         knowledgeBaseNotificationSets.put(subset, kbSet);
      }
      return kbSet;
   }

   /**
    * Same lazy pattern as for subsets, keyed by the grouping and filled from groupingManager.
    */
   private NotificationSet getGroupingNotificationSet(ValueGrouping grouping) {
      NotificationSet set = (NotificationSet) groupingNotificationSets.get(grouping);
      if (set == null) {
         set =
             new NotificationSet(
                 groupingManager.getListenerArray(grouping));
         groupingNotificationSets.put(grouping, set);
      }
      return set;
   }

   /**
    * Routes by the group's grouping, so events on all groups of one grouping share one set.
    */
   private void addNotification(OrderedNotification notification, ValueGroup group) {
      addNotification(notification, getGroupingNotificationSet(group.getGrouping()));
   }

   public void groupCreated(ValueGroup group) {
      addNotification(new GroupCreated(group), group);
   }

   public void groupDeleted(ValueGroup group) {
      addNotification(new GroupDeleted(group), group);
   }

   public void groupCleared(ValueGroup group, ValueDomain oldDomain) {
      addNotification(new GroupCleared(group, oldDomain), group);
   }

   public void groupRenamed(ValueGroup group, String oldName) {
      addNotification(new GroupRenamed(group, oldName), group);
   }

   public void subgroupAdded(ValueGroup parent, ValueGroup child) {
      addNotification(new SubgroupAdded(parent, child, true), parent);
   }

   /**
    * A removal is recorded as a SubgroupAdded notification with the flag false.
    */
   public void subgroupRemoved(ValueGroup parent, ValueGroup child) {
      addNotification(new SubgroupAdded(parent, child, false), parent);
   }

   public void subgroupMoved(ValueGroup oldParent, ValueGroup newParent, ValueGroup movedGroup) {
      // Filed under the old parent's grouping; the new parent's grouping plays no part in choosing
      // the set.
      addNotification(new SubgroupMoved(oldParent, newParent, movedGroup), oldParent);
   }

   public void valueAdded(ValueGroup group, DiscreteValue value) {
      addNotification(new ValueAdded(group, value, true), group);
   }

   public void valueRemoved(ValueGroup group, DiscreteValue value) {
      // A removal is recorded as a ValueAdded notification with the flag false.
      addNotification(new ValueAdded(group, value, false), group);
   }

   public void valueMoved(ValueGroup oldParent, ValueGroup newParent, DiscreteValue value) {
      addNotification(new ValueMoved(oldParent, newParent, value), oldParent);
   }

   public void rangeAdded(ValueGroup group, ValueRange range) {
      addNotification(new RangeAdded(group, range, true), group);
   }

   public void rangeRemoved(ValueGroup group, ValueRange range) {
      // A removal is recorded as a RangeAdded notification with the flag false.
      addNotification(new RangeAdded(group, range, false), group);
   }

   /**
    * Takes the grouping directly, since this event has no group to look the grouping up from.
    */
   public void groupingOrganized(ValueGrouping grouping) {
      addNotification(
          new GroupingOrganized(grouping),
          getGroupingNotificationSet(grouping));
   }

}
