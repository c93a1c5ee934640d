/*
 * Declares one boolean visit method per domain element kind, DiscreteValue and ValueRange.
 */
package com.sellenia.knowledgebase;

import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;

public interface ValueDomainVisitor {

    boolean visit(DiscreteValue discreteValue);
    
    boolean visit(ValueRange valueRange);

}
