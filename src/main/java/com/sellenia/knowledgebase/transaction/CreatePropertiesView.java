/*
 * Transaction operation that asks the knowledge base for a properties view over a fact domain and
 * hands the view back as the transaction's data. The variables, the mandatory flags and the
 * comparator are passed through unchanged.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.Variable;

import java.util.Comparator;

public class CreatePropertiesView implements KnowledgeBaseOperation
{
    protected FactDomain domain;
    protected Variable[] viewedVariables;
    protected Comparator comparator;
    private boolean[] mandatory;

    public CreatePropertiesView(FactDomain domain,
                      Variable[] viewedVariables,
                      boolean[] mandatory,
                      Comparator comparator)
    {
        this.domain = domain;
        this.viewedVariables = viewedVariables;
        this.mandatory = mandatory;
        this.comparator = comparator;
    }

    /**
     * Runs against the KnowledgeBase interface directly, unlike CreateView, which requires the
     * KnowledgeBaseImp implementation.
     */
    public void perform(KnowledgeBase knowledgeBase,
        KnowledgeBaseTransaction transaction)
    {
        KnowledgeBaseView view =
            knowledgeBase.createPropertiesView(domain,
                viewedVariables, mandatory, comparator);
        // The caller reads the view from the transaction's data once the operation has run.
        transaction.setData(view);
    }
}
