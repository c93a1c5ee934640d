/*
 * Declares child storage for composite facts; add returns the collection callers must keep.
 */
package com.sellenia.knowledgebase.composite;

import com.sellenia.knowledgebase.Fact;

import java.util.Iterator;

public interface FactCollection {

    public int size();

    public FactCollection add(Fact fact);

    public Iterator iterator();

    public Fact[] asArray();

}
