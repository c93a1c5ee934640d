/*
 * Composite fact whose operator, AND, OR or IMP, selects how CompositeFact.iterate walks its
 * children; it can also restructure its children to factor out frequently repeated assignments.
 * optimize repeatedly calls optimizeNext, which enumerates the chains of the remaining children
 * and picks the most frequent assignment. optimizeNext then splits the chains around that
 * assignment, returns an implication fact, and replaces the children with the chains that lack it.
 */
package com.sellenia.knowledgebase.composite;

import com.sellenia.knowledgebase.Assignment;
import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.AssignmentChainOperation;
import com.sellenia.knowledgebase.Fact;

import java.util.Iterator;

import org.apache.commons.collections.HashBag;
import org.apache.log4j.Logger;

/**
 * Composite fact that combines its children with a logical operator
 * (and, or, implication).
 */

public class LogicalOperatorFact extends CompositeFact {
    /**
     * Stays 0 after the no-argument constructor; 0 renders as "?", but getIterateAll and
     * isConsequent throw IllegalStateException for it.
     */
    private byte operator;

    public static final byte AND = 1;
    public static final byte OR = 2;
    public static final byte IMP = 3;

    /**
     * Indexed directly by operator value, so values above 3 throw ArrayIndexOutOfBoundsException
     * in getOperatorSymbol.
     */
    private static final String operSymbols[] = { "?", "&", "|", "->" };

    private static Logger logger = Logger.getLogger("com.sellenia.kb.optimize");


    public LogicalOperatorFact() {
        super();
    }

    public LogicalOperatorFact(byte operator) {
        this(operator,new FactList());
    }

    public LogicalOperatorFact(byte operator, FactCollection factSet) {
        super(factSet);
        this.operator = operator;
    }

    public byte getOperator() {
        return operator;
    }

    public String getOperatorSymbol() {
        return operSymbols[operator];
    }

    public void setOperator(byte operator) {
        this.operator = operator;
    }


    /**
     * AND backtracks through all children except when consequent, OR produces one child's result
     * at a time, and IMP always takes all children.
     */
    protected boolean getIterateAll(boolean consequent) {
        
        switch ( operator ) {

        case AND: {
            return !consequent;
        }

        case OR: {
            return false;   // We return only the first one
        }

        case IMP: {
            return true;
        }
        
        default: {
            throw new IllegalStateException();
        }
        }
    }
    

    /**
     * For implication, only the last child is a consequent
     */
    protected boolean isConsequent(int index, boolean consequent) {
        switch ( operator ) {

        case AND: {
            return consequent;
        }
        
        case OR: { 
            return consequent;
        }
        
        // The incoming flag is ignored: with two children, index 0 gives false and index 1 gives
        // true.
        case IMP: { 
            return index == size() - 1;
        }        
        
        default: {
            throw new IllegalStateException();
        }
        }
    }    

    /**
     * Keeps the first fromIndex children in place and restructures the rest. It stops when none
     * remain, when optimizeNext gives up, or when the deadline in epoch milliseconds passes (0 or
     * less means no limit), then appends the leftover children. Returns how many leading children
     * are now optimized; for example, five children with fromIndex 2 and one successful
     * optimizeNext give c0, c1, the new fact, then the leftovers, and return 3.
     */
    public int optimize(int fromIndex, final long deadline) {

        FactList optimized = new FactList();
        FactList nonOptimized = new FactList();
       
        int num = 0;

        Iterator iter = childIterator();
        while ( iter.hasNext() ) {
            Fact fact = (Fact)iter.next();
            if ( num++ < fromIndex ) {
                optimized.add(fact);
            }
            else {
                nonOptimized.add(fact);
            }
        }

        if ( logger.isDebugEnabled() )
            logger.debug("Optimizing status: " +
                         optimized.size() + " / " + nonOptimized.size() +
                         " (fromIndex: " + fromIndex + ")");
        
        setChildren(nonOptimized);

        // size shrinks only through optimizeNext, which replaces the children with facts for the
        // chains lacking the pruned assignment.
        while ( size() > 0 ) {
            if ( deadline > 0 && System.currentTimeMillis() > deadline ) {
                if ( logger.isDebugEnabled() )
                    logger.debug("Optimizing deadline exceeded (" + size() + " facts not optimized)");
                break;
            }
            Fact fact = optimizeNext(deadline);
            if ( fact == null ) {
                break;
            }
            optimized.add(fact);
        }


        int optimizedCount = optimized.size();
        
        for ( Iterator i = childIterator(); i.hasNext(); ) {
            Fact f = (Fact)i.next();
            optimized.add(f);
        }
        
        setChildren(optimized);

        return optimizedCount;
        
    }

