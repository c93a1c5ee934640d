/*
 * Wraps a knowledge base view as a discrete, one-dimensional value that prints as the fixed text
 * "View".
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.Value;

public class ViewValue extends AbstractValue implements DiscreteValue {

    private KnowledgeBaseView view;
    
    public ViewValue() {}
    
    public ViewValue(KnowledgeBaseView view) {
        this.view = view;
        assert view != null;
    }
    
    public KnowledgeBaseView getView() {
        return view;
    }
    
    @Override
    public Value createCopy() {
        return new ViewValue(view);
    }
    
    public int hashCode() {
        // The hash comes from the wrapped view, so a copy has the same hash but is still unequal,
        // because equality is by identity.
        return view.hashCode();
    }

    // Identity comparison only
    public boolean equals(Object val) {
        // Even a copy made by createCopy that wraps the same view is not equal to the original.
        return this == val;
    }

    public int getDimensions() {
        return 1;
    }
    
    public String getStringValue(int dimension) {
        return "View";
    }

    public String toString() {
        return "View";
    }
}
