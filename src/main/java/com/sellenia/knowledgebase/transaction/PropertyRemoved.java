/*
 * Notification and undo record for a property removed from a unique value: perform tells each
 * listener, and undo restores the removed value.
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
public class PropertyRemoved extends OrderedNotification implements UndoableKnowledgeBaseOperation {

    private UniqueValue unique;
    private Variable variable;
    private Value value;

    public PropertyRemoved(UniqueValue unique, Variable variable, Value value) {
        this.unique = unique;
        this.variable = variable;
        this.value = value;
    }

    private static OperationsPerSecondWatch watchDog = new OperationsPerSecondWatch("PropertyRemoved/sec", 0,1000,1000,2000); 
    
    public void perform(Object l) {
        // The argument must be a PropertyListener array, otherwise the cast throws
        // ClassCastException.
        PropertyListener[] listeners = (PropertyListener[])l;

        // Adds listeners.length to the rate, one per listener notified.
        watchDog.addOperation(listeners.length);
        
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].propertyRemoved(unique, variable, value);
        }
    }

    public void undo(KnowledgeBase knowledgeBase) {
        // Undo re-creates the property by setting the value that was removed.
        knowledgeBase.setProperty(unique, variable, value);
    }

}
