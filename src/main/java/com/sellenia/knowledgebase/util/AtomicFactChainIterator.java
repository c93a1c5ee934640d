package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactIterateState;
import com.sellenia.knowledgebase.FactItinerary;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * AtomicFactChainIterator iterates through the assignment chains
 * of a fact by repeatedly asking the fact for its next itinerary.
 * <p>
 *
 * @see com.sellenia.knowledgebase.Fact
 */
public class AtomicFactChainIterator implements Iterator {

    /** The fact whose chains are iterated. */
    private Fact rootFact;

    /** The current position in the iteration. */
    private FactItinerary itinerary;

    /** The state of the iteration. */
    private FactIterateState state;

    /** Create iterator for given fact. */
    public AtomicFactChainIterator(Fact fact) {
        rootFact = fact;
        state = new FactIterateState();
        // A null itinerary starts the iteration at the first chain. A null result means the fact
        // has no chains at all.
        itinerary = fact.iterate(null, state);
    }

    // Implements the Iterator interface.
    public boolean hasNext() {
        // A null itinerary marks the end of the chains.
        return itinerary != null;
    }

    // Implements the Iterator interface.
    public Object next() {
        if (itinerary == null) {
            throw new NoSuchElementException();
        }
        // The chain is taken before advancing, because the next iterate call moves past this
        // itinerary.
        AssignmentChain chain = itinerary.getChain(); 
        // State is cleared before each step so that the next iterate call starts from a fresh
        // state.
        state.reset();
        itinerary = rootFact.iterate(itinerary, state);
        return chain;
    }

    // Implements the Iterator interface.
    public void remove() {
        throw new UnsupportedOperationException("Method remove() not yet implemented.");
    }

} // End of class AtomicFactChainIterator
