package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactPredicate;

/**
 * FactTypePredicate explicitly tests whether given fact
 * is of given type. 
 * <p>
 * Note: IT IS FASTER TO DO EXPLICITLY INSTANCEOF TEST IN A FACT
 * PREDICATE THAN UTILIZING THIS CLASS! This class is here mostly
 * for use in cases were one wants explicitly specify a predicate
 * for finding given kind of facts.
 * <p>
 *
 * @see com.sellenia.knowledgebase.Fact
 */
public class FactTypePredicate implements FactPredicate {

    /** The fact type. */
    private Class factType;

    /** Create a fact type predicate with given type.*/
    public FactTypePredicate(Class factType) {
        this.factType = factType;
    }

    // Implements the FactPredicate interface.
    public boolean evaluate(Fact fact) {
        // True for the given class and any subclass or implementing class. Class.isInstance gives
        // false for a null fact.
        return factType.isInstance(fact);
    }

} // End of class FactTypePredicate
