/*
 * Variable whose value domain is a discrete domain, which is created by createDomain.
 */
package com.sellenia.knowledgebase.variable;

import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.value.DiscreteValueDomainImp;

/**
 * Each call to createDomain returns a new DiscreteValueDomainImp.
 */
public class DiscreteVariable extends AbstractVariable {

    public DiscreteVariable() {
    }

    public DiscreteVariable(String name) {
        super(name);
    }

    public ValueDomain createDomain() {
        return new DiscreteValueDomainImp();
    }
}
