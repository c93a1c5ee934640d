package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChainOperation;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.KnowledgeBase;

/**
* Operation. Performs an operation for all the AssignmentChains
* that belong to a specified FactDomain, or for all chains if no
* domain is given.
*/
public class ForEachChain implements KnowledgeBaseOperation
{
    protected FactDomain domain;
    protected AssignmentChainOperation operation;

    public ForEachChain(FactDomain domain,
        AssignmentChainOperation operation)
    {
        this.domain = domain;
        this.operation = operation;
    }

    public void perform(KnowledgeBase knowledgeBase,
                        KnowledgeBaseTransaction transaction)
    {
        // The initial true is always overwritten by one of the branches.
        boolean returnValue = true;
        if (this.domain != null) {
            returnValue = knowledgeBase.forEachChain(domain, operation);
        } else {
            returnValue = knowledgeBase.forEachChain(operation);
        }
        // The boolean result is returned boxed as the transaction's data, so callers must unbox
        // it.
        transaction.setData(new Boolean(returnValue));
    }
}
