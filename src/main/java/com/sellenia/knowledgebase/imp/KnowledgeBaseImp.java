package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.Assignment;
import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.AssignmentChainOperation;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.FactOperation;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.KnowledgeBaseOptimizingPolicy;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.UniqueValueManager;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.grouping.DefaultValueGroupingManager;
import com.sellenia.knowledgebase.grouping.ValueGrouping;
import com.sellenia.knowledgebase.grouping.ValueGroupingManager;
import com.sellenia.knowledgebase.util.AssignmentChainCounter;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.DiscreteValueDomain;
import com.sellenia.knowledgebase.value.DiscreteValueDomainImp;
import com.sellenia.knowledgebase.value.FactDomainIntersection;
import com.sellenia.knowledgebase.value.UniqueValue;
import com.sellenia.knowledgebase.view.PropertiesView;
import com.sellenia.monitor.WatchDog;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 *  Knowledge base implementation.
 */
public class KnowledgeBaseImp extends AbstractUniqueValueManager implements KnowledgeBase {
	private KnowledgeBaseOptimizingPolicy optimizingPolicy;
	transient int nextUpdateID = 0;
	transient int nextNotifyID = 0;
	private int nextPersistentUniqueID = 0;
	private int nextNonPersistentUniqueID = 0;
	private KnowledgeBaseSubset root;
	private HashMap indexes;
	private HashMap groupings;
	private UniqueValueManager persistentUniqueValueManager;
	private transient UniqueValueManager runtimeUniqueValueManager;
	private DelegatingPropertyListener delegatingPropertyListener;
	private FactListener factListener;
	private boolean firstListenerAddition = true;
	private int debugLevel = 0;
	private WatchDog optimizeTimeWatch = new WatchDog("KBOptimize", 0, 5000, 5000, 2000);
	private LinkedList toBeOptimized = new LinkedList();
	private ValueGroupingManager groupingManager;

	/**
	 *  Constructor.
	 */
	public KnowledgeBaseImp() {
		// The root is the top of the subset graph; subsets made by indexes are attached directly
		// under it.
		root = new KnowledgeBaseSubset(this);
		indexes = new HashMap();
		groupings = new HashMap();
		persistentUniqueValueManager = new DefaultUniqueValueManager(this);
		runtimeUniqueValueManager = new DefaultUniqueValueManager(this);
		delegatingPropertyListener = new DelegatingPropertyListener(this);
		factListener = new DefaultFactListener();
	}

	/**
	 *  Sets the fact listener for this knowledge base.
	 */
	public void setFactListener(FactListener factListener) {
		this.factListener = factListener;
	}

	/**
	 *  Returns the fact listener of this knowledge base.
	 */
	public FactListener getFactListener() {
		return factListener;
	}

	/**
	 *  Returns the value grouping manager of this knowledge base.
	 */
	public ValueGroupingManager getValueGroupingManager() {
		// Created on first use around the same groupings map that printGroupings reads.
		if (groupingManager == null) {
			groupingManager = new DefaultValueGroupingManager(groupings);
		}
		return groupingManager;
	}

	/**
	 *  Creates a new value grouping for the variable with the given name.
	 */
	public ValueGrouping createGrouping(String name, Variable variable) {
		return getValueGroupingManager().createGrouping(name, variable);
	}

	/**
	 *  Returns the value grouping with the given name.
	 */
	public ValueGrouping getGrouping(String name) {
		return getValueGroupingManager().getGrouping(name);
	}

	/**
	 *  Returns all the value groupings in this knowledge base.
	 */
	public Map getGroupings() {
		return getValueGroupingManager().getGroupings();
	}

	/**
	 *  Creates a new unique value. Persistent values get positive IDs, runtime
	 *  values negative ones.
	 */
	public synchronized UniqueValue createUniqueValue(boolean persistent) {
		// Pre-increment and pre-decrement give 1, 2, 3... for persistent values and -1, -2, -3...
		// for runtime ones; zero is never issued.
		if (persistent) {
			return new UniqueValue(++nextPersistentUniqueID);
		} else {
			return new UniqueValue(--nextNonPersistentUniqueID);
		}
	}