    private Fact optimizeNext(final long deadline) {

        // First pass: counts every assignment of every chain, with equal assignments sharing one
        // count in the bag.
        final HashBag bag = new HashBag();

        AssignmentChainOperation oper = new AssignmentChainOperation() {
                public boolean perform(AssignmentChain chain) {
                    while ( chain != null ) {
                        bag.add(chain.getAssignment());
                        chain = chain.getNext();
                    }
                    return true;
                }
            };

        forEachChain(oper);

        AssignmentChain best = null;
        int hiscore = 0;
        
        // The highest count wins. An assignment tying it is prepended to best only if its variable
        // is not yet there, and the head of best becomes the pruned assignment, so which tie is
        // used follows the bag's iteration order.
        for ( Iterator i = bag.uniqueSet().iterator(); i.hasNext(); ) {
            Assignment assignment = ((Assignment)i.next());
            int count = bag.getCount(assignment);
            if ( count > hiscore ) {
                best = new AssignmentChain(assignment,null);
                hiscore = count;
            }
            else if ( count == hiscore ) {
                if ( best == null ) {
                    best = new AssignmentChain(assignment,null);
                }
                else if ( best.findValue(assignment.getVariable()) == null ) {
                    best = new AssignmentChain(assignment, best);
                }
            }
        }

        // Fewer than three occurrences leaves the children unchanged; this includes no chains at
        // all, where best stays null.
        if ( hiscore < 3 ) {

            if ( logger.isDebugEnabled() )
                logger.debug("Most frequent item " + best + " occurs only " + hiscore + " times, no need to optimize");
            return null;
        }
        
        if ( logger.isDebugEnabled() )
            logger.debug("Optimizing by " + best + " (count: " + hiscore + ")");
        
        final Assignment pruned = best.getAssignment();

        final FactList left = new FactList();
        final  FactList right = new FactList();
        final FactList nonOptimized = new FactList();


        // Second pass: a chain starting with pruned contributes its tail to right, a chain
        // containing it later contributes itself minus pruned to left, and any other chain is kept
        // whole. A chain that is pruned alone, or whose removal yields null, is dropped.
        forEachChain(new AssignmentChainOperation() {
                public boolean perform(AssignmentChain chain) {
                    if ( chain.contains(pruned) ) {
                        
                        if ( pruned.equals(chain.getAssignment()) ) {
                            if ( chain.getNext() != null ) {
                                right.add(chain.getNext().asFact());
                            }
                            
                        }
                        else {
                            AssignmentChain smaller = chain.remove(pruned);
                            if ( smaller != null )
                                left.add(smaller.asFact());
                            
                        }
                    }
                    else {
                        nonOptimized.add(chain.asFact());
                    }                    
                    return true;
                }
            });

        // With nothing to split on, the children are left as they were.
        if ( left.size() == 0 && right.size() == 0 ) {
            return null;
        }

        if ( left.size() > 0 && right.size() > 0 ) {
            System.err.println("Fact " + pruned + " both on left and right side of ->, cannot optimize");
            System.err.println("LEFT");
            for ( Iterator it = left.iterator(); it.hasNext(); ) {
                System.err.println("\t" + it.next());
            }
            System.err.println("RIGHT");
            for ( Iterator it = right.iterator(); it.hasNext(); ) {
                System.err.println("\t" + it.next());
            }
            System.err.println("ORIGINAL: " + this);
            for ( Iterator it = chainIterator(); it.hasNext(); ) {
                System.err.println("\t" + it.next());
            }

            return null;
        }

        // From here the children are only the chains without pruned; the chains that had it live
        // on inside the returned implication.
        setChildren(nonOptimized);

        // Tails go into an OR implying pruned; otherwise pruned implies an AND of the reduced
        // chains. Either group is optimized recursively under the same deadline.
        if ( right.size() > 0 ) {
            
            LogicalOperatorFact optimized = new LogicalOperatorFact(OR,right);

            optimized.optimize(0,deadline);
            
            return new LogicalOperatorFact(IMP,new FactPair(optimized,pruned));        }
        else {

            LogicalOperatorFact optimized = new LogicalOperatorFact(AND,left);
            optimized.optimize(0,deadline);

            return new LogicalOperatorFact(IMP,new FactPair(pruned,optimized));
        }

    }

    /**
     * Joins children with the operator symbol inside parentheses, e.g. (x&y) for an AND of x and
     * y; no children gives ().
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("(");
        boolean first = true;

        for ( Iterator iter = childIterator(); iter.hasNext(); ) {
            Fact child = (Fact)iter.next();
            if ( !first ) {
                buffer.append(getOperatorSymbol());
            }
            buffer.append(child);
            first = false;
        }
        buffer.append(")");
        return buffer.toString();
    }
    
}
