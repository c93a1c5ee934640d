/*
 * Records a discrete value entering or leaving a group, and the added flag chooses the direction.
 * perform first counts the listener calls in the rate watch for that direction, then calls
 * valueAdded or valueRemoved on each listener. undo excludes a value that was added or includes a
 * value that was removed.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.monitor.OperationsPerSecondWatch;

public class ValueAdded extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGroup group;
    private DiscreteValue value;
    private boolean added;
    
    /**
     * Static, so every instance shares these counters; they count deliveries to listeners, not
     * notifications.
     */
    private static OperationsPerSecondWatch addedPerSec =
    new OperationsPerSecondWatch("ValueAdded/sec", 0, 1000, 1000, 2000);
    private static OperationsPerSecondWatch removedPerSec =
        new OperationsPerSecondWatch("ValueRemoved/sec", 
            0, 1000, 1000, 2000);
    public ValueAdded(ValueGroup group, DiscreteValue value, boolean added) {
        this.group = group;
        this.value = value;
        this.added = added;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        
        if (added)
        {
        	// Adds one operation per listener, so a value added with three listeners counts 3, and
        	// an empty array counts 0.
        	addedPerSec.addOperation(listeners.length);
        }
        else
        {
        	removedPerSec.addOperation(listeners.length);
        }
        
        for (int i = 0; i < listeners.length; i++) {
            // added is fixed for the notification, so every listener receives the same kind of
            // event.
            if (added)
                listeners[i].valueAdded(group, value);
            else
                listeners[i].valueRemoved(group, value);
        }
    }

    public void undo(KnowledgeBase kb) {
        if (added)
            kb.getValueGroupingManager().exclude(group, value);
        else
            kb.getValueGroupingManager().include(group, value);
    }
}
