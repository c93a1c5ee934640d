package com.sellenia.knowledgebase;

import com.sellenia.knowledgebase.composite.FactArray;
import com.sellenia.knowledgebase.composite.LogicalOperatorFact;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains sequences of {@link com.sellenia.knowledgebase.Assignment}s composed
 * of <tt>head</tt> assignment and <tt>tail</tt> <tt>AssignmentChain</tt>.
 * The chain may be empty i.e. <tt>assignment</tt> is <tt>null</tt>.
 */
public class AssignmentChain implements MultiDimensional {
	/**
	 * Null only for a chain built from a null or empty array; contains and findFact tolerate that,
	 * findValue does not.
	 */
	private Assignment assignment;
	private AssignmentChain next;
	
	/**
	 * Constructs a new assignment chain with one element. The <tt>next</tt>
	 * chain will be set to <tt>null</tt>.
	 * 
	 * @param assignment the assignment to add.
	 */
	public AssignmentChain(Assignment assignment) {
		// Copies the Assignment so setValue on this chain does not replace the caller's value; the
		// Variable and Value objects are still shared.
		this.assignment = new Assignment(assignment);
		this.next = null;
	}

	/**
	 * Constructs a new assignment chain which is copy of the specified
	 * <tt>chain</tt>.
	 * 
	 * @param chain the chain to copy.
	 */
	public AssignmentChain(AssignmentChain chain) {
		// Copies every node and every Assignment recursively, so recursion depth equals the chain
		// length.
		this.assignment = new Assignment(chain.assignment);
		if (chain.next != null)
			this.next = new AssignmentChain(chain.next);
		else
			this.next = null;
	}

	/**
	 * Constructs a new assignment chain from an array of assignments.
	 * 
	 * @param assignments the assignments to add in.
	 */
	public AssignmentChain(Assignment[] assignments) {
		AssignmentChain chain;
		int i;

		// A null or empty array gives a chain with a null head and no tail.
		if (assignments == null || assignments.length <= 0) {
			assignment = null;
			next = null;
		} else {
			chain = null;
			// Builds the tail from the back so the order matches the array: [a,b,c] gives head a,
			// then b, then c. Tail assignments are copied, the head is stored as given.
			for (i = assignments.length-1; i > 0; i--)
				chain = new AssignmentChain(assignments[i], chain);
			assignment = assignments[0];
			next = chain;
		}
	}

	/**
	 * Constructs a new chain using the specified <tt>assignment</tt> and
	 * <tt>next</tt> chain.
	 * 
	 * @param assignment head of this chain.
	 * @param next tail of this chain.
	 */
	public AssignmentChain(Assignment assignment, AssignmentChain next) {
		// The head is copied, but the tail is kept by reference, so chains built this way share
		// their tails.
		this(assignment);
		this.next = next;
	}

	/**
	 * Constructs a new chain using the specified <tt>variable</tt> and
	 * <tt>value</tt> for assigning of the head assignment and appends
	 * <tt>next</tt> chain to it.
	 * 
	 * @param variable variable associated with the head assignment.
	 * @param value value associated with the head assignment.
	 * @param next tail of this chain.
	 */
	public AssignmentChain(Variable variable, Value value, AssignmentChain next) {
		this (new Assignment(variable, value), next);
	}

	/**
	 * Constructs a new chain using the specified <tt>variable</tt> and
	 * <tt>value</tt> for assigning of the head assignment.
	 * 
	 * @param variable variable associated with the head assignment.
	 * @param value value associated with the head assignment.
	 */
	public AssignmentChain(Variable variable, Value value) {
		this (variable, value, null);
	}

	/**
	 * Returns head and assignment of this chain.
	 * 
	 * @return the head assignment.
	 */
	public Assignment getAssignment() {
		return assignment;
	}

	/**
	 * Returns tail chain of this chain.
	 * 
	 * @return tail chain of this chain.
	 */
	public AssignmentChain getNext() {
		return next;
	}
	
