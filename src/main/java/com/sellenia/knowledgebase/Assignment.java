package com.sellenia.knowledgebase;

/**
 * Contains point fact composed of a <tt>variable</tt> and a <tt>value</tt>. 
 */
public class Assignment extends AtomicFact {
	/**
	 * Head fact of every chain built from this assignment; equals and hashCode need both fields
	 * non-null.
	 */
	protected Variable variable;
	protected Value value;

	/**
	 * Default constructor prepared for unserializing purposes only.
	 */
	public Assignment() {
	}
	
	/**
	 * Constructs a new assignment using specified <tt>variable</tt> and
	 * <tt>value</tt>.
	 * 
	 * @param variable the assignment variable.
	 * @param value the assigned value.
	 */
	public Assignment(Variable variable, Value value) {
		this.variable = variable;
		this.value = value;
	}
	
	/**
	 * Constructs a new assignment which is a copy of the specified
	 * <tt>assignment</tt>.
	 * 
	 * @param assignment the assignment to copy.
	 */
	public Assignment(Assignment assignment) {
		// Shares the variable and value objects instead of copying them, so setDoubleValue and the
		// other setters on either copy change the same Value.
		this.variable = assignment.variable;
		this.value = assignment.value;
	}
	
	/**
	 * Returns variable, which constitutes this assignment. 
	 * 
	 * @return variable, which constitutes this assignment.
	 */
	public Variable getVariable() {
		return variable;
	}
	
	/**
	 * Returns value, which constitutes this assignment. 
	 * 
	 * @return value, which constitutes this assignment.
	 */
	public Value getValue() {
		return value;
	}
	
	/**
	 * Sets assignment variable to specified <tt>variable</tt>. Note that
	 * using this method will cause all kinds of undesired side effects, only
	 * use it if you really know what you are doing.
	 * 
	 * @param variable the new assignment variable.
	 */
	public void setVariable(Variable variable) {
		this.variable = variable;
	}
	
	/**
	 * Sets assignment value to specified <tt>value</tt>. Note that using
	 * this method will cause all kinds of undesired side effects, only use it 
	 * if you really know what you are doing.
	 * 
	 * @param value the new assignment value.
	 * @return previously active assignment value.
	 */
	public Value setValue(Value value) {
		// Returns the old value so a caller such as AssignmentChain.setValue can hand it back or
		// restore it.
		Value old = this.value;
		this.value = value;
		return old;
	}
	
	/**
	 * See {@link Object#toString()}
	 */
	public String toString() {
		return variable + "=" + value;
	}

	/**
	 * See {@link com.sellenia.knowledgebase.MultiDimensional#getDimensions()}.
	 */
	public int getDimensions() {
		// All dimension methods below delegate to the value, so an assignment with a null value
		// throws here.
		return value.getDimensions();
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#valueAvailable(int)}.
	 */
	public boolean valueAvailable(int dimension) {
		return value.valueAvailable(dimension);
	}
	
	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#compareTo(com.sellenia.knowledgebase.MultiDimensional, int)}.
	 */
	public int compareTo(MultiDimensional factView, int dimension) {
		return value.compareTo(factView, dimension);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getDoubleValue(int)}.
	 */
	public double getDoubleValue(int dimension) {
		return value.getDoubleValue(dimension);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setDoubleValue(int, double)}.
	 */
	public void setDoubleValue(int dimension, double val) {
		value.setDoubleValue(dimension, val);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getIntValue(int)}.
	 */
	public int getIntValue(int dimension) {
		return value.getIntValue(dimension);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setIntValue(int, int)}.
	 */
	public void setIntValue(int dimension, int val) {
		value.setIntValue(dimension, val);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getLongValue(int)}.
	 */
	public long getLongValue(int dimension) {
		return value.getLongValue(dimension);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setLongValue(int, long)}.
	 */
	public void setLongValue(int dimension, long val) {
		value.setLongValue(dimension, val);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#getStringValue(int)}.
	 */
	public String getStringValue(int dimension) {
		return value.getStringValue(dimension);
	}

	/**
	 * See
	 * {@link com.sellenia.knowledgebase.MultiDimensional#setStringValue(int, String)}.
	 */
	public void setStringValue(int dimension, String val) {
		value.setStringValue(dimension, val);
	}

	/**
	 * An assignment yields at most one chain: only a call with a null itinerary and a live state
	 * gets past this check, and any follow-up call with the returned itinerary ends the iteration
	 * with null.
	 */
	public FactItinerary iterate(FactItinerary itenary, FactIterateState state) {
		if (itenary != null || state.isAborted())
			return null;

		if (state.hasPredicate()) {
			if (!state.getPredicate().evaluate(this))
				return null;
		}
		
		// This assignment is prepended to the state's chain and stays there after the call
		// returns.
		state.addChain(this);

		// With an operation set, the chain goes to the operation and null is returned. A false
		// result sets the abort flag, so every later iterate on the same state returns null at
		// once.
		if (state.isConsequent() && state.hasOperation()) {
			if (!state.getOperation().perform(state.getChain())) {
				System.err.println("Aborting search at " + state.getChain());
				state.setAborted(true);
        
				//abort all further processing
			}
			return null;
		} else
			return new FactItinerary(state.getChain());
	}

	/**
	 * See {@link com.sellenia.knowledgebase.Fact#forEachChain(com.sellenia.knowledgebase.AssignmentChainOperation)} for details.
	 */
	public boolean forEachChain(AssignmentChainOperation oper) {
		// The chain holds a copy of this assignment that shares the same variable and value
		// objects.
		return oper.perform(new AssignmentChain(this));
	}

	/**
	 * See {@link com.sellenia.knowledgebase.Fact#forEachChain(com.sellenia.knowledgebase.AssignmentChainOperation, com.sellenia.knowledgebase.FactPredicate)} for details.
	 */
	public boolean forEachChain(AssignmentChainOperation operation, FactPredicate predicate) {
		// A rejected assignment returns true, so filtering is not reported as an interruption.
		if (predicate.evaluate(this))
			return operation.perform(new AssignmentChain(this));
		else
			return true;
	}
	
	/**
	 * XOR of both hashes matches equals, which compares the same two fields.
	 */
	public int hashCode() {
		return variable.hashCode() ^ value.hashCode();
	}

	public boolean equals(Object obj) {
		return obj instanceof Assignment && 
				((Assignment) obj).variable.equals(this.variable) && 
				((Assignment) obj).value.equals(this.value);
	}

}
