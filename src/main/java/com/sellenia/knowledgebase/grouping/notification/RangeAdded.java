/*
 * Records a range entering or leaving a group, and a single class serves both directions. perform
 * calls rangeAdded or rangeRemoved on each listener. undo applies the opposite operation, so an
 * added range is excluded and a removed range is included again.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;
import com.sellenia.knowledgebase.value.ValueRange;

public class RangeAdded extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGroup group;
    private ValueRange range;
    /**
     * true for an inclusion and false for an exclusion; the buffer builds both kinds of event with
     * this class.
     */
    private boolean added;
    
    public RangeAdded(ValueGroup group, ValueRange range, boolean added) {
        this.group = group;
        this.range = range;
        this.added = added;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
            if (added)
                listeners[i].rangeAdded(group, range);
            else
                listeners[i].rangeRemoved(group, range);
        }
    }

    public void undo(KnowledgeBase kb) {
        if (added)
            kb.getValueGroupingManager().exclude(group, range);
        else
            kb.getValueGroupingManager().include(group, range);
    }
}