	/**
	 *  Removes all properties of the unique value.
	 */
	public boolean removeProperties(UniqueValue unique) {
		// Properties must be removed from the same manager getUM picked when they were set, so
		// both route on isPersistent.
		if (unique.isPersistent()) {
			return persistentUniqueValueManager.removeProperties(unique);
		} else {
			return runtimeUniqueValueManager.removeProperties(unique);
		}
	}

	/**
	 *  Tells if the KB contains the given unique value.
	 */
	public boolean hasUnique(UniqueValue unique) {
		// Persistent values are checked first; the runtime manager is asked only on a miss.
		boolean foundInPersistents = persistentUniqueValueManager.hasUnique(unique);
		if (foundInPersistents) return true;
		return runtimeUniqueValueManager.hasUnique(unique);
	}

	/**
	 *  Sets a property on the unique value.
	 */
	public void setProperty(UniqueValue unique, Variable variable, Value value) {
		getUM(unique).setProperty(unique, variable, value);
	}

	/**
	 *  Sets the properties in the assignment chain on the unique value.
	 */
	public void setProperties(UniqueValue unique, AssignmentChain assignments) {
		getUM(unique).setProperties(unique, assignments);
	}

	/**
	 *  Removes one property on the unique value.
	 */
	public boolean removeProperty(UniqueValue unique, Variable variable) {
		return getUM(unique).removeProperty(unique, variable);
	}

	/**
	 *  Returns the value of the property on the unique value.
	 */
	public Value getProperty(UniqueValue unique, Variable variable) {
		return getUM(unique).getProperty(unique, variable);
	}

	/**
	 *  Returns all properties on the unique value as a map.
	 */
	public Map getProperties(UniqueValue unique) {
		return getUM(unique).getProperties(unique);
	}

	/**
	 *  Finds a unique value that has the given property variable.
	 */
	public UniqueValue findUnique(Variable propVar) {
		// A runtime match is returned only when no persistent value matches.
		UniqueValue found = persistentUniqueValueManager.findUnique(propVar);
		if (found == null) {
			found = runtimeUniqueValueManager.findUnique(propVar);
		}
		return found;
	}

	/**
	 *  Finds the unique whose propertyVariable has the given property value.
	 */
	public UniqueValue findUnique(Variable propVar, Value propVal) {
		UniqueValue found = persistentUniqueValueManager.findUnique(propVar, propVal);
		if (found == null) {
			found = runtimeUniqueValueManager.findUnique(propVar, propVal);
		}
		return found;
	}

	/**
	 *  Finds the unique value that has the properties specified by constraints.
	 */
	public UniqueValue findUnique(AssignmentChain constraints) {
		UniqueValue found = persistentUniqueValueManager.findUnique(constraints);
		if (found == null) {
			found = runtimeUniqueValueManager.findUnique(constraints);
		}
		return found;
	}

	/**
	 *  Applies the operation to the unique values that satisfy the constraints.
	 */
	public boolean forEachUnique(AssignmentChain constraints, ValueOperation oper) {
		// A false result from the persistent pass ends the walk, and runtime values are then not
		// visited.
		if (persistentUniqueValueManager.forEachUnique(constraints, oper) == false) return false;
		return runtimeUniqueValueManager.forEachUnique(constraints, oper);
	}

	/**
	 *  Tells if the variable is indexed, i.e., the knowledge base has an index
	 *  for it.
	 */
	public boolean isIndexedVariable(Variable variable) {
		return indexes.containsKey(variable);
	}

	/**
	 *  Adds an index on the given variable unless the variable is already indexed.
	 */
	public void addIndexedVariable(Variable variable) {
		// An existing index is kept, so subsets already created through it stay in use.
		if (indexes.containsKey(variable) == false) {
			indexes.put(variable, new DiscreteKnowledgeBaseIndex(this, variable));
		}
	}

	/**
	 *  Returns the knowledge base index for the given index variable.
	 */
	public KnowledgeBaseIndex getIndex(Variable variable) {
		return (KnowledgeBaseIndex)indexes.get(variable);
	}

	/**
	 *  Adds the subset as a subset of the root subset.
	 */
	public void addSubset(KnowledgeBaseSubset subset) {
		connect(root, subset);
	}

