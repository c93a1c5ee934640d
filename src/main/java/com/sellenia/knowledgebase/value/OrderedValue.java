/*
 * Marker for values that can be ordered, joining Value with Comparable; IntValue, LongValue and
 * PositionValue implement it.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public interface OrderedValue extends Value, Comparable {

}
