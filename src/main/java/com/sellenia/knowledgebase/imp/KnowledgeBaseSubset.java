package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.AssignmentChainOperation;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.FactIterateState;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.FactOperation;
import com.sellenia.knowledgebase.composite.CompositeFact;
import com.sellenia.knowledgebase.composite.FactList;
import com.sellenia.knowledgebase.composite.LogicalOperatorFact;
import com.sellenia.knowledgebase.util.AssignmentChainCounter;
import com.sellenia.knowledgebase.value.FullFactDomain;
import com.sellenia.util.collections.SelleniaCollectionUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Internal class representing a subset of the facts of a knowledge base,
 * restricted to a {@link FactDomain}.
 * <p>
 * This class also holds lists of supersets and subsets, forming a graph
 * of domains.
 *     
 *  @see Fact
 *  @see KnowledgeBaseImp
 */
public class KnowledgeBaseSubset {

    /**
     * Tag of the latest traversal that visited this subset.
     */
    private int updated = 0;
    private int notified = 0;
    /**
     * For findSubset & co, result of previous updated successful traversal
     */
    private int lastResult = 0;

    /**
     * The subset belongs to this knowledge base.
     */
    private KnowledgeBaseImp kb;

    /**
     * Domain represented by this subset.
     */
    private FactDomain domain;
    /**
     * All the facts in this subset.
     */
    private LogicalOperatorFact myFacts;
    /**
     * List of supersets
     */
    private ArrayList supersets;
    /**
     * List of subsets
     */
    private ArrayList subsets;
    
    /**
     * List of registered listeners
     */
    private ArrayList listeners = new ArrayList();
    
    /**
     * Number of leading facts that have been optimized.
     */
    private transient int optimized = 0;
    
    /**
     * Optimizing has been requested.
     */
    private boolean optimizingRequested = false;
    
    /**
     * Logger for optimizing log messages.
     */
    private static Logger optimizeLogger =
        Logger.getLogger("com.sellenia.kb.optimize");

    public KnowledgeBaseSubset() {
        
    }

    public KnowledgeBaseSubset(KnowledgeBaseImp owner) {
        // A subset without an explicit domain covers the full domain.
        this(owner, new FullFactDomain());
    }

    public KnowledgeBaseSubset(KnowledgeBaseImp owner, FactDomain domain) {
        this.kb = owner;
        this.domain = domain;
        // Facts are kept as one AND over a flat list. supersets and subsets stay null until first
        // needed, and the iterators treat null as empty.
        myFacts = new LogicalOperatorFact(LogicalOperatorFact.AND, new FactList());
        supersets = null;
        subsets = null;
    }

    /**
     * Get the domain represented by this subset.
     *
     * @return the domain.
     */
    public FactDomain getDomain() {
        return domain;
    }

    /**
     * Add a superset to this subset.
     * @param superset the superset.
     * @return true if it was not previously a superset of this.
     * 
     */
    public boolean addSuperset(KnowledgeBaseSubset superset) {
        // The lists are created lazily. Duplicates are refused, so a link appears at most once
        // however often it is added.
        if (supersets == null)
            supersets = new ArrayList();
        if (!supersets.contains(superset)) {
            supersets.add(superset);
            return true;
        }
        return false;
    }

    /**
     * Add a subset to this subset.
     * @param subset the subset.
     * @return true if the subset wasn't previously subset of this.
     * 
     */
    public boolean addSubset(KnowledgeBaseSubset subset) {
        if (subsets == null)
            subsets = new ArrayList();
        if (!subsets.contains(subset)) {
            subsets.add(subset);
            return true;
        }
        return false;
    }

    /**
     * Remove a superset.
     *
     * @param superset the superset to remove.
     * @return true if it was a superset prior to removal.
     * 
     */
    public boolean removeSuperset(KnowledgeBaseSubset superset) {
        return supersets != null ? supersets.remove(superset) : false;
    }

    /**
     * Remove a subset.
     *
     * @param subset the subset.
     * @return true if it was a subset prior to removal.
     * 
     */
    public boolean removeSubset(KnowledgeBaseSubset subset) {
        return subsets != null ? subsets.remove(subset) : false;
    }

    /**
     * Add a FactListener.
     *
     * @param listener the listener
     * 
     */
    public void addListener(FactListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }
    
    /**
     * Get the listeners registered with this subset.
     * @return the list of listeners.
     */
    public List getListeners() {
        synchronized(listeners) {
            return listeners;
        }
    }