	/**
	 * Adds all assignments from <tt>chain</tt> to this chain. Note that
	 * contrary to {@link #union(com.sellenia.knowledgebase.AssignmentChain)} no
	 * effort is made to check that new assignments do not contain duplicate
	 * variables. As a result it is much faster, but if 2 assignments with the
	 * same variable are added, the constructed chain is not normalized.
	 * 
	 * @param chain chain from which assignments are added to this chain.
	 * @return assignment chain containing assignments from this and specified
	 *               <tt>chain</tt>.
	 */
	public AssignmentChain add(AssignmentChain chain) {
		if (chain == null) {
			return this;
		} else {
			// Each element of chain is prepended in turn, so it ends up reversed ahead of this
			// chain: (x).add((a,b)) gives (b,a,x). This chain itself is not modified.
			return new AssignmentChain(chain.getAssignment(), this).add(chain.getNext());
		}
	}
	
	/**
	 * Constructs a union of this and specified <tt>chain</tt> by adding all
	 * assignments from <tt>chain</tt>, which are not already represented in
	 * this chain. 
	 * 
	 * @param chain chain from which all distinct assignments are added.
	 * @return assignment chain containing assignments from this and specified
	 *               <tt>chain</tt>.
	 */
	public AssignmentChain union(AssignmentChain chain) {
		if (chain == null) {
			return this;
		} else if (contains(chain.getAssignment())) {
			return union(chain.getNext());
		} else {
			return new AssignmentChain(chain.getAssignment(), this).union(chain.getNext());
		}
	}
	
	/**
	 * Removes from this chain all assignments contained in the specified
	 * <tt>chain</tt>. This means that the returned chain will contain all
	 * assignments of this chain, which are not present in the
	 * <tt>chain</tt>. If a given assignment either is or is not present
	 * in this chain depends on {@link #equals(Object)} method of
	 * {@link com.sellenia.knowledgebase.Assignment} class.
	 * 
	 * @param chain chain, which contains all assignments, which should be
	 *               removed from this chain.
	 * @return chain containing all assignments in this chain, which
	 *              are not present in the specified <tt>chain</tt>. 
	 */
	public AssignmentChain removeAll(AssignmentChain chain) {
		if (chain == null)
			return this;

		// The tail is handled first and the head is kept only if not in chain, so order is
		// preserved. Returns null when every assignment is removed.
		AssignmentChain prev = null;
		if (this.next != null)
			prev = this.next.removeAll(chain);

		if (chain.contains(this.assignment))
			return prev;
		else
			return new AssignmentChain(this.assignment, prev);
	}

	/**
	 * Removes all occurrences of the specified <tt>assignment</tt> from this
	 * chain. If a given assignment either is or is not present in this chain
	 * depends on {@link #equals(Object)} method of
	 * {@link com.sellenia.knowledgebase.Assignment} class.
	 * 
	 * @param assignment assignment to remove from this chain.
	 * @return this chain without occurrences of the specified
	 *              <tt>assignment</tt>.
	 */
	public AssignmentChain remove(Assignment assignment) {
		// Stops at the first match and returns the rest unchanged, so later equal assignments
		// stay. Nodes before the match are rebuilt and this chain is left as it is.
		if (this.assignment == null)
			return this;
		if (this.assignment.equals(assignment))
			return next;
		if (next != null)
			return new AssignmentChain(this.assignment, next.remove(assignment));
		return this;
	}
	
	/**
	 * See {@link Object#equals(Object)}
	 */
	public boolean equals(Object obj) {
		// Set equality: order and repeats are ignored, so (a,b) equals (b,a,a).
		if (!(obj instanceof AssignmentChain))
			return false;
		AssignmentChain chain = (AssignmentChain) obj;
		return this.containsAll(chain) && chain.containsAll(this);
	}
	
	/**
	 * Returns <tt>true</tt> if this chain contains all assignments
	 * from the specified <tt>chain</tt>. This means that:
	 * <pre>
	 *   AssignmentChain c = chain;
	 *   while (c != null) {
	 *     assert this.contains(c.getAssignment());
	 *     c = c.getNext()
	 *   } 
	 * </pre>
	 * If a given assignment is or is not present in this chain depends on
	 * {@link #equals(Object) } method of {@link Assignment} class. 
	 * 
	 * @param chain chain containing assignments to verify.
	 * @return <tt>true</tt> if this chain contains all assignments
	 *          contained in the <tt>chain</tt>.
	 */
	public boolean containsAll(AssignmentChain chain) {
		// A null chain counts as contained, which ends the recursion.
		if (chain == null)
			return true;
		else
			return this.contains(chain.getAssignment()) && this
					.containsAll(chain.getNext());
	}

