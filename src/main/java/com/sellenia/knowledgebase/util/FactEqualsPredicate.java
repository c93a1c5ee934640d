package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactPredicate;

/**
 * FactEqualsPredicate is a predicate for evaluating whether given fact equals
 * to this predicate's fact. Typically this predicate is used when
 * utilized in view.getFacts and other similar methods.
 * <p>
 *
 * @see com.sellenia.knowledgebase.KnowledgeBaseView#getFacts(FactPredicate)
 */
public class FactEqualsPredicate implements FactPredicate {

    /** The fact to match with. */
    private Fact template;

    /**
     * Create fact match predicate for given fact.
     * Predicate will return true, if evaluated facts
     * equals to given fact.
     */
    public FactEqualsPredicate(Fact fact) {
        template = fact;
    }

    // Implements the FactPredicate interface.
    public boolean evaluate(Fact fact) {
        // Calls equals on the evaluated fact, so that fact's class decides equality. A null fact
        // argument throws NullPointerException.
        return fact.equals(template);
    }

} // End of class FactEqualsPredicate
