package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.TupleOperation;
import com.sellenia.knowledgebase.Value;

/**
 * TupleFinder searches for a tuple with given dimension value. If found,
 * stores the reference to the tuple and return, otherwise continues.
 * Here is an example of how to this class can be used to find for a
 * matching room tuple:
 * <pre>
 *
 *  TupleFinder finder = new TupleFinder();
 *  // Search for a room with unique id match:
 *  Tuple tuple = finder.findTuple(kbView, roomDim, uniqueId);
 *  if (tuple != null) {
 *      ...
 *  }
 * </pre>
 * <p>
 *
 * @see com.sellenia.knowledgebase.Tuple
 */
public class TupleFinder implements TupleOperation {

    /** Tuple found during search/perform call, null if none found. */
    private Tuple found = null;

    /** The index of search dimension. */
    private int index;

    /** The search value. */
    private Value value;

    /**
     * Search for a tuple with given value in given dimension. Returns
     * a reference to the first match, or null.
     * @param view View on which to perform the search.
     * @param index The index of the search dimension.
     * @param value The value to search for.
     * @return The first tuple matching the search or null.
     */
    public synchronized Tuple findTuple(KnowledgeBaseView view, int index, Value value) {
        // Synchronized because the search index, value and result are held in fields. Concurrent
        // searches on one finder would otherwise overwrite each other.
        this.index = index;
        this.value = value;
        // Cleared so a result from an earlier search is not returned.
        found = null;
        view.forEachTuple(this);
        return found;
    }

    // Implements the TupleOperation interface.
    public boolean perform(Tuple tuple) {
        // Once a tuple is found, returning false asks forEachTuple to stop, so only the first
        // match is kept.
        if (found != null) {
            return false;
        }
        // Calls equals on the tuple's value, so a null value in the searched dimension throws
        // NullPointerException.
        if (tuple.getValue(index).equals(value)) {
            found = tuple;
            return false;
        }
        return true;
    }

} // End of class TupleFinder
