package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.util.TupleComparator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;

/** This class defines a joint (database join-like) view of two knowledge bases
 *  joined by a key. 
 */
public class JointKnowledgeBaseView
    extends AbstractKnowledgeBaseView
    implements KnowledgeBaseViewListener
{

    /**
     * Stores the two source views; index 0 is view1 and index 1 is view2, and the same 0/1 index
     * selects the matching row of every array below.
     */
    private KnowledgeBaseView[] views = new KnowledgeBaseView[2];
    private Variable[][] vars;
    /**
     * jointIndex[k][j] is the merged column that shows column j of view k, or -1 if that column is
     * not shown.
     */
    private int[][] jointIndex;
    /**
     * indexes[k][i] is the column in view k that holds the i-th joint variable.
     */
    private int[][] indexes;
    /**
     * maps[k][i] finds the view k tuples by their value of the i-th joint variable.
     */
    private MultiMap[][] maps;
    /**
     * joins[k] maps each tuple of view k to the joint tuples built from it.
     */
    private MultiMap[] joins;
    private Collection common;
    /**
     * Encodes where each merged column comes from: j >= 0 is column j of view 0, and -(j+1) is
     * column j of view 1. For example, -3 means view 1, column 2.
     */
    private int[] viewedIndex;
    private Comparator comparator;

    /** Constructs a new joint view of two knowledge bases. The joint key
     *  for joint variable is the variables that are equal in two views.
     *
     *  @param view1  the first knowledge base view
     *  @param view2  the second knowledge base view
     */
    public JointKnowledgeBaseView(KnowledgeBaseView view1, 
				  KnowledgeBaseView view2) 
    {
	this(view1, view2, null, null);
    }

    /** Constructs a new joint view of two knowledge bases. The joint key
     *  for joint variable is the variables that are equal in two views.
     * @param view1 the first knowledge base view
     * @param view2 the second knowledge base view
     * @param subset subset of variables to include in merged knowledgebase
     */
    public JointKnowledgeBaseView(KnowledgeBaseView view1, 
                                  KnowledgeBaseView view2,
                                  Variable[] subset)
    {
        this(view1, view2, subset, null);
    }

    /** Constructs a new joint view of two knowledge bases. The joint key
     *  for joint variable is the variables that are equal in two views.
     * @param view1 the first knowledge base view
     * @param view2 the second knowledge base view
     * @param subset subset of variables to include in merged knowledgebase
     * @param variableNr sorts merged KnowledgeBaseView using this variable 
     */
    public JointKnowledgeBaseView(KnowledgeBaseView view1, 
                                  KnowledgeBaseView view2,
                                  Variable[] subset,
                                  int variableNr)
    { 
        // variableNr is the merged column the tuples are sorted by.
        this(view1, view2, subset, new TupleComparator( variableNr ));
    }

    /** Constructs a new joint view of two knowledge bases. The joint key
     *  for joint variable is the variables that are equal in two views.
     * @param view1 the first knowledge base view
     * @param view2 the second knowledge base view
     * @param subset subset of variables to include in merged knowledgebase
     * @param comparator used for sorting merged KnowledgeBaseView 
     */
    public JointKnowledgeBaseView(KnowledgeBaseView view1, 
				  KnowledgeBaseView view2,
                                  Variable[] subset,
				  Comparator comparator)
    { 
        this(view1, view2, null, subset, comparator );
    }

    /** Constructs a new joint view of two knowledge bases. The joint key
     *  for joint variable is the variables that are equal in two views.
     * @param view1 the first knowledge base view
     * @param view2 the second knowledge base view
     * @param jointVariables Only joins the variables in this parameter.
     *        If null, the variables common to both views are used
     * @param subset subset of variables to include in merged knowledgebase
     * @param comparator used for sorting merged KnowledgeBaseView 
     */
    public JointKnowledgeBaseView(KnowledgeBaseView view1, 
				  KnowledgeBaseView view2,
                                  Variable[] jointVariables,
                                  Variable[] subset, 
				  Comparator comparator)
    { 
        super( subset );
        views[0] = view1;
        views[1] = view2;
        this.comparator = comparator;
        initialize( jointVariables );
        // Listeners are added only after initialize has filled the maps, so every callback finds
        // them complete.
        view1.addListenerUnsafe( this );
        view2.addListenerUnsafe( this );
    }

    /**
     * Detaches from both sources and drops them; the view no longer follows their changes.
     */
    public void freeze() {
	if (views != null) {
	    for (int i = 0; i < views.length; i++) {
		if (views[i] != null) {
		    views[i].removeListener(this);
		    views[i] = null;
		}
	    }
	}
    }

    public void finalize() 
    {
	super.finalize();
    }

    // Initialization

    private void initialize( Variable[] jointVariables ) 
    {
        vars = new Variable[2][];
        vars[0] = views[0].getVariables();
        vars[1] = views[1].getVariables();
        common = (jointVariables != null) 
            ? Arrays.asList( jointVariables ) 
            : CollectionUtils.intersection(Arrays.asList( vars[0] ),
					   Arrays.asList( vars[1] ));
	
        int commons = common.size();
        indexes = new int[2][commons];
        jointIndex = new int[2][];
        viewedIndex = null;
        maps = new MultiHashMap[2][commons];
	joins = new MultiHashMap[2];
        int i;
	for (i = 0; i <= 1; i++) {
	    joins[i] = new MultiHashMap();
	    jointIndex[i] = new int[vars[i].length];
	    int j;
	    for (j = 0; j < jointIndex[i].length; j++) {
		jointIndex[i][j] = -1;
	    }
	    for (j = 0; j < commons; j++) {
		maps[i][j] = new MultiHashMap();
	    }
	}
	// With no subset, the joint variables come first and then the other columns in view order. For
	// example, views with 3 and 4 variables sharing 1 give 3 + 4 - 1 = 6 columns.
	if ( variables == null ) {

	    // Create the merged variable array.

	    variables = new Variable[vars[0].length + vars[1].length 
                                     - common.size()];
            viewedIndex = new int[variables.length];
	    i = 0;
            Iterator iter = common.iterator();
            while (iter.hasNext()) {
                Variable var = (Variable) iter.next();
		int j;
		for (j = 0; j < vars[0].length; j++) {
		    if (vars[0][j].equals(var)) {
			// Only view 0's column is recorded, so a joint variable is always read from view 0.
			viewedIndex[i] = j;
			jointIndex[0][j] = i;
			break;
		    }
		}
		for (j = 0; j < vars[1].length; j++) {
		    if (vars[1][j].equals(var)) {
			jointIndex[1][j] = i;
			break;
		    }
		}
		variables[i++] = var;
	    }
	    for (int k = 0; k <= 1; k++) {
		for (int j = 0; j < vars[k].length; j++) {
		    if (!common.contains(vars[k][j])) {
			viewedIndex[i] = (k == 0) ? j : -(j + 1);
			jointIndex[k][j] = i;
			variables[i++] = vars[k][j];
		    }
		}
	    }
	    assert i == variables.length;
	    // If variables were defined.
	} else {
	    // Each subset variable is looked up in view 0 first, so view 0 wins for joint variables.
	    viewedIndex = new int[variables.length];
	    for (i = 0; i < viewedIndex.length; i++) {
		boolean found = false;
		for (int k = 0; k <= 1 && !found; k++) {
		    for (int j = 0; j < vars[k].length && !found; j++) {
			if (vars[k][j].equals(variables[i])) {
			    found = true;
			    viewedIndex[i] = (k == 0) ? j : -(j + 1);
			    jointIndex[k][j] = i;
			}
		    }
		}
		assert found;
	    }
	}

        // Create the maps.

	i = 0;
        Iterator iter = common.iterator();
        while (iter.hasNext()) {
            Variable var = (Variable) iter.next();
	    for (int k = 0; k <= 1; k++) {
		indexes[k][i] = -1;
		for (int j = 0; j < vars[k].length; j++) {
		    if (vars[k][j].equals(var)) {
			indexes[k][i] = j;
			break;
		    }
		}
		// Every joint variable must exist in both views.
		assert indexes[k][i] >= 0;
	    }
	    i++;
	}
	// All of view 0 is indexed before view 1 is read. Joining only view 1 tuples against it
	// therefore finds each pair exactly once, with no notifications sent.
	for (int k = 0; k <= 1; k++) {
	    iter = views[k].getTuples().iterator();
	    while (iter.hasNext()) {
		Tuple tuple = (Tuple) iter.next();
            
		addToMaps(tuple, k);
		if (k == 1) {
		    findJoins(tuple, k, false);
		}
	    }
	}
        if ( comparator != null ) {
            Collections.sort( tuples, comparator );
        } 
    }

    private void addToMaps(Tuple tuple, int index) 
    {
	for (int i = 0; i < indexes[index].length; i++) {
	    Value value = tuple.getValue(indexes[index][i]);
	    maps[index][i].put(value, tuple);
	}
    }

    private void removeFromMaps(Tuple tuple, Value[] oldValues, int index) 
    {
	for (int i = 0; i < indexes[index].length; i++)
	{
            int j = indexes[index][i];
            Value value = ((oldValues == null) || (oldValues[j] == null)) 
                ? tuple.getValue(j) : oldValues[j];
            maps[index][i].remove(value, tuple);
        }
    }

    /**
     * Joins the tuple with every tuple of the other view that has equal values for all joint
     * variables. Returns whether any joint tuple was added.
     */
    private boolean findJoins(Tuple tuple, int index, boolean notify) 
    {
	Collection fullMatch = null;
	for (int i = 0; i < indexes[index].length; i++) {
	    int j = indexes[index][i];
	    Value value = tuple.getValue(j);
	    // A candidate must match on each joint variable, so the sets found per variable are
	    // intersected. With no joint variables the loop never runs and nothing is joined.
	    Collection match = (Collection) maps[1-index][i].get(value);
	    if (match == null || match.isEmpty()) {
		fullMatch = null;
		break;
	    } else if (i == 0) {
		fullMatch = match;
	    } else {
		fullMatch = CollectionUtils.intersection(fullMatch,
							 match);
		if (fullMatch.isEmpty()) {
		    fullMatch = null;
		    break;
		}
	    }
	}
	boolean added = false;
	if (fullMatch != null) {
	    Tuple[] tuplePair = new Tuple[2];
	    tuplePair[index] = tuple;
	    Iterator matchIter = fullMatch.iterator();
	    while (matchIter.hasNext()) {
		tuplePair[1-index] = (Tuple) matchIter.next();
                Value[] joined = new Value[viewedIndex.length];
                for (int j = 0; j < viewedIndex.length; j++) {
                    int vi = viewedIndex[j];
                    if (vi < 0) {
			joined[j] = tuplePair[1].getValue(-vi-1);
                    } else {
			joined[j] = tuplePair[0].getValue(vi);
                    }
		}
                // Each joint tuple is registered under both originals so that removing either one
                // can find it.
                TupleImp jointTuple = new JointTuple(this,joined,tuplePair);
                addTuple(jointTuple, notify);
                for (int k = 0; k <= 1; k++) {
		    joins[k].put(tuplePair[k], jointTuple);
                 }
		added = true;
	    }
	}
	return added;
    }

    // View listener methods.

    public void tupleAdded(KnowledgeBaseView kbView, Tuple tuple) {   
	int i = 0;
	for (i = 0; i <= 1; i++) {
	    // Sources are matched by identity, so events from any other view fail the assertion.
	    if (views[i] == kbView) {
		break;
	    }
	}
	assert i < 2;
	addToMaps(tuple, i);
	if (!findJoins(tuple, i, true)) {
	    // The tuple doesn't have any joins.
	}
    }

    public void tupleRemoved(KnowledgeBaseView kbView, Tuple tuple) {
	int i = 0;
	for (i = 0; i <= 1; i++) {
	    if (views[i] == kbView) {
		break;
	    }
	}
	assert i < 2;
	// Passing null old values makes removeFromMaps use the tuple's current values.
	removeFromMaps(tuple, null, i);
	Collection removed = (Collection) joins[i].remove(tuple);
	if (removed != null) {
	    Iterator iter = removed.iterator();
	    while (iter.hasNext()) {
		JointTuple t = (JointTuple) iter.next();
		Tuple other = t.getOriginal(1-i);
		// Also drops the back-reference held by the partner tuple.
		joins[1-i].remove(other, t);
		removeTuple(t);
	    }
	}
    }

    /**
     * index is a merged column. The edit goes to the source view that owns that column rather than
     * being applied here.
     */
    public void requestChange( Tuple tuple, int index, Value newValue )
    {
        int i = viewedIndex[index];
        JointTuple jointTuple = (JointTuple) tuple;
        if (i < 0) {
            int j = -(i + 1);
            Tuple theTuple = jointTuple.getOriginal(1);
            views[1].requestChange( theTuple, j, newValue );
        } else {
            Tuple theTuple = jointTuple.getOriginal(0);
            views[0].requestChange( theTuple, i, newValue );
        }
    }

    public void tupleChanged( KnowledgeBaseView kbView, 
			      Tuple tuple, Value[] oldValues )
    {
	int i = 0, j = 0;
	for (i = 0; i <= 1 && views[i] != kbView; i++);
	assert i < 2;
        Value[] jointOldValues = oldValues == null ? null : 
            new Value[ variables.length ];
        Value[] jointNewValues = new Value[ variables.length ];
	boolean commonChanged = false;
	boolean viewedChanged = false;
        int k = 0;
	for (j = 0; j < vars[i].length; j++) {
	    // Null oldValues means nothing is known about which columns changed, so every column is
	    // treated as changed. A null entry means that column did not change.
	    if (oldValues == null ||
		(oldValues[j] != null
                 && !oldValues[j].equals(tuple.getValue(j)))) 
            {
		int index = jointIndex[i][j];
		if (index >= 0) {
		    viewedChanged = true;
                    if (jointOldValues != null) {
                        jointOldValues[index] = oldValues[j];
                    }
                    jointNewValues[index] = tuple.getValue(j);
		}
		if (common.contains(vars[i][j])) {
		    // Without old values, a joint value is known to have changed only if the tuple is no
		    // longer stored under its current value.
		    if (oldValues == null) {
			// Without old values, check whether the tuple
			// is still stored under its current common
			// variable values.
			for (int commonIndex = 0; 
			     commonIndex < indexes[i].length; 
			     commonIndex++) 
			{
			    Value value = tuple.getValue(indexes
							 [i][commonIndex]);
			    Collection matches = (Collection) 
				maps[i][commonIndex].get(value);
			    if (matches == null 
				|| !matches.contains(tuple)) 
			    {
				commonChanged = true;
				break;
			    }
			}
		    } else {
			commonChanged = true;
		    }
		}
	    }
	}
	// A changed joint value can alter which partners match. All joins of the tuple are therefore
	// dropped and rebuilt, and the maps are cleaned using the old values.
	if (commonChanged) {
	    removeFromMaps(tuple, oldValues, i);
	    Collection removed = (Collection) joins[i].get(tuple);
	    if (removed != null) {
		Iterator iter = removed.iterator();
		while (iter.hasNext()) {
		    Tuple t = (Tuple) iter.next();
		    joins[1-i].remove(((JointTuple) t).getOriginal(1-i), t);
		    removeTuple(t);
		}
	    }
	    joins[i].remove(tuple);
	    addToMaps(tuple, i);
	    findJoins(tuple, i, true);
	} else if (viewedChanged) {
	    Collection changed = (Collection) joins[i].get(tuple);
	    if (changed != null) {
		Iterator iter = changed.iterator();
		while (iter.hasNext()) {
		    TupleImp t = (TupleImp) iter.next();
                    if (!t.setInternalValues( jointNewValues )) {
                        fireTupleChanged( t, null );
                    }
		}
	    }
	}
    }

    /** Is editing of a column in the table allowed.
     */
    public boolean isColumnEditable(int i) {
        // Joint columns are read-only because a new value there would rebuild the joins rather
        // than edit the row.
        if (common.contains(variables[i])) {
            return false;
        } else {
            return true;
        }
    }
}
