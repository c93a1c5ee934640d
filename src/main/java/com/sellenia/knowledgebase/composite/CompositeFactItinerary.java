/*
 * Pairs the children of a composite fact with a stack of their itineraries. Here count is both the
 * stack depth and the index of the next child to iterate, since getNextFact returns facts[count].
 * Pushing a non-null itinerary copies its chain into this itinerary, so the composite's chain is
 * that of the last successful child.
 */
package com.sellenia.knowledgebase.composite;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactItinerary;

/**
 * Describes the iterator used to iterate a composite fact
 * @see CompositeFact#iterate(FactItinerary,FactIterateState)
 * @see FactItinerary
 */

public class CompositeFactItinerary extends FactItinerary {
    private Fact[] facts;
    private FactItinerary[] itineraries;
    private int count;

    public CompositeFactItinerary(Fact[] facts) {
        this.facts = facts;
        this.itineraries = new FactItinerary[facts.length];
        count = 0;
    }

    public Fact getFact(int index) {
        return facts[index];
    }

    public FactItinerary getItinerary(int index) {
        return itineraries[index];
    }

    public void setItinerary(int index, FactItinerary itinerary) {
        itineraries[index] = itinerary;
    }

    public int getItineraryCount() {
        return count;
    }

    /**
     * A null entry still advances count, marking that child as finished; pushing when full throws
     * ArrayIndexOutOfBoundsException.
     */
    public void pushItinerary(FactItinerary itinerary) {
        itineraries[count++] = itinerary;
        if ( itinerary != null ) {
            setChain(itinerary.getChain());
        }
    }

    public FactItinerary popItinerary() {
        return itineraries[--count];
    }

    public AssignmentChain getLastChain() {
        return isEmpty() ? null : itineraries[count-1].getChain();
    }

    public Fact getNextFact() {
        return facts[count];
    }

    public boolean isFull() {
        return count >= itineraries.length;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

}
