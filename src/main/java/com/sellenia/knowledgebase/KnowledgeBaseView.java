package com.sellenia.knowledgebase;

import java.util.List;

/**
 * Knowledge base view.
 *
 * A view contains a number of values up to <tt>size()</tt>. </p>
 *
 * A view is created by applying an optional query and a list defining the
 * projection onto multi dimensional <tt>Tuple</tt>s. A <tt>Tuple</tt> offers
 * basic access to the multi dimensional value.</p>
 *
 * @see KnowledgeBase
 */
public interface KnowledgeBaseView {

	/**
	 * Adds the specified listener for listening on events of this
	 * view.
	 * 
	 * @param listener the listener to add.
	 */
	public void addListener(KnowledgeBaseViewListener listener);

	/**
	 * Counterpart of addListener; it takes the same listener type.
	 */
	public void addListenerUnsafe(KnowledgeBaseViewListener listener);

	/**
	 * Removes the specified listener. It is no more notified about any events
	 * from this view.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removeListener(KnowledgeBaseViewListener listener);

	/**
	 * Returns an array of variables used in this view.
	 * 
	 * @return an array of variables used in this view.
	 */
	public Variable[] getVariables();

	/**
	 * Holds the view's current tuples; size() gives their number. Changes made to the tuples go
	 * through requestChange.
	 */
	public List getTuples();

	/**
	 * Iterates all tuples of this view in the order of construction.
	 *
	 * @param oper operation to perform on all tuples. Iteration is stopped,
	 * 			when operation's <tt>perform()</tt> method returns FALSE.
	 *
	 * @return TRUE, if no interruption took place; FALSE otherwise.
	 */
	public boolean forEachTuple(TupleOperation oper);

	/**
	 * Returns the currently number of tuples.
	 *
	 * @return number of (explicit) tuples in this view.
	 */
	public int size();

	/**
	 * Sorts view tuples.
	 *
	 * @param column the column to use as basis for the sort.
	 */
	public void sort(int column);

	/**
	 * Returns <code>true</code> if, depending on initialization, values can be
	 * changed in the specified <code>column</code>.
	 *
	 * @param column the column which must be checked for editability.
	 *
	 * @return <code>true</code> if values can be changed in the specified
	 * 			<code>column</code>.
	 */
	public boolean isColumnEditable(int column);
	
	/**
	 * Finds variables representing index of column for a given variable.
	 * 
	 * @param var variable to search.
	 * @return -1 if variable is not used in this view; otherwise column index
	 * 			 of the variable.
	 */
	public int getVariableIndex(Variable var);

	/**
	 * Returns variable with specified name used in this view.
	 * 
	 * @param name the name of searched view.
	 * @return <tt>null</tt> if no variable with specified <tt>name</tt> is
	 *          used in this view; otherwise variable with the
	 *          specified name.
	 */
	public Variable getVariable(String name);
	
	/**
	 * Returns value domain given column of the view.
	 * 
	 * @param column the column for which value domain should be returned.
	 * @return value domain of given column.
	 */
	public ValueDomain getValueDomain(int column);

	/**
	 * Returns the value domain of the specified tuple.
	 *
	 * @param tuple the tuple for which the value domain should be returned.
	 *
	 * @return value domain of the specified tuple.
	 */
	public ValueDomain getTupleValueDomain(int tuple);

	/**
	 * Freezes the view to the currently available data. This means, that the
	 * basis tuples available for parsing are cloned and changes in the
	 * knowledge base will not lead to changes in the view anymore.
	 */
	public void freeze();

	/**
	 * Requests a change in value at some cell in the view. If the view is not
	 * freezed, than the change reflects on the underlying knowledge base too.
	 *
	 * @param tuple the tuple to change.
	 * @param column the column of the changed value.
	 * @param value the new value.
	 */
	public void requestChange(Tuple tuple, int column, Value value);
}
