/*
 * Collects grouping-change events as they happen and holds them until they are passed on in bulk.
 * Each listener callback wraps its event in a notification object and files it in the
 * NotificationSet for the grouping concerned, and undoable notifications are also kept in a list.
 * moveNotifications hands every pending set to a queue, and moveUndoables hands the list to a
 * transaction as one UndoOperation. Both methods empty their buffer afterwards, so each call
 * passes on only what arrived since the previous call.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.grouping.AdvancedValueGroupingManager;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.transaction.NotificationSet;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.Queue;
import com.sellenia.knowledgebase.transaction.UndoOperation;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ValueGroupingNotificationBuffer implements ValueGroupingListener {
    /**
     * Maps each ValueGrouping to the NotificationSet of its pending notifications; a grouping gets
     * an entry only once an event happens in it.
     */
    private Map notificationSets = new HashMap();
    private AdvancedValueGroupingManager groupingManager;
    /**
     * Undoable notifications in the order they arrived, across all groupings.
     */
    private LinkedList undoables = new LinkedList();
    
    public ValueGroupingNotificationBuffer(AdvancedValueGroupingManager
        groupingManager) {
        this.groupingManager = groupingManager;                                                                                                                                                                                                                                                    
    }
    
    public void moveNotifications(Queue queue) {
        // Sets reach the queue in HashMap iteration order, not in the order the groupings were
        // first touched.
        Iterator i = notificationSets.values().iterator();
        while (i.hasNext())
            queue.add((NotificationSet)i.next());
        
        notificationSets.clear();
    }

    public void moveUndoables(KnowledgeBaseTransaction transaction) {
        // An empty list adds nothing, so a transaction with no grouping changes gets no
        // UndoOperation.
        if (!undoables.isEmpty())
            transaction.addUndoOperation(new UndoOperation(undoables));
        undoables.clear();
    }
    
    // One notification set per grouping, bound to that grouping's listeners
    private NotificationSet getNotificationSet(ValueGrouping grouping) {
        NotificationSet set = (NotificationSet)notificationSets.get(grouping);
        if (set == null) {
            // The listener array is fetched once, when the set is created, and it is the array
            // that the notifications in this set cast their perform target to.
            set = new NotificationSet(groupingManager.getListenerArray(grouping));
            notificationSets.put(grouping, set);
        }
        return set;
    }
    
    private void addNotification(OrderedNotification notification,
                                 NotificationSet notificationSet) {
        notificationSet.addNotification(notification);
        // Every notification class built in this buffer implements UndoableKnowledgeBaseOperation,
        // so each one is also recorded for undo.
        if (notification instanceof UndoableKnowledgeBaseOperation)
            undoables.add(notification);
    }

    private void addNotification(OrderedNotification notification,
                                 ValueGroup group) {
        // Group events are filed under the grouping that the group belongs to.
        addNotification(notification, getNotificationSet(group.getGrouping()));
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
    
    public void subgroupRemoved(ValueGroup parent, ValueGroup child) {
        addNotification(new SubgroupAdded(parent, child, false), parent);
    }
    
    public void subgroupMoved(ValueGroup oldParent, ValueGroup newParent,
                              ValueGroup movedGroup) {
        // Filed only under the old parent's grouping.
        addNotification(new SubgroupMoved(oldParent, newParent, movedGroup),
            oldParent);
    }
    
    public void valueAdded(ValueGroup group, DiscreteValue value) {
        addNotification(new ValueAdded(group, value, true), group);
    }
    
    public void valueRemoved(ValueGroup group, DiscreteValue value) {
        addNotification(new ValueAdded(group, value, false), group);
    }
                           
    public void valueMoved(ValueGroup oldParent, ValueGroup newParent,
                           DiscreteValue value) {
        addNotification(new ValueMoved(oldParent, newParent, value), oldParent);
    }
    
    public void rangeAdded(ValueGroup group, ValueRange range) {
        addNotification(new RangeAdded(group, range, true), group);
    }
    
    public void rangeRemoved(ValueGroup group, ValueRange range) {
        addNotification(new RangeAdded(group, range, false), group);
    }

    public void groupingOrganized(ValueGrouping grouping) {
        // There is no group to look up here, so the grouping's set is fetched directly.
        addNotification(new GroupingOrganized(grouping), getNotificationSet(grouping));
    }
}
