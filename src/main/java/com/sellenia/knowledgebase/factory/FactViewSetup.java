/*
 * Key type marking a domain-and-variables setup for FactViewFactory; it inherits equality and
 * hashing unchanged and only alters the name that toString prints.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.Variable;

/**
 * Setup parameters for an 'ordinary' <code>KnowledgeBaseView</code> used by
 * <code>FactViewFactory</code>.
 * 
 */
public class FactViewSetup extends KnowledgeBaseViewSetup
{

    public FactViewSetup(FactDomain domain, Variable[] variables)
    {
        super(domain, variables);
    }

    protected String getToStringName()
    {
        return "FactViewSetup";
    }
}