	/**
	 *  Adds a superset relation between the subsets.
	 */
	public boolean connect(KnowledgeBaseSubset superset, KnowledgeBaseSubset subset) {
		// Short-circuit: if the superset already lists the subset, the back link is not added and
		// the result is false.
		return superset.addSubset(subset) && subset.addSuperset(superset);
	}

	/**
	 *  Removes a superset relation between the subsets.
	 */
	public boolean disconnect(KnowledgeBaseSubset superset, KnowledgeBaseSubset subset) {
		// Short-circuit as in connect: the back link is removed only when the forward link
		// existed.
		return superset.removeSubset(subset) && subset.removeSuperset(superset);
	}

	/**
	 *  Tells if the knowledge base is empty.
	 */
	public boolean isEmpty() {
		return root.isEmpty();
	}

	/**
	 *  Returns the size of the root subset.
	 */
	public int size() {
		return root.size();
	}

	/**
	 *  Returns a new notification ID.
	 */
	int createNotifyID() {
		return ++nextNotifyID;
	}

	/**
	 *  Returns a new update ID.
	 */
	int createUpdateID() {
		// Every graph walk below takes a fresh update ID from this counter before it starts.
		return ++nextUpdateID;
	}

	/**
	 *  Returns the number of direct subsets of the root subset.
	 */
	public int subsetCount() {
		return root.getSubsetList().size();
	}

	/**
	 *  Adds the fact to this knowledge base.
	 */
	public synchronized void add(Fact fact) {
		// A null fact is ignored; each chain is added on its own with its own update ID.
		if (fact == null) return;
		for (Iterator iter = fact.chainIterator(); iter.hasNext(); ) {
			add((AssignmentChain)iter.next());
		}
	}

	/**
	 *  Adds the assignment chain to this knowledge base.
	 */
	public synchronized void add(AssignmentChain chain) {
		// Each assignment whose variable is indexed adds, from its value's subset, the subsets
		// matching the whole chain; getSubset creates and registers a value's subset on first
		// lookup.
		int updateID = ++nextUpdateID;
		LinkedList selected = new LinkedList();
		AssignmentChain c = chain;
		while (c != null) {
			Assignment assignment = c.getAssignment();
			KnowledgeBaseIndex index = getIndex(assignment.getVariable());
			if (index != null) {
				KnowledgeBaseSubset subset = index.getSubset(assignment.getValue());
				subset.findSubsets(chain, updateID, selected);
			}
			c = c.getNext();
		}
		// No indexed variable in the chain: it is stored in the root.
		if (selected.isEmpty()) {
			selected.add(root);
		}
		if (selected.size() == 1) {
			KnowledgeBaseSubset subset = (KnowledgeBaseSubset)selected.removeFirst();
			subset.doAdd(chain);
		} else {
			// several matching subsets: store the chain in a new subset under all of them
			FactDomain[] domains = new FactDomain[selected.size()];
			int i = 0;
			Iterator iter = selected.iterator();
			while (iter.hasNext()) {
				KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
				domains[i++] = subset.getDomain();
			}
			// The new subset's domain is the intersection of all matched domains, and it is linked
			// under each of them so every one reaches it. Example: matches for two indexed values
			// give one subset under both.
			KnowledgeBaseSubset newSubset = new KnowledgeBaseSubset(this, new FactDomainIntersection(domains));
			iter = selected.iterator();
			while (iter.hasNext()) {
				KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
				connect(subset, newSubset);
			}
			newSubset.doAdd(chain);
		}
	}

	/**
	 *  Removes the assignment chain from this knowledge base.
	 */
	public synchronized void remove(AssignmentChain chain) {
		int updateID = ++nextUpdateID;
		LinkedList selected = new LinkedList();
		AssignmentChain c = chain;
		while (c != null) {
			Assignment assignment = c.getAssignment();
			KnowledgeBaseIndex index = getIndex(assignment.getVariable());
			if (index != null) {
				// Lookup here also creates and registers a subset for a value never seen before.
				KnowledgeBaseSubset subset = index.getSubset(assignment.getValue());
				subset.findSubsets(chain, updateID, selected);
			}
			c = c.getNext();
		}
		KnowledgeBaseSubset firstSubset = null;
		if (selected.isEmpty()) {
			firstSubset = root;
		} else if (selected.size() != 1) {
			return;
		} else {
			firstSubset = (KnowledgeBaseSubset)selected.removeFirst();
		}
		// A second fresh ID for the downward walk; selected is empty here, so it ends up holding
		// the start subset's descendants, all of the base when the start is the root.
		updateID = ++nextUpdateID;
		firstSubset.getSubsets(selected, updateID);
		for (Iterator iter = selected.iterator(); iter.hasNext(); ) {
			KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
			subset.doRemove(chain);
		}
	}

