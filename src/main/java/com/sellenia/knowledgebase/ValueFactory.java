/*
 * Declares value creation plus adding and removing ValueFactoryListener callbacks.
 */
package com.sellenia.knowledgebase;

public interface ValueFactory {

    Value createValue();

    void addListener(ValueFactoryListener listener);

    void removeListener(ValueFactoryListener listener);
    
}
