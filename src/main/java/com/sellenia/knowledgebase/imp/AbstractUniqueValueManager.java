/*
 * Keeps a list of PropertyListener objects and broadcasts property additions, changes and removals
 * on unique values to them, while subclasses supply the storage, lookup and printing of those
 * properties. Registration, removal, broadcasting and the array snapshot all lock the listener
 * list itself, so they exclude one another across threads. Listeners are called one after another
 * on the caller's thread, in the order they were added.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.UniqueValueManager;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractUniqueValueManager implements UniqueValueManager {

   /**
    * Holds the registered PropertyListener objects and also serves as the lock for every method
    * below; subclasses can reach it directly.
    */
   protected List listeners = new LinkedList();

   public void addPropertyListener(PropertyListener listener) {
      synchronized (listeners) {
         listeners.add(listener);
      }
   }

   public void removePropertyListener(PropertyListener listener) {
      synchronized (listeners) {
         listeners.remove(listener);
      }
   }

   /**
    * Holds the list lock for the whole broadcast, so a registration from another thread waits
    * until every listener has been called.
    */
   public void firePropertyAdded(UniqueValue unique, Variable variable, Value value) {
      synchronized (listeners) {
         for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((PropertyListener) i.next()).propertyAdded(unique, variable, value);
         }
      }
   }

   public void firePropertyRemoved(UniqueValue unique, Variable variable, Value value) {
      synchronized (listeners) {
         for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((PropertyListener) i.next()).propertyRemoved(unique, variable, value);
         }
      }
   }

   /**
    * Returns a fresh array, so listeners added or removed later do not change an array already
    * handed out; AllInOneNotificationBuffer uses this to fix the recipients of a notification set.
    */
   public PropertyListener[] getListeners() {
      synchronized (listeners) {
         return (PropertyListener[]) listeners.toArray(new PropertyListener[0]);
      }
   }

   public void firePropertyChanged(
         UniqueValue unique,
         Variable variable,
         Value oldValue,
         Value newValue) {
      synchronized (listeners) {
         for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((PropertyListener) i.next()).propertyChanged(unique, variable, oldValue, newValue);
         }
      }
   }

   /**
    * The flag selects which of two numbering sequences the new unique value is drawn from in the
    * concrete manager.
    */
   public abstract UniqueValue createUniqueValue(boolean persistent);

   public abstract void setProperty(UniqueValue unique, Variable variable, Value value);

   public abstract void setProperties(UniqueValue unique, AssignmentChain assignments);

   public abstract boolean removeProperty(UniqueValue unique, Variable variable);

   public abstract boolean removeProperties(UniqueValue unique);

   public abstract Value getProperty(UniqueValue unique, Variable variable);

   public abstract Map getProperties(UniqueValue unique);

   public abstract UniqueValue findUnique(Variable propVar, Value property);

   public abstract UniqueValue findUnique(AssignmentChain constraints);

   public abstract boolean forEachUnique(ValueOperation oper);

   public abstract void printUniqueProperties(PrintStream out);

   public abstract void printUniqueProperties(UniqueValue unique, PrintStream out);
}
