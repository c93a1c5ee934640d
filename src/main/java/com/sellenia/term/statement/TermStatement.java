package com.sellenia.term.statement;

import com.sellenia.term.TermMap;

/**
 * A statement over terms.
 */
public interface TermStatement {

    /**
     * Returns whether the statement holds for the given term map.
     */
    boolean evaluate(TermMap termMap);

}
