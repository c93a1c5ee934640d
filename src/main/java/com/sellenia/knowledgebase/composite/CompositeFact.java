/*
 * Models a fact built from child facts held in a FactCollection, and answers structural queries
 * (size, tree size, depth, atomic-fact walks) by passing them to each child. Its core is iterate,
 * a resumable backtracking search in which a CompositeFactItinerary records one sub-itinerary per
 * child visited. Passing a returned itinerary back in resumes the search from the last child. A
 * shared FactIterateState carries the assignment chain, the consequent flag and the abort signal
 * between children. Subclasses choose through getIterateAll and isConsequent whether every child
 * must yield a result or children are tried in turn.
 */
package com.sellenia.knowledgebase.composite;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.AssignmentChainOperation;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactIterateState;
import com.sellenia.knowledgebase.FactItinerary;
import com.sellenia.knowledgebase.FactOperation;
import com.sellenia.knowledgebase.FactPredicate;
import com.sellenia.knowledgebase.util.AtomicFactChainIterator;

import java.util.Iterator;

import org.apache.commons.collections.IteratorUtils;

/** 
 * Base class for facts composed of child facts
 */

public abstract class CompositeFact implements Fact {
    /**
     * Null until children are set or the first fact is added; every reader here treats null as
     * having no children.
     */
    protected FactCollection factSet;

    public CompositeFact() {
        super();
        factSet = null;
    }

    public CompositeFact(FactCollection factSet) {
        super();
        this.factSet = factSet;
    }

    protected void setChildren(FactCollection children) {
        factSet = children;
    }
    
    
    public Iterator chainIterator() {
        return new AtomicFactChainIterator(this);
    }

    public void addFact(Fact fact) {
        // add returns the collection to keep, so the field is reassigned; a FactList is created
        // lazily on the first add.
        factSet = (factSet != null ? factSet : new FactList()).add(fact);
    }

    public int size() {
        return factSet != null ? factSet.size() : 0;
    }

    /**
     * Sums the children's tree sizes only, so a composite with no children gives 0.
     */
    public int treeSize() {
        int count = 0;
        Iterator iter = childIterator();
        while ( iter.hasNext() ) {
            count += ((Fact)iter.next()).treeSize();
        }
        return count;
    }

    /**
     * Starts at 1, so an empty composite reports depth 1; otherwise it is the deepest child's
     * depth, with no level added for this node.
     */
    public int treeDepth() {
        int deepest = 1;
        for ( Iterator iter = childIterator(); iter.hasNext(); ) {
            deepest = Math.max(deepest,((Fact)iter.next()).treeDepth());
        }
        return deepest;
    }    

    public Iterator childIterator() {
        return factSet != null ? factSet.iterator() : IteratorUtils.EMPTY_ITERATOR;
    }

    /**
     * Skips up to index children; an index past the end gives an exhausted iterator rather than an
     * error, e.g. index 5 on three children returns an iterator whose hasNext is false.
     */
    public Iterator childIterator(final int index) {

        Iterator iter = childIterator();
        for ( int i = 0; i < index && iter.hasNext(); ++i ) {
            iter.next();
        }
        return iter;
    }

