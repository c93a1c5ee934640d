/*
 * Builds a properties view by passing a PropertiesViewSetup's domain, variables and mandatory
 * flags to the document; any other key type yields null.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewFactory;

/**
 * Creates properties view from <code>PropertiesViewSetup</code>s.
 * 
 */
public class PropertiesViewFactory implements KnowledgeBaseViewFactory
{

    public KnowledgeBaseView createView(Object key, KnowledgeBaseDocument kb)
    {
        if (!(key instanceof PropertiesViewSetup))
            return null;
        PropertiesViewSetup setup = (PropertiesViewSetup) key;
        // The mandatory array is null when the setup came from the two-argument constructor.
        return kb.createPropertiesView(setup.getDomain(), setup.getVariables(), setup
                .getMandatory(), null);
    }

}
