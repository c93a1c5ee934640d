/*
 * Value domain over ordered values that can also be edited and queried by whole ranges, and that
 * reports its lowest and highest boundaries.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;

public interface OrderedValueDomain extends ValueDomain {

    public boolean includes(ValueRange range);
    
    public void include(ValueRange range);
    
    public void exclude(ValueRange range);
    
    public Value getLowerBound();
    
    public Value getUpperBound();

}