    /**
     * Remove a FactListener.
     *
     * @param listener listener to remove.
     * @return true if it was a listener.
     * 
     */
    public boolean removeListener(FactListener listener) {
        synchronized(listeners) {
            return listeners.remove(listener);
        }
    }

    /**
     * Tells if this subset and its subsets don't have any facts.
     *
     * @return true if empty.
     * 
     */
    public boolean isEmpty() {
        // Each call starts a new traversal, so tags left over from earlier walks are ignored.
        return isEmpty(++kb.nextUpdateID);
    }

    private boolean isEmpty(int tag) {
        // A revisit answers true because it adds nothing new. A non-empty subset has already ended
        // the walk with false on its first visit.
        if (updated == tag)
            return true;
        updated = tag;

        if (myFacts.size() > 0)
            return false;
        Iterator iter = subsetIterator();
        while (iter.hasNext()) {
            if (!(((KnowledgeBaseSubset) iter.next()).isEmpty(tag)))
                return false;
        }
        return true;
    }

    /**
     * O(n) method for finding how many facts this set contains.
     * @return the number of facts in this set.
     */
    public int size() {
        return size(++kb.nextUpdateID);
    }

    private int size(int tag) {
        // A revisit counts 0, so a subset shared by two supersets is counted once. treeSize is
        // used, so nested facts count too, not only top-level entries.
        if (updated == tag)
            return 0;
        updated = tag;

        int count = myFacts.treeSize();
        Iterator iter = subsetIterator();
        while (iter.hasNext()) {
            count += ((KnowledgeBaseSubset) iter.next()).size(tag);
        }
        return count;
    }
    
    /**
     * Recursively find all subsets that the conjunction is within.
     * If there are no subsets that include this conjunction, fill the
     * selected list with the subset that should hold the facts.
     * Return true if the domain of this subset contains the chain.
     */
    boolean findSubsets(AssignmentChain chain, 
                        int tag, 
                        List selected) {
        if (updated != tag) {
            updated = tag;
            if (domain.contains(chain)) {
                boolean added = false;
                Iterator iter = subsetIterator();
                while (iter.hasNext()) {
                    KnowledgeBaseSubset subset = 
                        (KnowledgeBaseSubset) iter.next();
                    if (subset.findSubsets(chain, tag, selected)) {
                        added = true;
                    }
                }
                if (!added) {
                    selected.add(this);
                }
                lastResult = 1;
            } else {
                lastResult = 0;
            }
        }
        return lastResult != 0;
    }

    // Find the deepest subsets whose domain includes the required domain.
    boolean findSupersets(FactDomain required,
                          List selected,
                          int tag) {
        if (updated != tag) {
            updated = tag;
            
            // Same deepest-match rule as findSubsets, but it tests domain inclusion instead of
            // whether a chain fits.
            if (domain.includes(required)) {
                boolean added = false;
                Iterator iter = subsetIterator();
                while (iter.hasNext()) {
                    KnowledgeBaseSubset subset = 
                        (KnowledgeBaseSubset) iter.next();
                    if (subset.findSupersets(required, selected, tag)) {
                        added = true;
                    }
                }
                if (!added) {
                    selected.add(this);
                }
                lastResult = 1;
            } else {
                lastResult = 0;
            }
        }
        return lastResult != 0;
    }

    
    /**
     * Add a single fact into this subset without checking if it belongs
     * to some other subset.
     */
    public void doAdd(Fact fact) {
        // Adding a fact never notifies listeners; only doAdd(AssignmentChain) does. The optimized
        // prefix stays valid because the new fact is appended after it.
        myFacts.addFact(fact);
        requestOptimizing();
    }

    /**
     * Add a single conjunction into this subset without checking if 
     * it belongs to some other subset.
     */
    public void doAdd(AssignmentChain chain) {
        doAdd(chain.asFact());
        
        kb.getFactListener().factAdded(this, chain);
    }

    /**
     * Every stored chain that contains all assignments of removed is dropped and reported, so one
     * call can remove several facts. The iterator is taken before myFacts is replaced, so it reads
     * the old list.
     */
    public void doRemove(AssignmentChain removed) {
        Iterator iter = myFacts.chainIterator();
        myFacts = 
            new LogicalOperatorFact(LogicalOperatorFact.AND, new FactList());
        while (iter.hasNext()) {
            AssignmentChain chain = (AssignmentChain) iter.next();
            if (chain.containsAll(removed)) {
                kb.getFactListener().factRemoved(this, chain);
            } else {
                myFacts.addFact(chain.asFact());
            }
        }
        // The list was rebuilt, so no prefix can be assumed optimized any more.
        setOptimized(0);
    }
  
