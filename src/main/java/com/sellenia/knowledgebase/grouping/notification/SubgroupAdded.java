/*
 * Records a parent gaining or losing a child group, and the added flag selects which. perform
 * brackets each listener call in a Spy enter/exit pair, named after the event and the listener's
 * class. undo removes a child that was added, or adds back a child that was removed.
 */
package com.sellenia.knowledgebase.grouping.notification;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGroupingListener;
import com.sellenia.knowledgebase.transaction.OrderedNotification;
import com.sellenia.knowledgebase.transaction.UndoableKnowledgeBaseOperation;
import com.sellenia.monitor.Spy;

public class SubgroupAdded extends OrderedNotification
    implements UndoableKnowledgeBaseOperation {
    private ValueGroup parent;
    private ValueGroup child;
    private boolean added;
    
    public SubgroupAdded(ValueGroup parent, ValueGroup child, boolean added) {
        this.parent = parent;
        this.child = child;
        this.added = added;
    }

    public void perform(Object target) {
        ValueGroupingListener[] listeners = (ValueGroupingListener[])target;
        for (int i = 0; i < listeners.length; i++) {
        	// The id is reset on each pass, and whichever branch runs sets it, so the exit below
        	// closes the enter made for this same listener.
        	int spyID = -1;
            if (added)
            {
            	spyID = Spy.enter("SubgroupAdded", listeners[i].getClass().getName());
                listeners[i].subgroupAdded(parent, child);
            }
            else
            {
            	spyID = Spy.enter("SubgroupRemoved", listeners[i].getClass().getName());
                listeners[i].subgroupRemoved(parent, child);
            }
            Spy.exit(spyID);
        }
    }

    public void undo(KnowledgeBase kb) {
        if (added)
            kb.getValueGroupingManager().removeSubgroup(parent, child);
        else
            kb.getValueGroupingManager().addSubgroup(parent, child);
    }
}
