/*
 * Declares a variable with a name that can create a ValueDomain.
 */
package com.sellenia.knowledgebase;

public interface Variable {

    public String getName();

    public ValueDomain createDomain();

}
