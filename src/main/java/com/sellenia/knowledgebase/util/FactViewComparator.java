package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.MultiDimensional;

import java.util.Comparator;

/**
 * FactViewComparator is a {@link java.util.Comparator} implementation
 * for performing sorting of facts in a {@link com.sellenia.knowledgebase.KnowledgeBaseView}.
 * The sort performed works by comparing both multi-dimensional objects
 * in the given dimension (equals variable).
 * <p>
 *
 * @see com.sellenia.knowledgebase.KnowledgeBaseView
 */
public class FactViewComparator implements Comparator {

    /** The dimension index. */
    private int dimension;

    /** Create a fact comparator which uses values from given dimension. */
    public FactViewComparator(int dimension) {
        this.dimension = dimension;
    }

    // Implements the Comparator interface.
    public int compare(Object object1, Object object2) {
        // Both objects must implement MultiDimensional, otherwise a ClassCastException is thrown.
        // Ordering within the dimension is left to compareTo.
        return ((MultiDimensional)object1).compareTo((MultiDimensional)object2, dimension);
    }

} // End of class FactViewComparator
