/*
 * Records a discrete value moving from one group to another. perform reports both parents and the
 * value to each listener. undo calls moveValue with the parents swapped, which takes the value
 * from newParent back to oldParent.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;
import com.sellenia.knowledgebase.value.DiscreteValue;

public class ValueMoved extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGroup oldParent;
    private ValueGroup newParent;
    private DiscreteValue value;
    
    public ValueMoved(ValueGroup oldParent, ValueGroup newParent,
        DiscreteValue value) {
        this.oldParent = oldParent;
        this.newParent = newParent;
        this.value = value;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].valueMoved(oldParent, newParent, value);
        }
    }

    public void undo(KnowledgeBase kb) {
        // For example, a move from group A to group B is undone as moveValue(B, A, value).
        kb.getValueGroupingManager().moveValue(newParent, oldParent, value);
    }
}
