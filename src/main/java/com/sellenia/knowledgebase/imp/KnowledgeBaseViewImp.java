/*
 * Keeps a table of value tuples in step with the chains of a knowledge base. On construction it
 * registers itself as a listener on each given subset, then loads every existing chain (limited to
 * the domain when one is set) and sorts the table if a comparator was given. After that, factAdded
 * and factRemoved add or drop the matching tuple as the subsets report changes. Each chain becomes
 * one value per view variable, and chains that lack a required variable are left out. freeze
 * detaches the listener, so the table stops changing.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.view.AbstractKnowledgeBaseView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

public class KnowledgeBaseViewImp
    extends AbstractKnowledgeBaseView implements FactListener {
    private KnowledgeBase kb;
    private FactDomain domain;
    private Comparator comparator;
    private Set kbSubsets;
    private boolean requireAll = true;
    private boolean mandatoryVariables[];
    
    /**
     * Constructor for the mode where all variables are required.
     * @param comparator comparator for sorting table after changes, can
     *  be null.
     */
    public KnowledgeBaseViewImp(KnowledgeBase kb, 
                                Set kbSubsets, FactDomain domain, 
                                Variable[] variables,
                                Comparator comparator) {
        super(variables);
        this.kb = kb;
        this.kbSubsets = kbSubsets;
        this.domain = domain;
        this.variables = variables;
        this.comparator = comparator;
        
        // Every variable is marked mandatory here, so a chain must hold a value for each variable
        // to enter the view.
        mandatoryVariables = new boolean[variables.length];
        Arrays.fill(mandatoryVariables, true);
        requireAll = true;
        // initialize runs last because it reads kbSubsets, domain, variables, comparator and the
        // mandatory flags set above.
        initialize();        
    }
    
    /**
     * Constructor for the usual case, some variables are mandatory,
     * some not.
     * @param comparator comparator for sorting table after changes, can
     *  be null.
     * @param mandatoryVariables if a variable is specified as mandatory, only
     *  instances containing the variable are entered into the view.
     */
    public KnowledgeBaseViewImp(KnowledgeBase kb, 
                            Set kbSubsets, FactDomain domain, 
                            Variable[] variables, 
                            boolean mandatoryVariables[],
                            Comparator comparator) {
        super(variables);
        this.kb = kb;
        this.kbSubsets = kbSubsets;
        this.domain = domain;
        this.variables = variables;
        this.comparator = comparator;
        this.mandatoryVariables = mandatoryVariables;
        // With requireAll false, only variables flagged true in mandatoryVariables must be
        // present. The array must be at least as long as variables, because getTupleValues indexes
        // it by variable position.
        requireAll = false;
        initialize();
    }


    // Fill all existing tuples into data model.
    public void initialize() {
        Iterator iter = kbSubsets.iterator();

        while (iter.hasNext()) {
            KnowledgeBaseSubset subset = 
                (KnowledgeBaseSubset) iter.next();
            subset.addListener(this);
        }


        // Populate with old data
        iter = (domain != null ? 
                    kb.chainIterator(domain) :
                    kb.chainIterator());
        while (iter.hasNext()) {
            AssignmentChain chain = (AssignmentChain) iter.next();
            // Tuples are added without notification while loading, and the table is sorted once
            // afterwards if a comparator was given.
            addTuple(chain, false);
        }
        // Sort, if wanted to
        if (comparator != null) {
            sortTuples(comparator);
        }
    }
    
    private Value[] getTupleValues(AssignmentChain chain) {
        Value[] values = new Value[variables.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = chain.findValue(variables[i]);
            // For variables a and b where only a is mandatory, a chain holding just b yields null
            // and is dropped, while a chain holding just a yields [va, null].
            if (values[i] == null && (requireAll || mandatoryVariables[i])) {
                values = null;
                break;
            }
        }
        return values;
    }
    
    private Tuple addTuple(AssignmentChain chain, boolean notify) {
        Value[] values = getTupleValues(chain);
        if (values != null) 
            return addTuple(values, notify);
        else
            return null;
    }
    
    public void factAdded(KnowledgeBaseSubset knowledgeBaseSubset,
                          AssignmentChain chain) {
        if (domain == null || domain.contains(chain))
            addTuple(chain, true);
    }

    public void factRemoved(KnowledgeBaseSubset knowledgeBaseSubset,
                            AssignmentChain chain) {
        if (domain == null || domain.contains(chain)) {
            Value[] values = getTupleValues(chain);
            if (values != null) {
                // The tuple is found by recomputing the values the chain would have produced when
                // it was added; chains that never qualified give null values and are ignored.
                Tuple tuple = findTuple(values);
                if (tuple != null)
                    removeTuple(tuple);
            }
        }
    }

    public void freeze() {
        Iterator iter = kbSubsets.iterator();
        while (iter.hasNext()) {
            KnowledgeBaseSubset subset = 
                (KnowledgeBaseSubset) iter.next();
            // After this, no further additions or removals reach the table; the tuples already
            // loaded stay.
            subset.removeListener(this);
        }

    }

}
