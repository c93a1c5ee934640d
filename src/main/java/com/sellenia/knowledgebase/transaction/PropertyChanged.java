/*
 * Notification and undo record for a property whose value was replaced: perform hands listeners
 * both the old and new values, and undo writes the old value back.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;
import com.sellenia.monitor.OperationsPerSecondWatch;

/**
 * 
 * @hidden
 */
public class PropertyChanged extends OrderedNotification implements UndoableKnowledgeBaseOperation {

    private UniqueValue unique;
    private Variable variable;
    private Value oldValue;
    private Value newValue;

    public PropertyChanged(UniqueValue unique, Variable variable, Value oldValue, Value newValue) {
        this.unique = unique;
        this.variable = variable;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    private static OperationsPerSecondWatch watchDog = new OperationsPerSecondWatch("PropertyChanged/sec", 0,1000,1000,2000); 
    
    public void perform(Object l) {
        // The argument must be a PropertyListener array, otherwise the cast throws
        // ClassCastException.
        PropertyListener[] listeners = (PropertyListener[])l;

        // One operation is counted per listener, not one per notification.
        watchDog.addOperation(listeners.length);
        
    	for (int i = 0; i < listeners.length; i++) {
            listeners[i].propertyChanged(unique, variable, oldValue, newValue);
        }
    }

    public void undo(KnowledgeBase knowledgeBase) {
        // Setting oldValue reverses the change, so the knowledge base again holds what it held
        // before.
        knowledgeBase.setProperty(unique, variable, oldValue);
    }

}
