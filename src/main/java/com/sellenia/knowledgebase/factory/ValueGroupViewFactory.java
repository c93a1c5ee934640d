/*
 * Turns a ValueGroupViewSetup into a view over one value group: it looks up the document's
 * grouping by the variable's name, finds the named group in it and wraps that group in a
 * ValueGroupView.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewFactory;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.view.ValueGroupView;

/**
 * Creates view from <code>ValueGroupViewSetup</code>s.
 * 
 */
public class ValueGroupViewFactory implements KnowledgeBaseViewFactory
{

    public KnowledgeBaseView createView(Object key, KnowledgeBaseDocument kb)
    {
        if (!(key instanceof ValueGroupViewSetup))
            return null;
        ValueGroupViewSetup setup = (ValueGroupViewSetup) key;
        Variable variable = setup.getVariable();
        ValueGrouping grouping = kb.getGrouping(variable.getName());
        ValueGroup selectedGroup = grouping.findGroup(setup.getGroupName());
        // An unknown group name gives null, the same result as an unsupported key.
        if (selectedGroup != null) {
            return new ValueGroupView(selectedGroup);
        } else
            return null;
    }
}
