/*
 * Records a child group moving from one parent to another. perform reports the old parent, the new
 * parent and the moved group to each listener. undo moves the group back by calling moveSubgroup
 * with the two parents swapped.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;

public class SubgroupMoved extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGroup oldParent;
    private ValueGroup newParent;
    private ValueGroup movedGroup;
    
    public SubgroupMoved(ValueGroup oldParent, ValueGroup newParent,
        ValueGroup movedGroup) {
        this.oldParent = oldParent;
        this.newParent = newParent;
        this.movedGroup = movedGroup;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].subgroupMoved(oldParent, newParent, movedGroup);
        }
    }

    public void undo(KnowledgeBase kb) {
        // The order is swapped because newParent is now the current parent and oldParent is where
        // the group must go back to; a move from A to B is undone as moveSubgroup(B, A, group).
        kb.getValueGroupingManager().moveSubgroup(newParent, oldParent,
            movedGroup);
    }
}
