/*
 * Reports that a whole grouping was reorganized, rather than a single group changing. perform
 * calls groupingOrganized on each listener. Unlike the other notifications, undo calls the
 * grouping's own fireOrganized rather than the grouping manager, and it does not use the knowledge
 * base it is given.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;

public class GroupingOrganized extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGrouping grouping;
    
    public GroupingOrganized(ValueGrouping grouping) {
        this.grouping = grouping;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].groupingOrganized(grouping);
        }
    }

    public void undo(KnowledgeBase kb) {
        grouping.fireOrganized();
    }
}
