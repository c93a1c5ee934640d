package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;

/**
 * Joins view 0 with every other view on shared variables. The output layout is the joined
 * variables first, then the rest of view 0, then the rest of the other view. Only rows 0 and 1 of
 * vars build that layout.
 */
public class MultiJointKnowledgeBaseView extends AbstractKnowledgeBaseView
	implements KnowledgeBaseViewListener
{
	/**
	 * The given views that this view joins together.
	 */
	private KnowledgeBaseView[] views;
	
	/**
	 * The variables of each input view.
	 */
	private Variable[][] vars;
	
	/**
	 * The mapping from the dimensions of each view to dimensions of this view.
	 * The dimension i of vars[j] corresponds to jointIndex[j][i] dimension in this view.
	 */
	private int[][] jointIndex;

	/**
	 * The dimension of each joined variable in view 0 (row 0) and in the other
	 * views (row 1).
	 */
	private int[][] indexes;

	/**
	 * Index to each tuple of each view.
	 * The first index is the tuple-related data of each view. Each <code>MultiMap</code>
	 * is a map between <code>Value</code> and the <code>Tuple</code> in it.
	 * The second index is the keys in each such map. Each <code>MultiMap</code>
	 * is mapped via the corresponding cell of <code>indexes</code> which by row
	 * contains index to the dimensions of each view. The key of each map is the
	 * <code>Value</code> in that dimension of the <code>Tuple</code>.
	 */
	private MultiMap[][] maps;
	
	/**
	 * The list of joins of each view. The index is the view, the value is a
	 * <code>MultiMap</code> that maps from tuple to <code>Tuple</code> in this
	 * view.
	 */
	private MultiMap[] joins;
	
	/**
	 * Lists joined variables.
	 */
	private Collection common;
	
	/**
	 * The viewedIndex of a variable lists the corresponding dimension in the view:
	 * non-negative is in view 1, negative indicates a dimension in view 2. The
	 * negative numbers have 1 added (and negated) since zero is not signed in Java.
	 */
	private int[] viewedIndex;
	
	/**
	 * Optional transformers to transform tuples for by variable indexes. When null
	 * doesn't do anything.
	 */
	private TupleTransformer[] transformers;

	/**
	 * Comparator to sort this view's tuples by.
	 */
	private Comparator comparator;
	
	public MultiJointKnowledgeBaseView(KnowledgeBaseView[] views)
	{
	    // Without join variables the join is on the variables that views 0 and 1 share. Without
	    // viewed variables the layout is computed.
	    this(views, null, null, null, null);
	}
	
	public MultiJointKnowledgeBaseView(KnowledgeBaseView[] views, 
	                                   Variable[] joinVariables,	
		                                 Variable[] viewedVariables,
		                                 TupleTransformer[] transformers, 
	                                   Comparator comparator)
	{
		super(viewedVariables);
		this.views = views;
		this.transformers = transformers;
		for(int i = 0; i < views.length; i++)
			views[i].addListenerUnsafe(this);
		this.comparator = comparator;
		
		initialize(joinVariables);
	}

	/* (non-Javadoc)
	 * @see com.sellenia.knowledgebase.KnowledgeBaseView#freeze()
	 */
	@Override
	public void freeze()
	{
		// Only stops listening to the input views; tuples that are already joined stay in this
		// view.
		for(int i = 0; i < views.length; i++)
			views[i].removeListener(this);
	}

	/**
	 * This uses a simple hashmap/multimap based matching algorithm which is
	 * really a special case of the optimal RETE algorithm. This is O(n+m) 
	 * where n and m are the number of tuples in views [0] and [1] respectively.
	 */
	private void initialize(Variable[] joinVariables)
	{
		vars = new Variable[views.length][];
		for(int i = 0; i < vars.length; i++)
			vars[i] = views[i].getVariables();		
		// Example: views with (a,b) and (b,c) join on b, so commons is 1 and the computed
		// variables become (b, a, c).
		common = joinVariables != null ? Arrays.asList(joinVariables) :
		    CollectionUtils.intersection(Arrays.asList(vars[0]), Arrays.asList(vars[1]));		
		int commons = common.size();						
		indexes = new int[2][commons];
		jointIndex = new int[2][];
		viewedIndex = null;

		maps = new MultiHashMap[views.length][commons];
		joins = new MultiHashMap[views.length];
		for(int i = 0; i < views.length; i++)
		{
			joins[i] = new MultiHashMap();
			for(int j = 0; j < commons; j++)
				maps[i][j] = new MultiHashMap();
		}
		
		// Initialize joint variable indexes as unmapped.
		for(int i = 0; i <= 1; i++)
		{
			jointIndex[i] = new int[vars[i].length];
			for(int j = 0; j < jointIndex[i].length; j++)
				jointIndex[i][j] = -1;
		}
		
		// Always calculate viewed index and variables. First common (joined),
		// then rest of first and rest of second view variables.
		if(variables == null)
		{
			// Each joined variable is counted once: 2 + 2 - 1 = 3 in that example.
			variables = new Variable[vars[0].length + vars[1].length - common.size()];
			viewedIndex = new int[variables.length];
			int i = 0;
			for(Iterator iter = common.iterator(); iter.hasNext(); )
			{
				Variable var = (Variable)iter.next();
				int j;
				for(j = 0; j < vars[0].length; j++)
					if(vars[0][j].equals(var))
					{
						// A joined variable always takes its value from the view 0 tuple, so only
						// view 0's column is recorded here.
						viewedIndex[i] = j;						
						jointIndex[0][j] = i;
						break;
					}
				for(j = 0; j < vars[1].length; j++)
					if(vars[1][j].equals(var))
					{						
						jointIndex[1][j] = i;
						break;
					}
				variables[i++] = var;
			}
			for(int k = 0; k <= 1; k++)
				for(int j = 0; j < vars[k].length; j++)
					if(!common.contains(vars[k][j]))
					{
						// A column of the other view is stored negated and shifted: its column 0
						// becomes -1 and column 2 becomes -3, and it is decoded with -vi - 1.
						viewedIndex[i] = k == 0 ? j: -(j + 1);
						jointIndex[k][j] = i;
						variables[i++] = vars[k][j];
					}
			assert(i == variables.length);
		}
		else
		{
			// Every given viewed variable must exist in view 0 or view 1, and view 0 wins when
			// both have it. Columns that are not viewed keep jointIndex -1.
			viewedIndex = new int[variables.length];
			for(int i = 0; i < viewedIndex.length; i++)
			{
				boolean found = false;
				for(int k = 0; k <= 1 && !found; k++)
					for(int j = 0; j < vars[k].length && !found; j++)
						if(vars[k][j].equals(variables[i]))
						{
							viewedIndex[i] = k == 0 ? j : -(j + 1);
							jointIndex[k][j] = i;
							found = true;
						}
				assert(found);
			}
		}

		// Calculate indexes for common values.
		int i = 0;
		// indexes[k][i] is the column of the i-th joined variable in view k. The iteration order
		// of common fixes which map maps[..][i] is keyed on.
		for(Iterator iter = common.iterator(); iter.hasNext(); i++)
		{
			Variable var = (Variable)iter.next();
			for(int k = 0; k <= 1; k++)
			{
				indexes[k][i] = -1;
				for(int j = 0; j < vars[k].length; j++)
					if(vars[k][j].equals(var))
					{
						indexes[k][i] = j;
						break;
					}
				assert(indexes[k][i] >= 0);
			}
		}

		// Process all existing tuples (in order preserving) and find matches.
		for(int k = 0; k < views.length; k++)
		{
			// All of view 0 is indexed before any other view is matched. Each pair is therefore
			// joined once, from the later view's side, without notifying listeners.
			for(Iterator iter = views[k].getTuples().iterator(); iter.hasNext(); )
			{
				Tuple tuple = (Tuple)iter.next();					
				
				addToMaps(tuple, k);
				if(k >= 1)
					findJoins(tuple, k, /*notify*/ false);
			}
		}
		
		// Sort the tuples with the optional comparator.
		if(comparator != null)
			Collections.sort(tuples, comparator);
	}
		
	private void addToMaps(Tuple tuple, int index)
	{
		// Assume that the only live views are 0 and 1 (views only accumulate in the
		// initialization stage).
		int j = index > 0 ? 1: 0;
		for(int i = 0; i < indexes[j].length; i++)
		{
			Value value = tuple.getValue(indexes[j][i]);
			maps[index][i].put(value, tuple);
		}
	}
	
	private void removeFromMaps(Tuple tuple, Value[] oldValues, int index)
	{
		int k = index > 0 ? 1 : 0;
		for(int i = 0; i < indexes[k].length; i++)
		{
			int j = indexes[k][i];
			// A non-null old value wins, so the entry is removed under the key it was filed with
			// before the change.
			Value value = oldValues != null && oldValues[j] != null ? oldValues[j] : tuple.getValue(j);
			maps[index][i].remove(value, tuple);
		}
	}

	/**
	 * A view 0 tuple is matched against every other view; a tuple of any other view is matched
	 * only against view 0.
	 */
	private void findJoins(Tuple tuple, int index, boolean notify)
	{
		if(index == 0)
			for(int i = 1; i < views.length; i++)
				findJoins(tuple, 0, i, notify);
		else
			findJoins(tuple, index, /*other view*/ 0, notify);
	}
	
	/**
	 * Finds the tuples of view <code>index2</code> that match the given tuple of
	 * view <code>index1</code> in all joined variables and adds the joined tuples.
	 */
	private void findJoins(Tuple tuple, int index1, int index2, boolean notify)
	{
		Collection fullMatch = null;		
		
		// Map in first match list to represent smallest possible match at the
		// start of iteration.		
		int index = index1 > 0 ? 1: 0;
		for(int i = 0; i < indexes[index].length; i++)
		{
			Value value = tuple.getValue(indexes[index][i]);
			Collection match = (Collection)maps[index2][i].get(value);
			// A joined variable with no candidates means no join at all for this tuple.
			if(match == null || match.isEmpty())
			{
				fullMatch = null;
				break;
			}			
			if(i == 0)
				fullMatch = match;
			else
			{				
				// Intersecting keeps only the tuples equal in every joined variable; an empty
				// result stops early.
				fullMatch = CollectionUtils.intersection(fullMatch, match);
				if(fullMatch.isEmpty())
				{
					fullMatch = null;
					break;
				}
			}
		}
	
		if(fullMatch != null)
		{
			// Slot 0 always holds the view 0 tuple and slot 1 the other view's tuple, whichever
			// side triggered the match.
			Tuple[] tuplePair = new Tuple[2];			
			tuplePair[index] = tuple;
			for(Iterator matchIter = fullMatch.iterator(); matchIter.hasNext(); )
			{
				tuplePair[1 - index] = (Tuple)matchIter.next();
				Value[] joined = new Value[viewedIndex.length];
				for(int j = 0; j < viewedIndex.length; j++)
				{
					int vi = viewedIndex[j];
					if(vi < 0)
					{
						// Columns from the non-zero view use that view's transformer; columns from
						// view 0 use transformers[0].
						if(transformers != null && transformers[Math.max(index1, index2)] != null)
							joined[j] = transformers[Math.max(index1, index2)].getValue(tuplePair[1], -vi - 1);
						else
							joined[j] = tuplePair[1].getValue(-vi -1);
					}
					else
					{
						if(transformers != null && transformers[0] != null)
							joined[j] = transformers[0].getValue(tuplePair[0], vi);
						else
							joined[j] = tuplePair[0].getValue(vi);
					}
				}
				// Add the joined tuple, remember that v1 tuple was in view 1 and
				// v2 tuple was in view 2. Listeners are notified only if
				// <code>notify</code> is set to true.
				// All additions need to be paired with reverse lookup to pairs.
				Tuple jointTuple = addTuple(joined, notify);
				// Each joined tuple is filed under both source tuples so that a removal or change
				// of either can find it. joins[0] collects joins with all the other views.
				for(int k = 0; k <= 1; k++)
					joins[k == 0 ? 0 : Math.max(index1, index2)].put(tuplePair[k], jointTuple);
			}
		}		
	}

	/* (non-Javadoc)
	 * @see com.sellenia.knowledgebase.KnowledgeBaseViewListener#tupleAdded(com.sellenia.knowledgebase.KnowledgeBaseView, com.sellenia.knowledgebase.Tuple)
	 */
	@Override
	public void tupleAdded(KnowledgeBaseView kbView, Tuple tuple)
	{
		// kbView must be one of the joined views; the search compares by identity.
		int i = 0;
		for(i = 0; i < views.length && views[i] != kbView; i++)
			;
		
		addToMaps(tuple, i);
		findJoins(tuple, i, /*notify*/ true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sellenia.knowledgebase.KnowledgeBaseViewListener#tupleRemoved(com.sellenia.knowledgebase.KnowledgeBaseView, com.sellenia.knowledgebase.Tuple)
	 */
	@Override
	public void tupleRemoved(KnowledgeBaseView kbView, Tuple tuple)
	{
		int i = 0;
		for(i = 0; i < views.length && views[i] != kbView; i++)
			;

		// The tuple leaves the maps first, so no later match can pair with it.
		removeFromMaps(tuple, null, i);
		Collection removed = (Collection)joins[i].get(tuple);

		if(removed != null)
			for(Iterator iter = removed.iterator(); iter.hasNext(); )
			{
				Tuple t = (Tuple)iter.next();
				removeTuple(t);
			}
	}

	/*
	 * (non-Javadoc)
	 * @see com.sellenia.knowledgebase.KnowledgeBaseViewListener#tupleChanged(com.sellenia.knowledgebase.KnowledgeBaseView, com.sellenia.knowledgebase.Tuple, com.sellenia.knowledgebase.Value[])
	 */
	@Override
	public void tupleChanged(KnowledgeBaseView kbView, Tuple tuple, Value[] oldValues)
	{
		int i = 0;
		int j = 0;
		for(i = 0; i < views.length && views[i] != kbView; i++)
			;

		// We know old values if there were any changes -- we'll need to capture
		// which dimensions changed and change the viewed tuple in the joined set.
		Value[] jointOldValues = oldValues != null ? new Value[variables.length] : null;
		Value[] jointNewValues = new Value[variables.length];
		boolean commonChanged = false;
		boolean viewedChanged = false;

		// Collect old values and decide whether common values should be removed
		// and recalculated for a new index. If not, it is possible that we can
		// just change joints in the currently joined set.
		for(int k = 0; j < vars[i].length; j++)
		{
			if(oldValues == null || (oldValues[j] != null && !oldValues[j].equals(tuple.getValue(j))))
			{
				// Check if this is a common value (guaranteed consequtive from 0 up
				// to common.size in jointIndex[i]). In case it was, recalculate the 
				// view completely for this tuple. Otherwise, go ahead and collect
				// new value.
				int index = jointIndex[i > 0 ? 1 : 0][j];
				if(index >= 0)
				{
					viewedChanged = true;
					if(jointOldValues != null)
						jointOldValues[index] = oldValues[j];
					if(transformers != null && transformers[i] != null)
						jointNewValues[index] = transformers[i].getValue(tuple, j);
					else
						jointNewValues[index] = tuple.getValue(j);
				}
				// A change in a joined variable can change which tuples match, so the tuple is
				// unfiled under its old keys and joined again.
				if(common.contains(vars[i][j]))
				{
					commonChanged = true;
					// TODO: Without a problem we can jump out here, but for now
					// let's let the loop exit normally.
				}
			}
		}
		
		if(commonChanged)
		{		
			removeFromMaps(tuple, oldValues, i);
			Collection removed = (Collection)joins[i].get(tuple);
			if(removed != null)
				for(Iterator iter = removed.iterator(); iter.hasNext(); )
				{
					Tuple t = (Tuple)iter.next();
					removeTuple(t);
				}
			joins[i].remove(tuple);		
			// There will be a "new" tuple, yet it won't be a new "creation".
			addToMaps(tuple, i);
			findJoins(tuple, i, /*notify*/ true);
		}
		else if(viewedChanged)
		{
			// Perform update all at once, easier for listeners that way -- at
			// least some listeners in the UI.
			Collection changed = (Collection)joins[i].get(tuple);
			if(changed != null)
				for(Iterator iter = changed.iterator(); iter.hasNext(); )
				{
					TupleImp t = (TupleImp)iter.next();
					// jointNewValues holds only the changed columns; the others are null.
					t.setInternalValues(jointNewValues);					
				}
		}
	}
}
