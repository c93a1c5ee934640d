package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.value.OrderedValue;

import java.util.Comparator;

/**
 * TupleComparator is a {@link java.util.Comparator} implementation
 * for performing sorting of tuples in a {@link com.sellenia.knowledgebase.KnowledgeBaseView}.
 * The sort performed works by selecting given dimension (equals variable)
 * from both tuples and comparing those values to each other as
 * ordered values.
 * <p>
 *
 * @see com.sellenia.knowledgebase.KnowledgeBaseView
 */
public class TupleComparator implements Comparator {

    /** The dimension index. */
    private int index;

    /** Create a tuple comparator which uses values from given dimension. */
    public TupleComparator(int index) {
        this.index = index;
    }

    // Implements the Comparator interface.
    public int compare(Object object1, Object object2) {
        Value value1 = ((Tuple)object1).getValue(index);
        Value value2 = ((Tuple)object2).getValue(index);
        // Both values in the dimension must be OrderedValue instances, otherwise a
        // ClassCastException is thrown. The order is whatever OrderedValue.compareTo defines.
        return ((OrderedValue)value1).compareTo((OrderedValue)value2);
    }

} // End of class TupleComparator
