/*
 * Walks the chains of a sequence of knowledge base subsets, one subset after another, by calling
 * each subset's fact iterate method with one shared iterate state, and skips chains outside a
 * domain when one is given. It keeps one chain of lookahead: findNext runs in the constructor and
 * again after each next, so hasNext only checks whether an itinerary is pending.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.FactIterateState;
import com.sellenia.knowledgebase.FactItinerary;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class KnowledgeBaseSubsetIterator implements Iterator {
    private Iterator factsIter;
    private KnowledgeBaseSubset current;
    private FactIterateState state;
    private FactItinerary itenary;
    private FactDomain domain;

    public KnowledgeBaseSubsetIterator(Iterator factsIter) {
        this(factsIter, null);
    }
    
    public KnowledgeBaseSubsetIterator(Iterator factsIter, FactDomain domain) {
        this.factsIter = factsIter;

        state = new FactIterateState();
        this.domain = domain;
        
        if (domain != null) {
            state.setPredicate(domain);
        }
        findNext();
    }

    /**
     * The same state object is reused for every iterate call, so its chain and consequent flag are
     * reset before each call.
     */
    private FactIterateState getIterateState() {
        state.setChain(null);
        state.setConsequent(true);
        return state;
    }
    
    private boolean findNext() {
        boolean ok;
        do {
            ok = false;
            if (itenary != null) {
                // Resumes from the previous itinerary; a null result means the current subset is
                // exhausted and the next one must be fetched.
                itenary = current.getFacts().iterate(itenary, getIterateState());
                if (itenary == null)
                    current = null;
            }
            if (itenary == null) {
                boolean found = false;
                while (!found && factsIter.hasNext()) {
                    current = (KnowledgeBaseSubset) factsIter.next();
                    // Null entries and subsets whose own fact list is empty are skipped.
                    if (current != null && current.getFacts().size() > 0)
                        found = true;
                }

                if (found) {
                    itenary = 
                        current.getFacts().iterate(null, getIterateState());
                } else {
                    itenary = null;
                    return false;
                }
            }
            if (itenary != null) {
                // Without a domain every chain is accepted; otherwise the loop repeats until a
                // contained chain is found or the subsets run out.
                ok = domain != null ? domain.contains(itenary.getChain()): true;
            } else 
                ok = false;
        } while(!ok);
        return true;
    }

    public boolean hasNext() {
        return itenary != null;
    }

    public Object next() {
        if (itenary == null)
            throw new NoSuchElementException();
        AssignmentChain chain = itenary.getChain();
        findNext();
        return chain;
    }

    public void remove() {
        throw new UnsupportedOperationException("Method remove() not yet implemented.");
    }

}
