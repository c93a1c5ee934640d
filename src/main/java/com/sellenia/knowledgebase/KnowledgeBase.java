package com.sellenia.knowledgebase;

import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.grouping.ValueGroupingManager;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Defines some basic methods, which must be supported by all
 * implementations of knowledge bases.
 */
public interface KnowledgeBase extends UniqueValueManager {

	/**
	 * Returns value grouping manager for the knowledge base.
	 * 
	 * @return Value grouping manager for the knowledge base.
	 */
	ValueGroupingManager getValueGroupingManager();
	
	/**
	 * Creates a new value grouping for the specified variable. Note that
	 * grouping is left uninitialized and therefore must be initialized before
	 * it can be used optimally.
	 * 
	 * @param name grouping name.
	 * @param variable variable to group by.
	 * @return created grouping.
	 */
	ValueGrouping createGrouping(String name, Variable variable);
	
	/**
	 * Finds a value grouping by specified name.
	 * 
	 * @param name grouping name.
	 * @return created group or <tt>null</tt> if no grouping with specified
	 *          name exists.
	 */
	ValueGrouping getGrouping(String name);
	
	/**
	 * Returns read-only map of all known value groupings by their names. A key
	 * of an entry is grouping name (as <tt>String</tt> instance) and value of
	 * an entry is the grouping object (<tt>ValueGrouping</tt> instance).
	 * 
	 * @return read-only map of all known value groupings by their names.
	 */
	Map getGroupings();

	/**
	 * Sets the specified variable indexed in the knowledge base. An indexed
	 * variable must have a FIXED value domain in order to be indexed.
	 * 
	 * @param var the variable to index.
	 * @exception IllegalArgumentException if the specified variable has no
	 *            fixed value domain.    
	 */
	void addIndexedVariable (Variable var);
	
	/**
	 * Returns true, if variable is indexed in this knowledge base.
	 * 
	 * @param var the variable to check.
	 */
	boolean isIndexedVariable (Variable var);
	
	/**
	 * Adds specified fact to this knowledge base.
	 * 
	 * @param fact to add.
	 */
	void add(Fact fact);

	/**
	 * Adds specified assignment chain to this knowledge base.
	 * 
	 * @param chain assignment chain to add.
	 */
	void add (AssignmentChain chain);

	/**
	 * Counterpart of add(AssignmentChain).
	 */
	void remove (AssignmentChain chain);

	KnowledgeBaseView createPropertiesView(Variable[] projection);

	KnowledgeBaseView createPropertiesView(FactDomain factDomain, Variable[] projection, boolean[] ascending, Comparator comparator);

	/**
	 * These overloads differ only in whether sort direction flags and a comparator are given.
	 */
	KnowledgeBaseView createView(FactDomain factDomain, Variable[] projection);
	
	KnowledgeBaseView createView(FactDomain factDomain, Variable[] projection, Comparator comparator);
	
	KnowledgeBaseView createView(FactDomain factDomain, Variable[] projection, boolean[] ascending, Comparator comparator);

	/**
	 * Iterates atomic (primitive) facts in this knowledge base. The processing
	 * stops when specified <tt>oper</tt> returns false or when there is
	 * no more features.
	 * 
	 * @param oper operation to perform on atomic features.
	 * @return true, when no interruption took place; false otherwise.
	 */
	boolean forEachAtomicFact(FactOperation oper);

	/**
	 * Iterates handle for all assignment chains 
	 * in the knowledge base. Processing of assignments
	 * chain is aborted, when <tt>*oper</tt> returns
	 * <tt>false</tt>
	 * 
	 * @param oper operation to perform on assignments chains.
	 * @return <tt>true</tt>, if no interruption took place, <tt>false</tt>
	 *          otherwise. 
	 */
	boolean forEachChain(AssignmentChainOperation oper);

	/**
	 * Iterates over the specified <tt>domain</tt>.
	 * 
	 * @param domain iterate over this domain.
	 * @param oper operation to perform on all elements of the domain.
	 * @return <tt>true</tt> if the domain was iterated through without any
	 *          interruption.
	 */
	boolean forEachChain (FactDomain domain, AssignmentChainOperation oper);
	
	boolean forEachUnique(ValueOperation oper);

	/**
	 * Notifies <tt>listener</tt> about any changes to the domain of facts.
	 * 
	 * @param factDomain the domain where listener is used.
	 * @param listener the listener to register.
	 */
	void addFactListener (FactDomain factDomain, FactListener listener);

	/**
	 * Counterpart of addFactListener, taking the same fact domain and listener pair.
	 */
	void removeFactListener (FactDomain factDomain, FactListener listener);

	/**
	 * Per the optimize(int) contract, query patterns executed after setOptimized(true) become
	 * candidates for optimizing.
	 */
	void setOptimized(boolean value);

	void optimize();
	
	/**
	 * Partially optimizes the knowledge base. Partial optimizing means that
	 * all queries which match to query patterns, for which the queries have
	 * been executed after the latest <code>setOptimized(true)</code> call,
	 * so far, are optimized. At most <code>number</code> patterns are
	 * optimized.
	 * 
	 * @param number maximum number of patterns to optimize.
	 * 
	 * @return <code>true</code> if no optimizing is necessary anymore.
	 */
	boolean optimize(int number);

	/**
	 * The policy's optimizingNeeded is called with this knowledge base whenever optimization is
	 * found to be needed.
	 */
	void setOptimizingPolicy (KnowledgeBaseOptimizingPolicy policy);
	
	/**
	 * Iterates only the chains inside factDomain; the no-argument overload covers the whole
	 * knowledge base.
	 */
	Iterator chainIterator(FactDomain factDomain);
	
	Iterator chainIterator();
	
	/**
	 * Argument order is the reverse of FactDomain.getValueDomain.
	 */
	ValueDomain getValueDomain (Variable variable, FactDomain fact);

	/**
	 * This and the next three print methods write a textual dump to out.
	 */
	void printSubsetGraph (PrintStream out);
	
	void printDomainGraph (PrintStream out);

	void printGroupings (PrintStream out);

	void printUniqueProperties(PrintStream out);
	
	void fixEverything();

}
