/*
 * Batches knowledge base change notifications until they are handed to a Queue. Property callbacks
 * all go into one shared NotificationSet built from UM's listeners. Fact callbacks go into a
 * separate set for each KnowledgeBaseSubset, built from that subset's listeners. A notification
 * that is also an UndoableKnowledgeBaseOperation is recorded in a list as well. moveNotifications
 * pushes the property set first and then each subset set, and resets all three buffers so the next
 * batch starts empty.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.transaction.FactAdded;
import com.sellenia.knowledgebase.transaction.FactRemoved;
import com.sellenia.knowledgebase.transaction.NotificationSet;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.PropertyAdded;
import com.sellenia.knowledgebase.transaction.PropertyChanged;
import com.sellenia.knowledgebase.transaction.PropertyRemoved;
import com.sellenia.knowledgebase.transaction.Queue;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;
import com.sellenia.knowledgebase.value.UniqueValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationBuffer implements PropertyListener, FactListener {

    /**
     * Source of the listeners for the property set; read only when that set is first created in a
     * batch.
     */
    private AbstractUniqueValueManager UM ;

    private NotificationSet propertyNotificationSet ;
    /**
     * Maps each KnowledgeBaseSubset to the NotificationSet holding its fact notifications; keys
     * match by the subset's equals and hashCode.
     */
    private Map knowledgeBaseNotificationSets = new HashMap() ;
    /**
     * Undoable notifications in arrival order, from both property and fact callbacks.
     */
    private List undoables = new LinkedList() ;

    public NotificationBuffer(AbstractUniqueValueManager UM) {
        this.UM = UM ;
    }

    /** Moves all notifications to the queue, and clears the buffers */
    public void moveNotifications(Queue queue) {
        if(propertyNotificationSet != null) {
            queue.add(propertyNotificationSet) ;
        }
        // Subset sets are queued in HashMap iteration order, not in the order the subsets first
        // received a fact.
        Iterator i = knowledgeBaseNotificationSets.entrySet().iterator() ;
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next() ;
            queue.add(entry.getValue()) ;
        }
        propertyNotificationSet = null ;
        knowledgeBaseNotificationSets.clear() ;
        undoables.clear() ;
    }

    /**
     * Returns the field itself, so callers must read it before moveNotifications clears it.
     */
    public List getUndoables() {
        return undoables ;
    }

    //
    //  Implements the {@link PropertyListener}
    //

    public void propertyAdded(UniqueValue unique, Variable variable, Value value) {
        addNotification(new PropertyAdded(unique, variable, value), getPropertyNotificationSet()) ;
    }

    public void propertyChanged(UniqueValue unique, Variable variable, Value oldValue, Value newValue) {
        addNotification(new PropertyChanged(unique, variable, oldValue, newValue), getPropertyNotificationSet()) ;
    }

    public void propertyRemoved(UniqueValue unique, Variable variable, Value value) {
        addNotification(new PropertyRemoved(unique, variable, value), getPropertyNotificationSet()) ;
    }

    //
    //  Implements the {@link FactListener}
    //

    public void factAdded(KnowledgeBaseSubset subset, AssignmentChain chain) {
        addNotification(new FactAdded(chain), getKBNotificationSet(subset)) ;
    }

    public void factRemoved(KnowledgeBaseSubset subset, AssignmentChain chain) {
        addNotification(new FactRemoved(chain), getKBNotificationSet(subset)) ;
    }


    /**
     * Every notification joins its set; the instanceof check only decides whether it is also kept
     * in undoables.
     */
    private void addNotification(OrderedNotification notification, NotificationSet notificationSet) {
        notificationSet.addNotification(notification) ;
        if(notification instanceof UndoableKnowledgeBaseOperation) {
            undoables.add(notification) ;
        }
    }


    /**
     * Created lazily, so a batch with no property changes queues no property set.
     */
    private NotificationSet getPropertyNotificationSet() {
        if(propertyNotificationSet == null) {
            propertyNotificationSet = new NotificationSet(UM.getListeners()) ;
        }
        return propertyNotificationSet ;
    }


    private NotificationSet getKBNotificationSet(KnowledgeBaseSubset subset) {
        NotificationSet kbSet = null ;
        kbSet = (NotificationSet)knowledgeBaseNotificationSets.get(subset) ;
        if(kbSet == null) {
            Set listeners = subset.getAllListeners() ;
            // Every element of getAllListeners must be a FactListener, or toArray throws
            // ArrayStoreException.
            kbSet = new NotificationSet((FactListener[])listeners.toArray(new FactListener[0])) ;
            knowledgeBaseNotificationSets.put(subset, kbSet) ;
        }
        return kbSet ;
    }
}
