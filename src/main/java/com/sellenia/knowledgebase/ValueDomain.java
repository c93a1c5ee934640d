/*
 * Declares operations on a domain of values: including or excluding another domain, inclusion
 * tests, union, intersection, copying, clearing and visiting.
 */
package com.sellenia.knowledgebase;

public interface ValueDomain {

    void include(ValueDomain other);

    void exclude(ValueDomain other);

    boolean includes(Value value);

    boolean includes(ValueDomain other);

    ValueDomain union(ValueDomain other);
    
    ValueDomain intersection(ValueDomain other);

    ValueDomain createCopy();

    void clear();

    boolean visit(ValueDomainVisitor visitor);

}
