/*
 * Transaction operation that builds a view of a fact domain on the KnowledgeBaseImp implementation
 * and stores it as the transaction's data. The constructor used decides which createView overload
 * runs: the three-argument one leaves mandatoryVariables null, which selects the overload without
 * mandatory flags.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;

import java.util.Comparator;

public class CreateView implements KnowledgeBaseOperation
{
    protected FactDomain domain;
    protected Variable[] viewedVariables;
    protected Comparator comparator;
    /**
     * Null means no mandatory flags were supplied; perform checks this to choose the overload.
     */
    private boolean[] mandatoryVariables;

    public CreateView(FactDomain domain,
                      Variable[] viewedVariables,
                      Comparator comparator)
    {
        this.domain = domain;
        this.viewedVariables = viewedVariables;
        this.comparator = comparator;
        this.mandatoryVariables = null;
    }

    public CreateView(FactDomain domain,
            Variable[] viewedVariables,
            boolean[] mandatoryVariables,
            Comparator comparator)
    {
        this.domain = domain;
        this.viewedVariables = viewedVariables;
        this.comparator = comparator;
        this.mandatoryVariables = mandatoryVariables;
    }

    public void perform(KnowledgeBase knowledgeBase,
        KnowledgeBaseTransaction transaction)
    {
        KnowledgeBaseView view;
        // A four-argument construction given a null array also lands here and behaves like the
        // three-argument constructor.
        if (this.mandatoryVariables == null) {
            view = ((KnowledgeBaseImp)knowledgeBase).createView(
                domain, viewedVariables, comparator);
        } else {
            view = ((KnowledgeBaseImp)knowledgeBase).createView(
                    domain, viewedVariables, mandatoryVariables, comparator);
        }
        // The view is handed back through the transaction's data.
        transaction.setData(view);
    }
}
