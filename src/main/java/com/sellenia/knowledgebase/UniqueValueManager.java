/*
 * Declares a manager for UniqueValue objects. It covers creating them and attaching Value
 * properties keyed by Variable, either one at a time or from an AssignmentChain. It also covers
 * removing and reading those properties, finding a UniqueValue by variable, by variable and value,
 * or by chain, iterating, printing, and registering property listeners.
 */
package com.sellenia.knowledgebase;

import com.sellenia.knowledgebase.value.UniqueValue;

import java.io.PrintStream;
import java.util.Map;

public interface UniqueValueManager {

    public UniqueValue createUniqueValue(boolean predicate);

    public void setProperty(UniqueValue unique, Variable variable, Value value);

    public void setProperties(UniqueValue unique, AssignmentChain chain);

    public boolean removeProperty(UniqueValue unique, Variable variable);

    public boolean removeProperties(UniqueValue unique);

    public Value getProperty(UniqueValue unique, Variable variable);

    public Map getProperties(UniqueValue unique);

    public boolean hasUnique(UniqueValue unique);

    public UniqueValue findUnique(Variable variable);

    public UniqueValue findUnique(Variable variable, Value value);

    public UniqueValue findUnique(AssignmentChain chain);

    /**
     * Both forEachUnique variants pass values to a ValueOperation and report a boolean; how that
     * boolean is formed is left to implementations.
     */
    public boolean forEachUnique(ValueOperation operation);

    public boolean forEachUnique(AssignmentChain chain, ValueOperation operation);

    public void printUniqueProperties(PrintStream out);
    
    public void printUniqueProperties(UniqueValue unique, PrintStream out);

    public void addPropertyListener(PropertyListener listener);

    public void removePropertyListener(PropertyListener listener);

}
