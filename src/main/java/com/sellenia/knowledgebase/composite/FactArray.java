/*
 * Array-backed FactCollection whose add never changes this object. It copies the facts into an
 * array one longer, appends the new fact and returns a new FactArray, so callers must keep the
 * result.
 */
package com.sellenia.knowledgebase.composite;

import com.sellenia.knowledgebase.Fact;
import com.sellenia.util.collections.ArrayIterator;

import java.util.Collection;
import java.util.Iterator;

public class FactArray implements FactCollection {
    private Fact[] facts;

    public FactArray() {
    }

    /**
     * Copies elements in the collection's iteration order; a non-Fact element raises
     * ClassCastException.
     */
    public FactArray(Collection collection) {
        facts = new Fact[collection.size()];
        int i = 0;
        for (Iterator iter = collection.iterator(); iter.hasNext(); ) {
            facts[i++] = (Fact)iter.next();
        }
	
    }

    public FactArray(Fact[] facts) {
        this.facts = facts;

        for ( int i = 0; i < facts.length; ++i ) {
            if ( facts[i] == null ) {
                new Exception("Fact array has null item!").printStackTrace();
            }
        }

    }

    public int size() {
        return facts.length;
    }

    public FactCollection add(Fact fact) {
        Fact[] newFacts = new Fact[facts.length+1];
        System.arraycopy(facts,0,newFacts,0,facts.length);
        newFacts[facts.length] = fact;
        return new FactArray(newFacts);
    }

    public Iterator iterator() {
        return new ArrayIterator(facts);
    }

    /**
     * Returns the internal array itself, so changes to it are seen by this collection.
     */
    public Fact[] asArray() {
        return facts;
    }

}
