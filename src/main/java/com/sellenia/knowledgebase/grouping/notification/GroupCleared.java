/*
 * Records that a group was emptied, together with the domain it held beforehand. perform tells
 * each listener in the target array, and undo puts the old domain back with include, so undo
 * depends on oldDomain still describing the values that were removed.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;

public class GroupCleared extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGroup group;
    private ValueDomain oldDomain;
    
    public GroupCleared(ValueGroup group, ValueDomain oldDomain) {
        this.group = group;
        this.oldDomain = oldDomain;
    }

    public void perform(Object target) {
        // The target is the listener array that the enclosing NotificationSet was built with.
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].groupCleared(group, oldDomain);
        }
    }

    public void undo(KnowledgeBase kb) {
        kb.getValueGroupingManager().include(group, oldDomain);
    }
}
