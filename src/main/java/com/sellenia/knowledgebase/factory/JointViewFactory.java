/*
 * Builds a joint view from a JointViewSetup by asking the pool for the two sub-views named by its
 * nested setups and combining them over the join variables and the setup's viewed variables. The
 * document argument is not used, so nested setups may be of any type some registered factory
 * accepts.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewFactory;
import com.sellenia.knowledgebase.pool.KnowledgeBaseViewPool;
import com.sellenia.knowledgebase.view.JointKnowledgeBaseView;

/**
 * Creates <code>JointKnowledgeBaseView</code>s from
 * <code>JointViewSetup</code>s.
 * 
 */
public class JointViewFactory implements KnowledgeBaseViewFactory
{

    /**
     * Pool used to turn the two nested setups into views; the deployer passes in the pool it
     * registers this factory with.
     */
    private KnowledgeBaseViewPool viewPool;

    public JointViewFactory(KnowledgeBaseViewPool viewPool)
    {
        this.viewPool = viewPool;
    }

    public KnowledgeBaseView createView(Object key, KnowledgeBaseDocument kb)
    {
        if (!(key instanceof JointViewSetup))
            return null;
        JointViewSetup setup = (JointViewSetup) key;
        KnowledgeBaseView view1 = viewPool.createView(setup.getSetup1());
        KnowledgeBaseView view2 = viewPool.createView(setup.getSetup2());
        return new JointKnowledgeBaseView(view1, view2, setup.getJoinVariables(), setup
                .getVariables(), null);
    }

}