    /**
     * Set the optimized state of the facts in this subset.
     */
    public void setOptimized(boolean isOptimized) {
        if (isOptimized)
            setOptimized(myFacts.size());
        else
           setOptimized(0);
    }
    
    /**
     * Set the optimized state of the facts in this subset, i.e. which
     * prefix of the fact list is optimized. 
     * @param optimized the first 'optimized' number of elements are optimized.
     */
    public void setOptimized(int optimized) {
        // A prefix shorter than the fact count queues this subset for another optimizing pass.
        this.optimized = optimized;
        if (!isOptimized())
            requestOptimizing();
    }
    
    /**
     * Are the facts in this subset optimized?
     * @return true if all facts of this subset are optimized.
     */
    public boolean isOptimized() {
        // An empty subset counts as optimized.
        return (optimized >= myFacts.size());
    }

    public CompositeFact getFacts() {
        return myFacts;
    }

    /**
     * Returns a subset whose domain equals required, which both includes checks must hold for. A
     * revisit returns null so the search does not repeat through a shared subset.
     */
    public KnowledgeBaseSubset findSubset(FactDomain required, int tag) {
        if (updated == tag)
            return null;
        updated = tag;
        if (domain.includes(required)) {
            if (required.includes(domain)) {
                // If this domain equals the requested
                return this;
            } else {
                // If domain just includes the required
                Iterator iter = subsetIterator();
                while (iter.hasNext()) {
                    KnowledgeBaseSubset subset = 
                        (KnowledgeBaseSubset) iter.next();
                    KnowledgeBaseSubset rv = subset.findSubset(required, tag);
                    if (rv != null)
                        return rv;
                }
                return null;
            }
        } else
            return null;

    }
    
    public boolean installSubset(KnowledgeBaseSubset installed, int tag) {
        if (updated == tag)
            return lastResult != 0;
        updated = tag;

        // The subset is already in the graph at this position.
        if (this == installed) {
            lastResult = 1;
            return true;
        }
        if (!domain.includes(installed.getDomain())) {
            lastResult = 0;
            return false;
        }

        // If there's a subset within the new set, then 
        // just connect that to this
        // one, otherwise connect installed to super.
        // Also, add member concepts that fit within installed to that.
        boolean added = false;

        Iterator iter = subsetIterator();
        while (iter.hasNext()) {
            KnowledgeBaseSubset subset = (KnowledgeBaseSubset) iter.next();
            if (installed.getDomain().includes(subset.getDomain())) {
                // This subset is included within installed. 
                // i.e. subs \subset installed \subset this
                kb.disconnect(this, subset);
                if (kb.connect(this, installed)) {
                    // If 'installed' was brand new, have to put
                    // its members to it.
                    moveFacts(installed);
                }
                kb.connect(installed, subset);
                added = true;
            } else if (subset.getDomain().includes(installed.getDomain())) {
                // Installed is included within another subset
                if (subset.installSubset(installed, tag)) {
                    added = true;
                }
            }
        }

        // No subset of this one lies inside installed or contains it, so installed becomes a
        // direct child here.
        if (!added) {
            // There were no subsets installed should be included within,
            // so connect it to this.
            kb.connect(this, installed);
            moveFacts(installed);
        }
        lastResult = 1;
        return lastResult != 0;
    }

    /**
     * Chains that fit the given subset's domain move there through doAdd(Fact), so listeners are
     * not told about the move. Everything else stays here, and the rebuilt list is marked
     * unoptimized.
     */
    public void moveFacts(KnowledgeBaseSubset subset) {
        Iterator iter = myFacts.chainIterator();
        myFacts = 
            new LogicalOperatorFact(LogicalOperatorFact.AND, new FactList());
        while (iter.hasNext()) {
            AssignmentChain chain = (AssignmentChain) iter.next();
            if (subset.getDomain().contains(chain)) {
                subset.doAdd(chain.asFact());
            } else {
                myFacts.addFact(chain.asFact());
            }
        }
        setOptimized(0);
    }

    /**
     * Get this subset and all of its subsets, recursively.
     *
     * @return the list of all subsets.
     */
    public List getSubsetList() {
        // The returned list starts with this subset, and each reachable subset appears once.
        int tag = ++kb.nextUpdateID;
        List list = new LinkedList();
        getSubsets(list, tag);
        return list;
    }
    
