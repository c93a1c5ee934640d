/*
 * Implements KnowledgeBaseView as a view that never holds tuples: listener registration does
 * nothing, and tuple queries report an empty list, size 0 and null domains. Only an optional
 * variables array is kept, and only getVariables and getVariableIndex consult it.
 */
package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.TupleOperation;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;

import java.util.Collections;
import java.util.List;

public class EmptyKnowledgeBaseView
    implements KnowledgeBaseView
{
    /**
     * Shared instance with no variables, so getVariables returns null and getVariableIndex returns
     * -1.
     */
    public static final EmptyKnowledgeBaseView instance = new EmptyKnowledgeBaseView();

    private Variable[] variables;

    public EmptyKnowledgeBaseView()
    {
    }

    public EmptyKnowledgeBaseView(Variable[] variables)
    {
	this.variables = variables;
    }

    public void addListener(KnowledgeBaseViewListener listener)
    {
    }

    public void addListenerUnsafe(KnowledgeBaseViewListener listener)
    {
    }

    public void removeListener(KnowledgeBaseViewListener listener)
    {
    }

    public Variable[] getVariables()
    {
	return variables;
    }

    public List getTuples()
    {
	return Collections.EMPTY_LIST;
    }

    public boolean forEachTuple(TupleOperation op)
    {
	return true;
    }

    public int size()
    {
	return 0;
    }

    public void sort(int index)
    {
    }

    public boolean isColumnEditable(int columnIndex)
    {
	return false;
    }

    /**
     * Returns -1 when no variables were given; otherwise returns the position of the first equal
     * variable.
     */
    public int getVariableIndex(Variable variable)
    {
	if (variables != null) {
	    for (int i = 0; i < variables.length; i++) {
		if (variables[i].equals(variable)) {
		    return i;
		}
	    }
	}	
	return -1;
    }

    /**
     * Returns null even when variables were given, so lookup by name never finds anything here.
     */
    public Variable getVariable(String name)
    {
	return null;
    }

    public ValueDomain getValueDomain(int index)
    {
	return null;
    }

    public ValueDomain getTupleValueDomain(int index) {
	return null;
    }
			
    public void freeze()
    {
    }

    public void requestChange(Tuple tuple, int index, Value newValue)
    {
    }
}
