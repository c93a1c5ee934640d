/*
 * Declares a single callback method that receives a ValueFactory.
 */
package com.sellenia.knowledgebase;

public interface ValueFactoryListener {

    void newValueAvailable(ValueFactory factory);

}