    void getSubsets(Collection found, int tag) {
        if (updated == tag)
            return ;
        updated = tag;
        found.add(this);
        Iterator iter = subsetIterator();
        while (iter.hasNext()) {
            ((KnowledgeBaseSubset) iter.next()).getSubsets(found, tag);
        }
    }
    
    
    /**
     * Get this subset and all of its supersets, recursively.
     *
     * @return the list of all supersets.
     */
    
    public List getSupersetList() {
        int tag = ++kb.nextUpdateID;
        List list = new LinkedList();
        getSupersets(list, tag);
        return list;
    }
    
    void getSupersets(Collection found, int tag) {
        if (updated == tag)
            return ;
        updated = tag;
        found.add(this);
        Iterator iter = supersetIterator();
        while (iter.hasNext()) {
            ((KnowledgeBaseSubset) iter.next()).getSupersets(found, tag);
        }
    }

    /**
     * Returns a set of all listeners, that apply to this subset. This
     * includes all listeners of supersets of this subset.
     * @return A set of listeners registered to the super sets of this 
     * subset.
     */
    public Set getAllListeners() {
        // A HashSet is used so that a listener registered on several supersets is returned once.
        Set set = new HashSet();
        
        int tag = ++kb.nextUpdateID;
        getAllListeners(set, tag);
        return set;
    }
    
    void getAllListeners(Set listenerSet, int tag) {
        if (updated == tag)
            return;
        updated = tag;
        
        listenerSet.addAll(listeners);
        Iterator iter = supersetIterator();
        while (iter.hasNext()) {
            ((KnowledgeBaseSubset) iter.next()).getAllListeners(listenerSet, 
                tag);
        }        
    }
    
    /**
     * Get subsets as an iterator.
     *
     * @return the iterator
     */
    public Iterator subsetIterator() {
        return subsets != null ? subsets.iterator() : 
            SelleniaCollectionUtils.EMPTY_ITERATOR;
    }

    /**
     * Get supersets as an iterator
     *
     * @return the iterator
     */
    public Iterator supersetIterator() {
        return supersets != null ? supersets.iterator() :
            SelleniaCollectionUtils.EMPTY_ITERATOR;
    }

    /**
     * Visits every chain in this subset and all subsets below it, in getSubsetList order.
     */
    public Iterator chainIterator() {
        List subFactsList = getSubsetList();
        return new KnowledgeBaseSubsetIterator(subFactsList.iterator());
    }

    public String getDescription() {
        return "" + domain;
    }
    
    public String toString() {
        return "(" + myFacts + ")";
    }

    public void printSubsetGraph(java.io.PrintStream out) {
        printSubsetGraph(out, "");
    }

    void printSubsetGraph(java.io.PrintStream out, String margin) {
        out.println(margin + domain + "->" + myFacts);
        Iterator iter = subsetIterator();
        while (iter.hasNext()) {
            KnowledgeBaseSubset facts = (KnowledgeBaseSubset) iter.next();
            facts.printSubsetGraph(out, margin + "  ");
        }
    }

    public void printDomainGraph(java.io.PrintStream out) {
        printDomainGraph(out, "");
    }

    void printDomainGraph(java.io.PrintStream out, String margin) {
        out.println(
            margin
                + domain
                + ", SIZE: "
                + myFacts.size()
                + ", ID: "
                + System.identityHashCode(this));
        Iterator iter = subsetIterator();
        while (iter.hasNext()) {
            KnowledgeBaseSubset subset = (KnowledgeBaseSubset) iter.next();
            subset.printDomainGraph(out, margin + "  ");
        }
    }

    /**
     * Apply a {@link FactOperation} to all facts that are in this subset
     * and its subsets. Facts only in supersets of this subset are not
     * iterated through.
     * @param oper the operation applied to all of the facts.
     */
    public void forEach(FactOperation oper) {
        Iterator iter = chainIterator();
        while (iter.hasNext()) {
            Fact fact = (Fact) iter.next();
            // Returning false from perform stops the whole iteration.
            if (!oper.perform(fact))
                break;
        }
    }

    /**
     * Perform the FactOperation on each atomic fact in this subset and
     * its subsets.
     * @param oper the Operation.
     * @return false if the operation aborted the iteration.
     */
    public synchronized boolean forEachAtomicFact(FactOperation oper) {
        return forEachAtomicFact(oper, ++kb.nextUpdateID);
    }

    private boolean forEachAtomicFact(FactOperation oper, int updateID) {
        if (updated == updateID)
            return true;
        updated = updateID;

                
        // Local facts are visited before the subsets. The first false from oper aborts the
        // remaining subsets as well.
        Iterator iter = myFacts.childIterator();
        while (iter.hasNext()) {
            if (!((Fact) iter.next()).forEachAtomicFact(oper))
                return false;
        }

        iter = subsetIterator();
        while (iter.hasNext()) {
            if (!((KnowledgeBaseSubset) iter.next())
                .forEachAtomicFact(oper, updateID))
                return false;
        }
        return true;
    }

