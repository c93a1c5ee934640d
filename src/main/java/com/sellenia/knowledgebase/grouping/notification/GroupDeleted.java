/*
 * Records the deletion of a group. perform reports groupDeleted to each listener. undo passes the
 * kept group object to recreateGroup instead of calling createGroup with a name.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;

public class GroupDeleted extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    /**
     * This reference is the only input undo has for bringing the group back.
     */
    private ValueGroup group;
    
    public GroupDeleted(ValueGroup group) {
        this.group = group;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].groupDeleted(group);
        }
    }

    public void undo(KnowledgeBase kb) {
        kb.getValueGroupingManager().recreateGroup(group);
    }
}