	/**
	 * Returns <tt>true</tt> if the specified assignment is contained in this
	 * chain. If a given assignment is or is not present in this chain depends
	 * on {@link #equals(Object) } method of {@link Assignment} class. 
	 * 
	 * @param assignment the assignment to search in this chain.
	 * @return <tt>true</tt> if this chain contains the specified
	 *          assignment.
	 */
	public boolean contains(Assignment assignment) {
		// A null head never matches, so an empty chain contains nothing.
		if (this.assignment != null && this.assignment.equals(assignment))
			return true;
		else if (next != null)
			return next.contains(assignment);
		else
			return false;
	}

	/**
	 * Returns first assignment in this chain, which is of specified class. If
	 * no such assignment is found, <tt>null</tt> is returned.
	 * 
	 * @param assignmentType type of assignment to find.
	 * @return first assignment of specified class or <tt>null</tt>.
	 */
	public Assignment findFact(Class assignmentType) {
		// isInstance is false for a null head, so the search moves on to the tail.
		if (assignmentType.isInstance(assignment))
			return assignment;
		else if (next != null)
			return next.findFact(assignmentType);
		else
			return null;
	}

	/**
	 * Finds first assignment with specified <tt>variable</tt> and returns
	 * its value.
	 * 
	 * @param variable the variable of the searched assignment.
	 * @return value of assignment with given variable
	 *          or <tt>null</tt> if no such assignment is known.
	 */
	public Value findValue(Variable variable) {
		// The head must be non-null; a head with a null variable is skipped.
		if (assignment.getVariable() != null && assignment.getVariable().equals(variable))
			return assignment.getValue();
		else if (next == null)
			return null;
		else
			return next.findValue(variable);
	}

	/**
	 * Tries to find first assignment with specified <tt>variable</tt>
	 * and replacing its value. If such assignment is not 
	 * found, it is added to this chain.
	 * 
	 * @param variable the variable of the assignment to replace.
	 * @param newValue the value to assign.
	 * @return the previous value or <tt>null</tt> if the assignment was added.
	 */
	public Value setValue(Variable variable, Value newValue) {
		// Changes the assignment object in place. Chains that share this node through add, union
		// or the two-argument constructor see the new value. A missing variable is appended at the
		// end.
		if (assignment.getVariable().equals(variable)) {
			return assignment.setValue(newValue);
		} else if (next == null) {
			next = new AssignmentChain(variable, newValue);
			return null;
		} else
			return next.setValue(variable, newValue);
	}
	
	/**
	 * Returns number of assignments in this chain.
	 * 
	 * @return number of assignments in this chain.
	 */
	public int size() {
		// Counts the head node even when its assignment is null.
		return ((next != null) ? (next.size()+1) : 1);
	}
	
	/**
	 * Returns this chain in the form of a higher level fact.
	 * 
	 * @return fact representing this chain.
	 */
	public Fact asFact() {
		Fact[] arr;
		AssignmentChain c;
		int count;
		int i;
		
		// A single assignment is returned as is, without being wrapped.
		if (next == null)
			return assignment;
		else {
			count = this.size();
			arr = new Fact[count];
			// Fills the array from the end, so the chain (c,b,a) becomes [a,b,c]. Because addChain
			// and add prepend, this restores the order in which assignments were added.
			for (c = this, i = count; c != null ; c = c.getNext())
				arr[--i] = c.getAssignment();

			return new LogicalOperatorFact(LogicalOperatorFact.IMP, new FactArray(arr));
		}
	}
	
	/**
	 * Returns this chain in the form of assignment list.
	 * 
	 * @return list of assignments in this chain.
	 */
	public List getAssignmentList() {
		// Head first; this is the same order as toString.
		List list = new LinkedList();
		AssignmentChain c;
		
		for (c = this; c != null; c = c.getNext())
			list.add(c.getAssignment());
		
		return list;
	}
	
	/**
	 * See {@link Object#toString()}
	 */
	public String toString() {
		return (next == null ? assignment.toString() : assignment.toString() +
				"," + next.toString());
	}

	/**
	 * See {@link com.sellenia.knowledgebase.MultiDimensional#getDimensions()}.
	 */
	public int getDimensions () {
		// Sum over all nodes: a head with 2 dimensions and a tail with 3 give 5.
		if (next == null)
			return assignment.getDimensions();
		else
			return assignment.getDimensions() + next.getDimensions();
	}