    /**
     * Stops at the first child whose walk returns false and passes false up; true means every
     * child finished.
     */
    public boolean forEachAtomicFact(FactOperation operation) {

        Iterator iter = childIterator();
        while ( iter.hasNext() ) {
            if ( !((Fact)iter.next()).forEachAtomicFact(operation) ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns whether all children are iterated through; by default
     * this is the case when not iterating a consequent.
     */
    protected boolean getIterateAll(boolean consequent) {
        return !consequent;
    }

    /**
     * Hook for subclasses to mark individual children as consequent; the default passes the
     * caller's flag through for every index.
     */
    protected boolean isConsequent(int index, boolean consequent) {
        return consequent;
    }

    public FactItinerary iterate(FactItinerary itinerary) {
        return iterate(itinerary, new FactIterateState());
    }

    /**
     * A null itinerary starts a fresh search; a non-null one must be a CompositeFactItinerary from
     * an earlier call and resumes it. Returns null when no further result exists or the state was
     * aborted.
     */
    public FactItinerary iterate(FactItinerary factItinerary, FactIterateState state) {

        if ( (size() == 0) || state.isAborted() ) {
            return null;
        }        

        // Saved so the first child, and each child restarted from scratch, begin from the caller's
        // chain rather than one left by another child.
        AssignmentChain stateChain = state.getChain();

        CompositeFactItinerary itinerary = (CompositeFactItinerary)factItinerary;

        boolean consequent = state.isConsequent();
        
        boolean iterateAll = getIterateAll(consequent);

        FactItinerary subItinerary = null;
        
        Fact subFact;

        Iterator subIter = null;
        
        boolean first = itinerary == null;

        boolean more = true;

        boolean backward;

        int last;

        if ( first ) {
            itinerary = new CompositeFactItinerary(factSet.asArray());
        }

        do {
            if ( iterateAll ) {

                // On resume, start by backtracking into the last child so it produces a new result
                // instead of repeating the previous one.
                backward = !first;

                do {

                    if ( backward ) {
                        // Backtracked past the first child, so every combination is exhausted.
                        if ( itinerary.isEmpty() ) {
                            return null;
                        }            
                        
                        subItinerary = itinerary.popItinerary();
                        if ( subItinerary == null ) {
                            System.err.println("subItinerary==null?");
                            continue;
                        }
                    }
                    else {
                        subItinerary = null;
                    }

                    subFact = itinerary.getNextFact();

                    // Each child extends the chain of the previous successful child; only the
                    // first child uses the caller's chain.
                    if ( itinerary.isEmpty() ) {
                        state.setChain(stateChain);
                    }
                    else {
                        state.setChain(itinerary.getLastChain());
                    }
                    state.setConsequent(isConsequent(itinerary.getItineraryCount(),consequent));

                    subItinerary = subFact.iterate(subItinerary,state);

                    if ( state.isAborted() ) {
                        return null;
                    }

                    // Success moves forward to the next child and failure backtracks to the
                    // previous one. With three children where the second fails, the first is
                    // popped and retried, repeating until all three are pushed.
                    if ( subItinerary != null ) {
                        backward = false;
                        itinerary.pushItinerary(subItinerary);
                    }
                    else {
                        backward = true;
                    }
                    
                } while ( !itinerary.isFull() );
                
            }
            else {
                // Only one child result is needed here: resume the child that gave the last
                // result, then try later children from scratch.
                last = itinerary.getItineraryCount();

                if ( !first ) {    
                    if ( last == 0 ) {
                        System.err.println("last==0");
                        return null;
                    }
                    subItinerary = itinerary.popItinerary();
                }

                subFact = itinerary.getNextFact();
                
                state.setConsequent(isConsequent(last-1,consequent));
                subItinerary = subFact.iterate(subItinerary,state);
                if ( state.isAborted() ) {
                    return null;
                }

                // Pushed even when null; the loop below then tries the remaining children, each
                // with the caller's chain and no prior itinerary.
                itinerary.pushItinerary(subItinerary);

                while ( subItinerary == null && !itinerary.isFull() ) {
                    subFact = itinerary.getNextFact();
                    assert subFact != null;
                    state.setConsequent(isConsequent(itinerary.getItineraryCount(),consequent));
                    state.setChain(stateChain);
                    subItinerary = subFact.iterate(null,state);

                    itinerary.pushItinerary(subItinerary);                    
                }

                if ( subItinerary == null ) {
                    return null;
                }

            }
            // more is cleared after one pass, so the outer loop body runs once per call.
            more = false;
            first = false;
            
        } while ( more );

        return itinerary;
    }

    public boolean forEachChain(AssignmentChainOperation operation) {

        // Runs a single iterate pass from a fresh state carrying the operation; the result is true
        // unless that pass aborted the state.
        FactIterateState state = new FactIterateState();
        state.setOperation(operation);
        iterate(null,state);
        
        return !state.isAborted();
    }

    public boolean forEachChain(AssignmentChainOperation operation, FactPredicate predicate) {
        return false;
    }

}
