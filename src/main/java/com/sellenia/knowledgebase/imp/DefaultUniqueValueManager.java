/*
 * Stores the properties of unique values in memory, as a map from each UniqueValue to its own map
 * of Variable to Value, and reports every change through the listener broadcasts of the base
 * class. Writes, reads and searches lock the outer map, and listeners are called while that lock
 * is held. Any lookup that goes through getProperties creates an empty property map for a unique
 * it has not seen, so reading can register a unique. Searches scan all entries and return the
 * first match in HashMap order.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.Assignment;
import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultUniqueValueManager extends AbstractUniqueValueManager {
   /**
    * Outer map from UniqueValue to its property map; also the lock for all property access.
    */
   private Map uniqueProperties;
   /**
    * Persistent ids count up from 1 and non-persistent ids count down from -1, so the first of
    * each are 1 and -1 and the two ranges do not meet.
    */
   private int nextPersistentUniqueID = 0;
   private int nextNonPersistentUniqueID = 0;

   public DefaultUniqueValueManager() {
      uniqueProperties = new HashMap();
   }

   public DefaultUniqueValueManager(KnowledgeBaseImp knowledgeBase) {
      uniqueProperties = new HashMap();
   }

   /**
    * Locks this object rather than uniqueProperties, since only the counters are touched.
    */
   public synchronized UniqueValue createUniqueValue(boolean persistent) {
      if (persistent) {
         return new UniqueValue(++nextPersistentUniqueID);
      } else {
         return new UniqueValue(--nextNonPersistentUniqueID);
      }
   }

   /**
    * put returns the previous value, which decides the event: setting x=1 on an empty map fires
    * added, setting x=1 again fires nothing, and then setting x=2 fires changed from 1 to 2.
    */
   public void setProperty(UniqueValue unique, Variable variable, Value value) {
      synchronized (uniqueProperties) {
         Map props = getProperties(unique);
         Value oldValue = (Value) props.put(variable, value);
         if (oldValue != null) {
            if (!oldValue.equals(value)) {
               firePropertyChanged(unique, variable, oldValue, value);
            }
         } else {
            firePropertyAdded(unique, variable, value);
         }
      }
   }

   /**
    * Assignments with a null value are skipped and leave an existing property in place. Each
    * assignment is stored and reported on its own, so if the chain sets the same variable twice,
    * the second sees the first as its old value.
    */
   public void setProperties(UniqueValue unique, AssignmentChain assignments) {
      synchronized (uniqueProperties) {
         Map props = getProperties(unique);
         AssignmentChain chain = assignments;
         while (chain != null) {
            Assignment assignment = chain.getAssignment();
            Value newValue = assignment.getValue();
            if (newValue != null) {
               Value oldValue = (Value) props.put(assignment.getVariable(), assignment.getValue());
               if (oldValue != null) {
                  if (!oldValue.equals(newValue)) {
                     firePropertyChanged(unique, assignment.getVariable(), oldValue, newValue);
                  }
               } else {
                  firePropertyAdded(unique, assignment.getVariable(), newValue);
               }
            }
            chain = chain.getNext();
         }
      }
   }

   /**
    * An unknown unique or an unset variable returns false with no event; removing the last
    * property leaves an empty map registered.
    */
   public boolean removeProperty(UniqueValue unique, Variable variable) {
      synchronized (uniqueProperties) {
         Map props = (Map) uniqueProperties.get(unique);
         if (props != null) {
            Value value = (Value) props.remove(variable);
            if (value != null) {
               firePropertyRemoved(unique, variable, value);
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Fires one removal per property, then drops the unique; returns true even when the map was
    * empty, for example one created by getProperty.
    */
   public boolean removeProperties(UniqueValue unique) {
      synchronized (uniqueProperties) {
         Map props = (Map) uniqueProperties.get(unique);
         if (props != null) {
            Iterator iter = props.entrySet().iterator();
            while (iter.hasNext()) {
               Map.Entry e = (Map.Entry) iter.next();
               Variable var = (Variable) e.getKey();
               Value val = (Value) e.getValue();
               firePropertyRemoved(unique, var, val);
            }
            uniqueProperties.remove(unique);
            return true;
         }
         return false;
      }
   }

   /**
    * Creates an empty entry for an unknown unique as a side effect, then returns null for an unset
    * variable.
    */
   public Value getProperty(UniqueValue unique, Variable variable) {
      synchronized (uniqueProperties) {
         Map props = getProperties(unique);
         return (Value) props.get(variable);
      }
   }

   /**
    * Also true for a unique whose property map is empty.
    */
   public boolean hasUnique(UniqueValue unique) {
      synchronized (uniqueProperties) {
         return uniqueProperties.containsKey(unique);
      }
   }

   /**
    * Returns the stored map itself, so changes made through it are not reported to listeners.
    */
   public Map getProperties(UniqueValue unique) {
      synchronized (uniqueProperties) {
         Map props = (Map) uniqueProperties.get(unique);
         if (props == null) {
            props = new HashMap();
            uniqueProperties.put(unique, props);
         }
         return props;
      }
   }

   public boolean forEachUnique(ValueOperation oper) {
      synchronized (uniqueProperties) {
         // Iterates over a copy of the outer map, so the operation may add or remove uniques
         // without disturbing the loop; the first false result stops it and is returned.
         for (Iterator i = new HashMap(uniqueProperties).keySet().iterator(); i.hasNext();) {
            if (oper.perform((Value) i.next()) == false) {
               return false;
            }
         }
         return true;
      }
   }

   /**
    * Matches the first unique that has any value for the variable.
    */
   public UniqueValue findUnique(Variable propVar) {
      return findUnique(propVar, null);
   }

   /**
    * A null propVal accepts any value; a non-null one must be equal to the stored value.
    */
   public UniqueValue findUnique(Variable propVar, Value propVal) {
      synchronized (uniqueProperties) {
         assert propVar != null;

         Iterator iter = uniqueProperties.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            Map props = (Map) e.getValue();
            Value val = (Value) props.get(propVar);
            if (val != null && (propVal == null || val.equals(propVal))) {
               return (UniqueValue) e.getKey();
            }
         }
         return null;
      }
   }

   /**
    * A null chain matches the first unique examined, even one with no properties.
    */
   public UniqueValue findUnique(AssignmentChain constraints) {
      synchronized (uniqueProperties) {
         Iterator iter = uniqueProperties.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            Map props = (Map) e.getValue();
            if (matchProperties(constraints, props)) {
               return (UniqueValue) e.getKey();
            }
         }
         return null;
      }
   }

   /**
    * Only the outer map is copied; the property maps inside are still the stored ones.
    */
   public boolean forEachUnique(AssignmentChain constraints, ValueOperation oper) {
      synchronized (uniqueProperties) {
         // Copy uniqueProperties to avoid concurrent access problems
         Iterator iter = new HashMap(uniqueProperties).entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            Map props = (Map) e.getValue();
            if (matchProperties(constraints, props)) {
               if (oper.perform((Value) e.getKey()) == false) {
                  return false;
               }
            }
         }
         return true;
      }
   }

   /**
    * Every variable in the chain must be set, and a non-null constraint value must also be equal.
    * For constraints color=red and size=null, the properties color=red, size=3 match, while
    * color=red alone does not.
    */
   private boolean matchProperties(AssignmentChain constraints, Map props) {
      AssignmentChain chain = constraints;
      while (chain != null) {
         Assignment assignment = chain.getAssignment();
         Variable var = assignment.getVariable();
         Value val = assignment.getValue();

         Value propVal = (Value) props.get(var);
         if (propVal == null) {
            return false;
         }
         if (val != null && !propVal.equals(val)) {
            return false;
         }
         chain = chain.getNext();
      }
      return true;
   }

   /**
    * Prints one block per unique, in HashMap order.
    */
   public void printUniqueProperties(PrintStream out) {
      Iterator iter = uniqueProperties.keySet().iterator();
      while (iter.hasNext()) {
         UniqueValue unique = (UniqueValue) iter.next();
         printUniqueProperties(unique, out);
      }
   }

   /**
    * Prints a header line and then one tab-indented "variable = value" line per property; an
    * unknown unique is registered with an empty map by the getProperties call.
    */
   public void printUniqueProperties(UniqueValue unique, PrintStream out) {
      out.println("UNIQUE: " + unique);
      Map props = getProperties(unique);
      Iterator iter = props.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry e = (Map.Entry) iter.next();
         Variable variable = (Variable) e.getKey();
         Value value = (Value) e.getValue();
         out.println("\t" + variable + " = " + value);
      }
   }
}
