package com.sellenia.knowledgebase;

import java.util.Iterator;

/**
 * A fact is a tree whose leaves are atomic facts; an AtomicFact reports a treeSize and treeDepth
 * of 1. The two forEachChain methods return false as soon as an operation returns false. For
 * iterate, a caller starts with a null itinerary and passes each returned itinerary back in until
 * null is returned. An Assignment returns a chain only for the null itinerary, and only when the
 * state is not aborted, its predicate accepts it and no operation consumes the chain. When an
 * operation is set on a consequent state, chains go to that operation and null is returned. A
 * false result from the operation aborts the state, so all later calls on that state return null.
 */
public interface Fact {

	/**
	 * Returns iterator for iterating (primitive) atomic facts for this
	 * fact.
	 * 
	 * @return iterator for iterating atomic facts of this fact.
	 */
	Iterator chainIterator();

	/**
	 * Iterates atomic (primitive) facts for this fact. The processing
	 * stops when specified <tt>oper</tt> returns FALSE or when there is
	 * no more features.
	 * 
	 * @param oper operation to perform on atomic features.
	 * @return TRUE, when no interruption took place; FALSE otherwise.
	 */
	boolean forEachAtomicFact(FactOperation oper);

	/**
	 * Iterates handle for all assignment chains for which this fact
	 * holds. This means that all chains are generated, which can be
	 * supplemented with tail part to produce assignment chains for which
	 * this fact holds.
	 * <p>
	 * Processing of assignments chain is aborted, when <tt>*oper</tt>
	 * returns <tt>false</tt>
	 * 
	 * @param oper operation to perform on assignments chains.
	 * @return TRUE, if no interruption took place; FALSE otherwise.
	 */
	boolean forEachChain(AssignmentChainOperation oper);

	/**
	 * Iterates handle for all assignment chains for which this fact
	 * holds. This means that all chains are generated, which can be
	 * supplemented with tail part to produce assignment chains for which
	 * this fact holds. The only chains for which <tt>*oper</tt> is invoked
	 * are chains for which <tt>predicate.evaluate(chain)</tt> returns
	 * <tt>TRUE</tt>.
	 * <p>
	 * Processing of assignment chains is aborted, when <tt>oper</tt>
	 * returns <tt>false</tt>
	 * 
	 * @param oper operation to perform on assignment chains.
	 * @param predicate predicate to evaluate on assignment chains.
	 * @return <tt>true</tt>, if no interruption took place; <tt>false</tt>
	 *          otherwise.
	 */
	boolean forEachChain(AssignmentChainOperation oper, FactPredicate predicate);

	/**
	 * Returns a number of points in assignment chains this composite
	 * parent holds.
	 *
	 * @return number of points in this composite parent.
	 */
	int treeSize();

	/**
	 * Returns a number of levels in this composite parent. An atomic
	 * assignment is assumed to be a fact tree with depth of one.
	 *
	 * @return number of levels in this composite parent.
	 */
	int treeDepth();

	/**
	 * Iterates using feature <tt>itenary</tt> as input.
	 * <p>
	 * Feature tree rooted in this feature is iterated in order to
	 * generate all <tt>F-CHAINs</tt> having <tt>itenary</tt> chain as
	 * prefix. The search process is controlled by the given feature
	 * predicate and <tt>processor</tt> object.
	 * <p>
	 * The iterations stops if processor forces so (using it's return value)
	 * or there is no more <tt>F-CHAINs</tt> for possible iterating.
	 *
	 * @param itenary assignment chain to use as prefix.
	 * @return feature search state or NULL of no more nodes which
	 * 		can be used for forming a <tt>F-CHAIN</tt>.
	 */
	FactItinerary iterate (FactItinerary itenary);
	
	/**
	 * Iterates using <tt>itenary</tt> as input.
	 * <p>
	 * Fact tree rooted in this feature is iterated in order to
	 * generate all <tt>F-CHAINs</tt> having <tt>itenary</tt> chain as
	 * prefix. The search process is controlled by the given fact predicate and
	 * <tt>oper</tt> object.
	 * <p>
	 * The iterations stops if <tt>oper</tt> forces so (using it's return
	 * value) or there is no more <tt>F-CHAINs</tt> for possible iterating.
	 * 
	 * @param itenary assignment chain to use as prefix for chains.
	 * @param state iteration state.
	 * @return feature search state or <tt>null</tt> if there are no more nodes
	 *          which can be used for forming a <tt>F-CHAIN</tt>.
	 */
	FactItinerary iterate (FactItinerary itenary, FactIterateState state);

}
