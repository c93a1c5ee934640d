/*
 * Records a group being renamed and keeps the name it had before. perform passes the group and its
 * old name to each listener, and undo calls renameGroup with oldName to restore the earlier name.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;

public class GroupRenamed extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGroup group;
    /**
     * Name before the change; together with the group, it is all the state that undo needs.
     */
    private String oldName;
    
    public GroupRenamed(ValueGroup group, String oldName) {
        this.group = group;
        this.oldName = oldName;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].groupRenamed(group, oldName);
        }
    }

    public void undo(KnowledgeBase kb) {
        kb.getValueGroupingManager().renameGroup(group, oldName);
    }
}
