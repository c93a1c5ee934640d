/*
 * Mutable FactCollection over a LinkedList: add changes this list and returns it, and the
 * constructor copies the given collection.
 */
package com.sellenia.knowledgebase.composite;

import com.sellenia.knowledgebase.Fact;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class FactList implements FactCollection {
    private LinkedList factList;
    
    public FactList(Collection facts) {
        factList = new LinkedList(facts);
    }

    public FactList() {
        factList = new LinkedList();
    }

    public FactCollection add(Fact fact) {
        factList.add(fact);
        return this;
    }

    public int size() {
        return factList.size();
    }

    public Iterator iterator() {
        return factList.iterator();
    }

    /**
     * Builds a new array in list order on each call, so edits to it do not affect the list.
     */
    public Fact[] asArray() {
        Fact[] facts = new Fact[factList.size()];
        Iterator iter = factList.iterator();
        int i = 0;
        while ( iter.hasNext() ) {
            facts[i] = (Fact)iter.next();
            ++i;
        }
        return facts;
    }

}
