/*
 * Holds the mutable state shared across one fact iteration: the chain built so far, a consequent
 * flag, an optional filtering predicate, an optional operation applied to finished chains, and an
 * abort flag that stops further work once that operation returns false.
 */
package com.sellenia.knowledgebase;

public class FactIterateState {

	private AssignmentChain chain;
	private boolean consequent;
	private FactPredicate predicate;
	private AssignmentChainOperation operation;
	private boolean aborted;
	
	/**
	 * aborted keeps its Java default of false.
	 */
	public FactIterateState () {
		chain = null;
		consequent = true;
		predicate = null;
		operation = null;
	}
	
	/**
	 * Clears the chain and both flags for reuse, but keeps the predicate and the operation.
	 */
	public void reset() {
		consequent = true;
		chain = null;
		aborted = false;
	}
	
	public AssignmentChain getChain() {
		return chain;
	}
	
	public boolean isConsequent() {
		return consequent;
	}
	
	public void setChain(AssignmentChain chain) {
		this.chain = chain;
	}
	
	/**
	 * Prepends, so the most recently added assignment heads the chain; AssignmentChain stores a
	 * copy of the given assignment.
	 */
	public void addChain(Assignment assignment) {
		this.chain = new AssignmentChain(assignment, chain);
	}
	
	public void setConsequent(boolean consequent) {
		this.consequent = consequent;
	}
	
	public boolean hasChain() {
		return chain != null;
	}

	public boolean hasPredicate() {
		return predicate != null;
	}

	public FactPredicate getPredicate() {
		return predicate;
	}

	public void setPredicate(FactPredicate predicate) {
		this.predicate = predicate;
	}
	
	public boolean hasOperation() {
		return operation != null;
	}

	public AssignmentChainOperation getOperation() {
		return operation;
	}

	public void setOperation(AssignmentChainOperation oper) {
		operation = oper;
	}
	
	public boolean isAborted() {
		return aborted;
	}
	
	public void setAborted(boolean val) {
		aborted = val;
	}

}
