package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactOperation;
import com.sellenia.knowledgebase.FactPredicate;

/**
 * FactLeafPredicate object contains a simple atomic fact predicate
 * which can be used to find all composite facts which contain at
 * least one atomic fact that matches given predicate. This can
 * easily be implemented, because {@link Fact#forEachAtomicFact} requires
 * a {@link FactOperation} instance, which returns false, if it found
 * what it was looking for.
 *
 * @see com.sellenia.knowledgebase.KnowledgeBaseView#getFacts(FactPredicate)
 */
public class FactLeafPredicate implements FactPredicate, FactOperation {

    /** The fact predicate to examine atomic facts. */
    private FactPredicate predicate;

    /** Create fact predicate for checking for atomic facts with given predicate. */
    public FactLeafPredicate(FactPredicate predicate) {
        this.predicate = predicate;
    }

    /** Inverse results from fact predicate and return it. */
    public boolean perform(Fact fact) {
        // Returns false on a match, which makes forEachAtomicFact stop at the first matching
        // atomic fact.
        return !predicate.evaluate(fact);
    }

    /** Implements the FactPredicate interface. */
    public boolean evaluate(Fact fact) {
        // True exactly when forEachAtomicFact returns false, meaning some atomic fact matched. A
        // fact with no matching leaf gives false.
        return !fact.forEachAtomicFact(this);
    }

} // End of class FactLeafPredicate
