/*
 * Passes every property event it receives to the fire methods of another
 * AbstractUniqueValueManager, so that manager's own listeners get each event with unchanged
 * arguments. Registered as a listener on one manager, it feeds that manager's events into the
 * listener list of the delegate.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;

public class DelegatingPropertyListener implements PropertyListener {
   /**
    * Manager whose listeners receive the relayed events.
    */
   private AbstractUniqueValueManager delegate;

   public DelegatingPropertyListener(AbstractUniqueValueManager delegate) {
      this.delegate = delegate;
   }

   public void propertyAdded(UniqueValue unique, Variable variable, Value value) {
      delegate.firePropertyAdded(unique, variable, value);
   }

   public void propertyChanged(
       UniqueValue unique,
       Variable variable,
       Value oldValue,
       Value newValue) {
      delegate.firePropertyChanged(unique, variable, oldValue, newValue);
   }

   public void propertyRemoved(UniqueValue unique, Variable variable, Value value) {
      delegate.firePropertyRemoved(unique, variable, value);
   }
}
