/*
 * Builds a fixed merged view of several views that share one merge variable, working like a sorted
 * merge join. Each view's tuples are copied and sorted on its merge variable. A loop then takes
 * the smallest merge value among the views' current head tuples and emits one row that fills in
 * the columns of every view whose head has that value; the other views' columns stay null. Column
 * 0 holds the merge value, and viewNum and viewIndex map each later column to its source view and
 * variable position.
 */
package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.util.TupleComparator;
import com.sellenia.knowledgebase.value.OrderedValue;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/** This class defines a merge-like join of several views.
 */
public class MergeJointKnowledgeBaseView
    extends AbstractKnowledgeBaseView
{
    private KnowledgeBaseView[] views;
    private Variable mergeVariable;
    private int[] viewNum;
    private int[] viewIndex;
    private int[] mergeVarIndex;
	    
    /** Constructs a new merged view of several knowledge base views,
     *  joined on the values of the merge variable.
     * @param views the knowledge base views to merge
     * @param mergeVariable the variable the views are merged on
     */
    public 
	MergeJointKnowledgeBaseView(KnowledgeBaseView[] views,
				    Variable mergeVariable) 
    { 
        super( null );
        this.views = views;
        this.mergeVariable = mergeVariable;
        initialize();
    }
  
    public void freeze() {
    }

    private void initialize() 
    {
        mergeVarIndex = new int[views.length];
	
	// Starts at 1 for the shared merge column, and each view adds its variables except its own
	// merge variable. For example, views with 3 and 2 variables give 1 + 2 + 1 = 4 columns. This
	// assumes each view holds mergeVariable once.
	int count = 1;

	int viewIdx;
	for (viewIdx = 0; viewIdx < views.length; viewIdx++) {
	    count += (views[viewIdx].getVariables().length - 1);
	}

        Variable[] vars = new Variable[count];
	viewNum = new int[count];
	viewIndex = new int[count];

	int[] marks = new int[count];

	vars[0] = mergeVariable;
	viewNum[0] = -1;
	viewIndex[0] = -1;

	int index = 1;
	Iterator[] iters = new Iterator[views.length];
	Tuple[] nextTuple = new Tuple[views.length];
	LinkedList[] tupleLists = new LinkedList[views.length];

	for (viewIdx = 0; viewIdx < views.length; viewIdx++) {
	    tupleLists[viewIdx] =
		new LinkedList(views[viewIdx].getTuples());
	    mergeVarIndex[viewIdx] = -1;
	    Variable[] viewVars = views[viewIdx].getVariables();
	    for (int i = 0; i < viewVars.length; i++) {
		Variable var = viewVars[i];
		if (var.equals(mergeVariable)) {
		    mergeVarIndex[viewIdx] = i;
		} else {
		    vars[index] = var;
		    viewNum[index] = viewIdx;
		    viewIndex[index] = i;
		    index++;
		}
	    }
	    assert mergeVarIndex[viewIdx] >= 0;
	    // Sorting each copy by its merge value lets the loop below step through all views in
	    // ascending order together.
	    Collections.sort(tupleLists[viewIdx],
			     new TupleComparator(mergeVarIndex[viewIdx]));
	    iters[viewIdx] = tupleLists[viewIdx].iterator();
	    nextTuple[viewIdx] = (iters[viewIdx].hasNext()) ? 
		(Tuple) iters[viewIdx].next() : null;
	    marks[viewIdx] = 0;
	}
	setVariables(vars);
	boolean more = true;
	int mark = 0;
	// Each smaller value found raises mark, and equal values reuse it, so only views whose marks
	// equal the final mark hold the minimum. For example, heads 5, 3, 3 get marks 1, 2, 2, so
	// views 1 and 2 fill the row. When every head is null, mark stays put and the loop ends.
	while (more) {
	    int markBefore = mark;
	    OrderedValue bestVal = null;
	    for (viewIdx = 0; viewIdx < views.length; viewIdx++) {
		if (nextTuple[viewIdx] != null) {

		    OrderedValue val = (OrderedValue)
			nextTuple[viewIdx].getValue(mergeVarIndex[viewIdx]);

		    if (bestVal == null) {
			bestVal = val;
			marks[viewIdx] = (++mark);
		    } else {
			int diff = val.compareTo(bestVal);
			if (diff < 0) {
			    bestVal = val;
			    marks[viewIdx] = (++mark);
			} else if (diff == 0) {
			    marks[viewIdx] = mark;   
			}
		    }
		}
	    }
	    if (mark > markBefore) {
		Value[] values = new Value[count];
		values[0] = bestVal;
		for (int i = 1; i < values.length; i++) {
		    viewIdx = viewNum[i];
		    if (marks[viewIdx] == mark) {
			values[i] = nextTuple[viewIdx].getValue(viewIndex[i]);
		    } else {
			values[i] = null;
		    }
		}
		addTuple(values, false);
		// Only the views that contributed move forward. If one view holds a value twice, its
		// second tuple lands in a later row without the others' columns.
		for (viewIdx = 0; viewIdx < views.length; viewIdx++) {
		    if (marks[viewIdx] == mark) {
			nextTuple[viewIdx] =
			    (iters[viewIdx].hasNext()) ?
			    (Tuple) iters[viewIdx].next() : null;
		    }
		}
	    } else {
		more = false;
	    }
	}
    }

}