	/**
	 *  Returns an iterator through all the assignment chains in the knowledge base.
	 */
	public Iterator chainIterator() {
		return chainIterator(null);
	}

	/**
	 *  Returns an iterator through the assignment chains that match the given
	 *  fact domain.
	 */
	public Iterator chainIterator(FactDomain domain) {
		// A null domain means the root and everything below it.
		return new KnowledgeBaseSubsetIterator(getSubsets(domain, true).iterator(), domain);
	}

	/**
	 *  Returns the set of fact subsets that match the fact domain. This includes all
	 *  the supersubsets and, if findAll is set, their subsets as well.
	 */
	public Set getSubsets(FactDomain domain, boolean findAll) {
		LinkedList selected = new LinkedList();
		int updateID = ++nextUpdateID;
		if (domain == null) {
			selected.add(root);
		} else {
			// The first walk collects the top subsets matching the domain.
			root.findSupersets(domain, selected, updateID);
		}
		// The set holds each subset once even if it is reached by several paths.
		HashSet subsets = new HashSet(selected);
		if (findAll) {
			Iterator iter = selected.iterator();
			// The downward walk needs its own ID, as the first walk already used the previous one.
			updateID = ++nextUpdateID;
			while (iter.hasNext()) {
				KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
				subset.getSubsets(subsets, updateID);
			}
		}
		return subsets;
	}

	/**
	 *  Returns the value domain for the variable.
	 */
	public ValueDomain getValueDomain(Variable variable, FactDomain constraint) {
		DiscreteValueDomain domain = new DiscreteValueDomainImp();
		for (Iterator iter = chainIterator(constraint); iter.hasNext(); ) {
			AssignmentChain chain = (AssignmentChain)iter.next();
			Value value = chain.findValue(variable);
			// Chains without the variable or with a non-discrete value are skipped; an empty
			// domain is returned when none match.
			if (value == null) continue;
			if (value instanceof DiscreteValue == false) continue;
			domain.include((DiscreteValue)value);
		}
		return domain;
	}

	/**
	 *  Adds the fact listener to the subsets of this domain.
	 */
	public void addFactListener(FactDomain domain, FactListener listener) {
		// Only the matched subsets get the listener, not their descendants.
		Set subsets = getSubsets(domain, false);
		for (Iterator iter = subsets.iterator(); iter.hasNext(); ) {
			KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
			subset.addListener(listener);
		}
	}

	/**
	 *  Registers the listener on all subsets of the domain, including nested ones.
	 */
	public void removeFactListener(FactDomain domain, FactListener listener) {
		// Removal reaches descendants too, so a listener added to a descendant on its own is
		// removed here as well.
		Set subsets = getSubsets(domain, true);
		for (Iterator iter = subsets.iterator(); iter.hasNext(); ) {
			KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
			subset.removeListener(listener);
		}
	}

	/**
	 *  Creates a projecting view of the knowledge base with no implicit sorting.
	 */
	public KnowledgeBaseView createView(FactDomain domain, Variable[] viewedVariables) {
		return createView(domain, viewedVariables, (Comparator)null);
	}

	/**
	 *  Creates a view of the knowledge base.
	 */
	public KnowledgeBaseView createView(FactDomain domain, Variable[] viewedVariables, Comparator comparator) {
		Set subsets = getSubsets(domain, false);
		return new KnowledgeBaseViewImp(this, subsets, domain, viewedVariables, comparator);
	}

	/**
	 *  Creates a view of the knowledge base.
	 */
	public KnowledgeBaseView createView(FactDomain domain, Variable[] viewedVariables, boolean[] mandatoryVariables, Comparator comparator) {
		Set subsets = getSubsets(domain, false);
		return new KnowledgeBaseViewImp(this, subsets, domain, viewedVariables, mandatoryVariables, comparator);
	}

