/*
 * Gives leaf facts default behaviour: a leaf is its own single atomic fact, has tree size and
 * depth one, and starts chain iteration from a fresh state. The MultiDimensional accessors default
 * to zero dimensions, and every getter and setter throws UnsupportedOperationException, so
 * Assignment overrides them by delegating to its value. compareTo and getStringValue both fall
 * back on getDoubleValue.
 */
package com.sellenia.knowledgebase;

import com.sellenia.knowledgebase.util.AtomicFactChainIterator;

import java.util.Iterator;

/**
 * Represents the simplest object in the knowledge base.
 */
public abstract class AtomicFact implements Fact, MultiDimensional {

	public Iterator chainIterator() {
		return new AtomicFactChainIterator(this);
	}

	/**
	 * A fresh state has no predicate or operation, so Assignment.iterate returns the built
	 * itinerary instead of performing anything on it.
	 */
	public FactItinerary iterate(FactItinerary itenary) {
		return iterate(itenary, new FactIterateState());
	}

	public boolean forEachAtomicFact(FactOperation oper) {
		return oper.perform(this);
	}

	public boolean forEachChain(AssignmentChainOperation oper) {
		return true; //AtomicFacts do not contain assignment chains
	}

	public int treeSize() {
		return 1;
	}

	public int treeDepth() {
		return 1;
	}

	/**
	 * Checks, if <tt>dimension</tt> is in the range of 0 and
	 * {@link #getDimensions()}. If not {@link ArrayIndexOutOfBoundsException}
	 * is thrown.
	 * 
	 * @param dimension dimension to check.
	 */
	protected void checkDimension(int dimension) {
		// The valid range is 0 to getDimensions()-1; with the default of zero dimensions, every
		// index throws.
		if (dimension < 0 || dimension >= getDimensions()) {
			throw new ArrayIndexOutOfBoundsException();
		}
	}
	
	public int getDimensions() {
		return 0;
	}

	public boolean valueAvailable(int dim) {
		return false;
	}

	public int compareTo(MultiDimensional factView, int dimension) {
		// Compares both sides numerically through getDoubleValue, so 2.5 against 3.0 gives a
		// negative result; it throws wherever getDoubleValue throws.
		return Double.compare(getDoubleValue(dimension), factView.getDoubleValue(dimension));
	}

	public double getDoubleValue(int dimension) {
		throw new UnsupportedOperationException();
	}

	public void setDoubleValue(int dimension, double val) {
		throw new UnsupportedOperationException();
	}

	public int getIntValue(int dimension) {
		throw new UnsupportedOperationException();
	}

	public void setIntValue(int dimension, int val) {
		throw new UnsupportedOperationException();
	}

	public long getLongValue(int dimension) {
		throw new UnsupportedOperationException();
	}

	public void setLongValue(int dimension, long val) {
		throw new UnsupportedOperationException();
	}

	public String getStringValue(int dimension) {
		// Renders the double value, so 3 becomes "3.0"; it throws whenever getDoubleValue throws.
		return Double.toString(getDoubleValue(dimension));
	}

	public void setStringValue(int dimension, String val) {
		throw new UnsupportedOperationException();
	}

	public AtomicFact getAtomicFact (int dimension) {
		// This is the same range check as checkDimension; a leaf returns itself for each of its
		// own dimensions.
		if (dimension < 0 || dimension >= getDimensions()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return this;
	}

	public void setAtomicFact(int dimension, AtomicFact fact) {
		throw new UnsupportedOperationException();
	}
}
