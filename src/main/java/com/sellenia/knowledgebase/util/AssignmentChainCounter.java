package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.AssignmentChainOperation;

/**
 * A basic assignment chain operation for calculating the number of
 * assignment chains in an assignment chain iterator.
 * <p>
 *
 * @see com.sellenia.knowledgebase.Fact#forEachChain
 */
public class AssignmentChainCounter implements AssignmentChainOperation {

    /** Count of assignment chains. */
    private int count = 0;

    // Implements the AssignmentChainOperation interface.
    public boolean perform(AssignmentChain chain) {
        // Returning true keeps the iteration going over every chain. The count accumulates across
        // runs until reset is called.
        ++count;
        return true;
    }

    /** Reset chain count to zero. */
    public void reset() {
        count = 0;
    }

    /** Get number of assignment chains encountered so far. */
    public int getCount() {
        return count;
    }

} // End of class AssignmentChainCounter