	/**
	 *  Creates a properties view of the knowledge base.
	 */
	public KnowledgeBaseView createPropertiesView(Variable[] viewedVariables) {
		return createPropertiesView(null, viewedVariables, null, null);
	}

	/**
	 *  Creates a properties view of the knowledge base.
	 */
	public KnowledgeBaseView createPropertiesView(FactDomain domain, Variable[] viewedVariables, boolean[] mandatoryVariables, Comparator comparator) {
		return new PropertiesView(this, domain, viewedVariables, mandatoryVariables, comparator);
	}

	/**
	 *  Queues the subset for optimizing and notifies the optimizing policy.
	 */
	void optimizingNeeded(KnowledgeBaseSubset subset) {
		// The same subset may be queued several times, and the policy is told on every call.
		toBeOptimized.addLast(subset);
		if (optimizingPolicy != null) {
			optimizingPolicy.optimizingNeeded(this);
		}
	}

	/**
	 *  Sets the optimized flag on all subsets of the knowledge base.
	 */
	public void setOptimized(boolean isOptimized) {
		Set subsets = getSubsets(null, true);
		Iterator iter = subsets.iterator();
		while (iter.hasNext()) {
			KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
			subset.setOptimized(isOptimized);
		}
	}

	/**
	 *  Optimizes queued subsets within the given time in milliseconds. Returns
	 *  true if no subsets are left to optimize.
	 */
	public boolean optimize(int maxTime) {
		// The budget is measured from entry. With maxTime of zero or less, the first subset is put
		// back at once and nothing is optimized.
		long t = System.currentTimeMillis();
		int count = 0;
		while (toBeOptimized.isEmpty() == false) {
			KnowledgeBaseSubset subset = (KnowledgeBaseSubset)toBeOptimized.removeFirst();
			long timeLeft = maxTime - (System.currentTimeMillis() - t);
			if (timeLeft <= 0) {
				// Put back at the front so queue order is kept for the next call.
				toBeOptimized.addFirst(subset);
				break;
			}
			// The deadline is absolute: with maxTime 100 and 30 ms spent, the subset gets now + 70
			// ms.
			subset.optimize(System.currentTimeMillis() + timeLeft);
			count++;
			// Stops once the budget is overrun, even if the subset finished early in its share.
			if (maxTime > 0 && System.currentTimeMillis() - t > maxTime) break;
		}
		return toBeOptimized.isEmpty();
	}

	/**
	 *  Sets the optimizing policy to this knowledge base.
	 */
	public void setOptimizingPolicy(KnowledgeBaseOptimizingPolicy optimizingPolicy) {
		this.optimizingPolicy = optimizingPolicy;
	}

	/**
	 *  Optimizes all subsets of the knowledge base.
	 */
	public void optimize() {
		// Counts are taken only at debug level above 1, since walking every chain costs a full
		// pass.
		int chainsBefore = 0;
		int nodesBefore = 0;
		long timeBefore = 0;
		if (debugLevel > 1) {
			AssignmentChainCounter counter = new AssignmentChainCounter();
			long t1 = System.currentTimeMillis();
			forEachChain(counter);
			long t2 = System.currentTimeMillis();
			chainsBefore = counter.getCount();
			nodesBefore = size();
			timeBefore = t2 - t1;
		}
		long ot1 = System.currentTimeMillis();
		// Works over every subset directly and leaves the queue used by optimize(int) unchanged.
		Set subsets = getSubsets(null, true);
		Iterator iter = subsets.iterator();
		while (iter.hasNext()) {
			KnowledgeBaseSubset subset = (KnowledgeBaseSubset)iter.next();
			subset.optimize(0);
		}
		long ot2 = System.currentTimeMillis();
		// The elapsed milliseconds are narrowed to int for the watch.
		optimizeTimeWatch.setValue((int) (ot2 - ot1));
		if (debugLevel > 0) {
			if (debugLevel > 1) {
				System.err.println("KB optimizing took " + (ot2 - ot1) + " ms");
				AssignmentChainCounter counter = new AssignmentChainCounter();
				long t1 = System.currentTimeMillis();
				forEachChain(counter);
				long t2 = System.currentTimeMillis();
				int chainsAfter = counter.getCount();
				int nodesAfter = size();
				long timeAfter = t2 - t1;
				System.err.println("Before\tchains: " + chainsBefore + " time: " + timeBefore + " size: " + nodesBefore);
				System.err.println("After\tchains: " + chainsAfter + " time: " + timeAfter + " size: " + nodesAfter);
				// Ratio of sizes, e.g. 600 after 1000 gives 0.6; with a size of 0 before, double
				// division yields NaN or Infinity, not an exception.
				System.err.println("Compression: "+ ((double)nodesAfter) / nodesBefore);
			}
		}
	}

