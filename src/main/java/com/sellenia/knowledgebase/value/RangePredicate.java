/*
 * Single-method test that accepts or rejects a ValueRange.
 */
package com.sellenia.knowledgebase.value;

public interface RangePredicate {

    public boolean evaluate(ValueRange range);
}