    /**
     * Apply an operation to each {@link AssignmentChain} of facts.
     * @param oper the operation.
     * @return false if the operation aborted the iteration.
     */
     public synchronized boolean forEachChain(AssignmentChainOperation oper) {
        return forEachChain(oper, ++kb.nextUpdateID);

    }

    private boolean forEachChain(AssignmentChainOperation oper,
                                 int updateID) {
        if (updated == updateID)
            return true;
        updated = updateID;
                
        // A fresh state per subset, so an abort flag never carries over from one subset to the
        // next.
        FactIterateState fis = new FactIterateState();
        fis.setOperation(oper);
        myFacts.iterate(null, fis);
        if (fis.isAborted())
            return false;

        Iterator iter = subsetIterator();
        while (iter.hasNext()) {
            if (!((KnowledgeBaseSubset) iter.next())
                .forEachChain(oper, updateID))
                return false;
        }
        return true;
    }
    
    /**
     * Optimize the facts of this subset, stopping at the given deadline.
     */
    public void optimize(long deadline) {
        // The flag is cleared first so that setOptimized at the end can queue this subset again
        // when the deadline stops the work early. For example, 10 facts, 4 already optimized, and
        // a result of 7 means setOptimized(7) queues the subset again.
        optimizingRequested = false;
        
        if (isOptimized()) return;
        
        int before = 0;
        int chainsBefore = 0;
        AssignmentChainCounter counter = null;
        if (optimizeLogger.isDebugEnabled()) {
            
            optimizeLogger.debug("Optimizing subset " + domain);
            before = myFacts.treeSize();
            counter = new AssignmentChainCounter();
            myFacts.forEachChain(counter);
            chainsBefore = counter.getCount();
            
            optimizeLogger.debug("Before: treeSize: " + before + 
                " chains: " + chainsBefore);
        }
        
        long t1 = System.currentTimeMillis();
        // Work resumes after the already optimized prefix. The return value is the new prefix
        // length.
        int optimizedCount = myFacts.optimize(optimized, deadline);
        long t2 = System.currentTimeMillis();
        
        if (optimizeLogger.isDebugEnabled()) {
            optimizeLogger.debug("Optimizing subset " + domain + " took " + 
                (t2 - t1) + " ms");

            int after = myFacts.treeSize();
            counter.reset();
            myFacts.forEachChain(counter);
            int chainsAfter = counter.getCount();


            optimizeLogger.debug(
                "Subset " + domain + " optimized, " + 
                "before: " + before + ", " + 
                "after: " + after + ", " +
                "compression: " + ((double) after) / before + ", " +
                "chain count: " + chainsBefore + "/" + chainsAfter);
        }
        optimizeLogger.debug("Optimized " + optimizedCount + " out of " + 
            myFacts.size());
        setOptimized(optimizedCount);
    }
    
    private void requestOptimizing() {
        // Registers this subset with kb at most once until optimize clears the flag.
        if (!optimizingRequested) {
            kb.optimizingNeeded(this);
            optimizingRequested = true;
        }
    }
    
    /**
     * Fix the knowledge base by removing facts that are invalid (have
     * null values in some assignments).
     */
    public void fixEverything() {
        // A chain is kept only if every link has a non-null assignment, value and variable.
        // Dropped chains are not reported to listeners. The pass then runs on every subset below.
        Iterator iter = myFacts.chainIterator();
        myFacts = 
            new LogicalOperatorFact(LogicalOperatorFact.AND, new FactList());
        while (iter.hasNext()) {
            AssignmentChain chain = (AssignmentChain) iter.next();
            boolean ok = true;
            for (AssignmentChain c = chain; c != null && ok; 
                 c = c.getNext()) {
                if (c.getAssignment() == null) 
                    ok = false;
                else if (c.getAssignment().getValue() == null)
                    ok = false;
                else if (c.getAssignment().getVariable() == null)
                    ok = false;                
            }
            
            if (ok) {
                myFacts.addFact(chain.asFact());
            } else {
                try {
                    System.err.println("Removing invalid fact: " + chain);
                } catch (Exception e) {}
            }
        }
        
        iter = this.subsetIterator();
        while (iter.hasNext()) {
            ((KnowledgeBaseSubset)iter.next()).fixEverything();
        }
    }
}