	/**
	 *  Applies the operation to all atom subsets of the knowledge base.
	 */
	public synchronized boolean forEachAtomicFact(FactOperation oper) {
		return root.forEachAtomicFact(oper);
	}

	/**
	 *  Applies the operation to all unique values in this knowledge base.
	 */
	public synchronized boolean forEachUnique(ValueOperation oper) {
		if (persistentUniqueValueManager.forEachUnique(oper) == false) return false;
		return runtimeUniqueValueManager.forEachUnique(oper);
	}

	/**
	 *  Applies the operation to all assignment chains in this knowledge base.
	 */
	public synchronized boolean forEachChain(AssignmentChainOperation oper) {
		return forEachChain(null, oper);
	}

	/**
	 *  Applies the operation to all assignment chains in this knowledge base that
	 *  belong to the domain.
	 */
	public synchronized boolean forEachChain(FactDomain domain, AssignmentChainOperation oper) {
		Iterator iter = chainIterator(domain);
		while (iter.hasNext()) {
			AssignmentChain chain = (AssignmentChain)iter.next();
			// An exception from the operation is printed and ends the walk with false, like a
			// false result.
			try {
				if (oper.perform(chain) == false) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 *  Prints the subset graph on the given stream.
	 */
	public void printSubsetGraph(PrintStream out) {
		root.printSubsetGraph(out);
	}

	/**
	 *  Prints the subset domain graph on the given stream.
	 */
	public void printDomainGraph(PrintStream out) {
		root.printDomainGraph(out);
	}

	/**
	 *  Prints the groupings on the given stream.
	 */
	public void printGroupings(PrintStream out) {
		Iterator iter = groupings.values().iterator();
		while (iter.hasNext()) {
			ValueGrouping grouping = (ValueGrouping)iter.next();
			grouping.print(out);
		}
	}

	/**
	 *  Prints the properties of all unique values in this knowledge base.
	 */
	public void printUniqueProperties(PrintStream out) {
		out.println("PERSISTENT: ");
		persistentUniqueValueManager.printUniqueProperties(out);
		out.println("RUNTIME: ");
		runtimeUniqueValueManager.printUniqueProperties(out);
	}

	/**
	 *  Prints the properties of one unique value in this knowledge base.
	 */
	public void printUniqueProperties(UniqueValue unique, PrintStream out) {
		out.println("PERSISTENT: ");
		persistentUniqueValueManager.printUniqueProperties(unique, out);
		out.println("RUNTIME: ");
		runtimeUniqueValueManager.printUniqueProperties(unique, out);
	}

	private UniqueValueManager getUM(UniqueValue unique) {
		// A null unique value goes to the runtime manager.
		if (unique != null && unique.isPersistent()) {
			return persistentUniqueValueManager;
		} else {
			return runtimeUniqueValueManager;
		}
	}

	/**
	 *  Registers a listener that gets notification on every change to unique values
	 *  in the knowledge base.
	 */
	public void addPropertyListener(PropertyListener listener) {
		super.addPropertyListener(listener);
		// The delegating listener is added to each manager only once, however many listeners are
		// registered.
		if (firstListenerAddition) {
			persistentUniqueValueManager.addPropertyListener(delegatingPropertyListener);
			runtimeUniqueValueManager.addPropertyListener(delegatingPropertyListener);
			firstListenerAddition = false;
		}
	}

	/**
	 *  Sets all values in the knowledge base to be fixed.
	 */
	public void fixEverything() {
		root.fixEverything();
	}
}