	/**
	 * Returns <tt>true</tt> if <tt>n-th</tt> dimension belong to head
	 * assignment. If it belongs to next chain <tt>false</tt> is returned.
	 * For all other numbers, illegal argument exception
	 * <tt>java.lang.IllegalArgumentException</tt> or array out of bounds
	 * exception is thrown.
	 * 
	 * @param dimension dimension number
	 * @return <tt>true</tt> if <tt>dimension</tt> is associated with the
	 *              head assignment.
	 */
	public boolean dimensionInThisFact(int dimension) {
		// Negative indexes are rejected. An index past the head is handed to the tail after
		// subtracting the head's dimensions: with a head of 2 dimensions, dimension 3 becomes 1 in
		// the tail. Past the last node the index is out of bounds.
		if (dimension < 0)
			throw new IllegalArgumentException();
		if (dimension < assignment.getDimensions())
			return true;
		if (next == null) 
			throw new ArrayIndexOutOfBoundsException();
		return false;
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#valueAvailable(int)}.
	 */
	public boolean valueAvailable(int dimension) {
		return dimensionInThisFact(dimension) ? assignment.valueAvailable(dimension) : next.valueAvailable(dimension - assignment.getDimensions());
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#compareTo(com.sellenia.knowledgebase.MultiDimensional, int)}.
	 */
	public int compareTo(MultiDimensional other, int dimension) {
		// other must be an AssignmentChain whose nodes have the same dimension counts, because
		// both chains are walked in step. Any other type throws ClassCastException.
		return dimensionInThisFact(dimension) ? assignment.compareTo(((AssignmentChain)other).getAssignment(), dimension) : next.compareTo(((AssignmentChain)other).getNext(), dimension - assignment.getDimensions());
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getDoubleValue(int)}.
	 */
	public double getDoubleValue(int dimension) {
		return dimensionInThisFact(dimension) ? assignment.getDoubleValue(dimension) : next.getDoubleValue(dimension - assignment.getDimensions());
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setDoubleValue(int, double)}.
	 */
	public void setDoubleValue(int dimension, double val) {
		if (dimensionInThisFact(dimension))
			assignment.setDoubleValue(dimension, val);
		else
			next.setDoubleValue(dimension - assignment.getDimensions(), val);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getIntValue(int)}.
	 */
	public int getIntValue(int dimension) {
		return dimensionInThisFact(dimension) ? assignment.getIntValue(dimension) : next.getIntValue(dimension - assignment.getDimensions());
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setIntValue(int, int)}.
	 */
	public void setIntValue(int dimension, int val) {
		if (dimensionInThisFact(dimension))
			assignment.setIntValue(dimension, val);
		else
			next.setIntValue(dimension - assignment.getDimensions(), val);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getLongValue(int)}.
	 */
	public long getLongValue(int dimension) {
		return dimensionInThisFact(dimension) ? assignment.getLongValue(dimension) : next.getLongValue(dimension - assignment.getDimensions());
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setLongValue(int, long)}.
	 */
	public void setLongValue(int dimension, long val) {
		if (dimensionInThisFact(dimension))
			assignment.setLongValue(dimension, val);
		else
			next.setLongValue(dimension - assignment.getDimensions(), val);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getStringValue(int)}.
	 */
	public String getStringValue(int dimension) {
		return dimensionInThisFact(dimension) ? assignment.getStringValue(dimension) : next.getStringValue(dimension - assignment.getDimensions());
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setStringValue(int, String)}.
	 */
	public void setStringValue(int dimension, String val) {
		if (dimensionInThisFact(dimension))
			assignment.setStringValue(dimension, val);
		else
			next.setStringValue(dimension - assignment.getDimensions(), val);
	}

	/**
	 * Each entry is prepended, so the chain is in reverse map iteration order. An empty map gives
	 * null. Keys must be Variables and values must be Values.
	 */
	public static AssignmentChain fromMap(Map m) {
		AssignmentChain c = null;
		Map.Entry e;
		for(Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
			e = (Map.Entry) iter.next();
			c = new AssignmentChain((Variable) e.getKey(), (Value) e.getValue(), c);
		}
		return c;
	}
}
