package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactPredicate;

/**
 * MultiFactPredicate aggregates multiple predicates together, returning true
 * only if all of the predicates return true.
 * <p>
 *
 * @see com.sellenia.knowledgebase.KnowledgeBaseView#getFacts(FactPredicate)
 */
public class MultiFactPredicate implements FactPredicate {

    /** The predicates to evaluate. */
    private FactPredicate [] predicates;

    /** Create a multi-fact predicate using array of predicates. */
    public MultiFactPredicate(FactPredicate [] predicates) {
        this.predicates = predicates;
    }

    // Implements the FactPredicate interface.
    public boolean evaluate(Fact fact) {
        // An empty array accepts every fact. Evaluation stops at the first false, so later
        // predicates are not called for that fact.
        for (int i = 0; i < predicates.length; ++i) {
            if (!predicates[i].evaluate(fact)) {
                return false;
            }
        }
        return true;
    }

} // End of class MultiFactPredicate
