package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.KnowledgeBaseView;

import java.util.Comparator;

/** Comparator of a KnowledgeBase view. Subclasses should define
 *  a compare method used for comparing tuples. When tuple's are compared 
 *  the values of KnowledgeBaseView on tuples are accessible.
 */
public abstract class KnowledgeBaseViewComparator
   implements Comparator
{
    /**
     * Stays null until setKnowledgeBaseView is called, so compare must not rely on it before then.
     */
    protected KnowledgeBaseView kbView = null;

    public void setKnowledgeBaseView( KnowledgeBaseView kbView )
    {
        this.kbView = kbView;
    }
}
