/*
 * Variable whose value domain is an ordered domain, which is created by createDomain.
 */
package com.sellenia.knowledgebase.variable;

import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.value.OrderedValueDomainImp;

/**
 * Each call to createDomain returns a new OrderedValueDomainImp.
 */
public class ContinuousVariable extends AbstractVariable {

    public ContinuousVariable() {
    }

    public ContinuousVariable(String name) {
        super(name);
    }

    public ValueDomain createDomain() {
        return new OrderedValueDomainImp();
    }
}
