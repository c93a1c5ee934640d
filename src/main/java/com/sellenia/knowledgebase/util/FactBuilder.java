package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Assignment;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.composite.FactArray;
import com.sellenia.knowledgebase.composite.LogicalOperatorFact;

import java.util.HashMap;

/**
 * FactBuilder is an utility class for creating facts in a more easy manner.
 * This form of facts is good for quick data-driven solutions. The rule
 * complexity then grows slowly and the rules can be generated and created
 * programmatically.
 * <p>
 * FactBuilder is ideal for constructing rules of <i>IF condition THEN consequent</i>
 * format. Here is an example of FactBuilder use.
 * <pre>
 *
 *     // Create variables and values:
 *     Variable cpu = new Variable("CPU");
 *     Variable memory = new Variable("Memory");
 *     Variable platform = new Variable("Platform");
 *
 *     Value intel = new DiscreteValue("Intel");
 *     Value pentium = new DiscreteValue("Intel Pentium");
 *     Value ultraSPARC = new DiscreteValue("Sun UltraSPARC");
 *     Value small = new DiscreteValue("100-1000 MB");
 *     Value large = new DiscreteValue(">1000 MB");
 *     Value linux = new DiscreteValue("Linux");
 *     Value solaris = new DiscreteValue("Solaris");
 *
 *     // Use FactBuilder to construct facts:
 *     FactBuilder builder = new FactBuilder();
 *
 *     builder.setAntecedent(cpu, intel);
 *     builder.setAntecedent(memory, small);
 *     builder.setConsequent(platform, linux);
 *     Fact fact1 = builder.createFact(); 
 *
 *     builder.clearAntecedent(memory);
 *     builder.setAntecedent(memory, large);
 *     Fact fact2 = builder.createFact(); 
 *
 *     builder.clearAntecedent(cpu);
 *     builder.setAntecedent(cpu, ultraSPARC);
 *     builder.clearAntecedent(memory);
 *     builder.setAntecedent(memory, small);
 *     builder.clearConsequent(platform);
 *     builder.setConsequent(platform, solaris);
 *     Fact fact3 = builder.createFact(); 
 *
 *     // The above creates following rules:
 *     //
 *     //  IF CPU = Intel AND Memory = 100-1000 MB THEN Platform = Linux
 *     //  IF CPU = Intel AND Memory = >1000 MB THEN Platform = Linux
 *     //  IF CPU = Sun UltraSPARC AND Memory = 100-1000 MB THEN Platform = Solaris
 *
 * </pre>
 * <p>
 *
 * @see com.sellenia.knowledgebase.Fact
 * @see com.sellenia.knowledgebase.Variable
 * @see com.sellenia.knowledgebase.Value
 */
public class FactBuilder {

    /**
     * Keyed by variable, so each part holds at most one assignment per variable. Setting the same
     * variable again replaces the earlier assignment.
     */
    private HashMap antecedents = new HashMap();
    private HashMap consequents = new HashMap();

    /**
     * Add a variable and value pair to the antecedent part of the
     * fact. If pair for given variable already exists, it will be
     * replaced.
     *
     * @param var Variable instance to be added to fact antecedent.
     * @param value Value instance to be added to fact antecedent.
     */
    public void setAntecedent(Variable var, Value value) {
        // createFact does not clear the maps. A builder can therefore be changed step by step and
        // reused for related facts, as in the example above.
        antecedents.put(var, new Assignment(var, value));
    }

    /**
     * Add a variable and value pair to the consequent part of the
     * fact. If pair for given variable already exists, it will be
     * replaced.
     *
     * @param var Variable instance to be added to fact consequent.
     * @param value Value instance to be added to fact consequent.
     */
    public void setConsequent(Variable var, Value value) {
        consequents.put(var, new Assignment(var, value));
    }

    /** Clear the contents of antecedent and consequent facts. */
    public void clear() {
        // Resets both parts at once. Use clearAntecedents or clearConsequents to keep one of them.
        antecedents.clear();
        consequents.clear();
    }

    /** Clear consequent fact elements. */
    public void clearConsequents() {
        consequents.clear();
    }

    /** Remove a given variable and value pair from the consequent part. */
    public void clearConsequent(Variable var) {
        // Removing a variable that was never set does nothing.
        consequents.remove(var);
    }

    /** Clear antecedent fact elements. */
    public void clearAntecedents() {
        antecedents.clear();
    }

    /** Remove a given variable and value pair from the antecedent part. */
    public void clearAntecedent(Variable var) {
        antecedents.remove(var);
    }

    /** Create a fact with current antecedents and consequents. */
    public Fact createFact() {
        // HashMap values come out in no fixed order, so assignments inside each part may not
        // follow the order they were set. A part with nothing set yields an empty array.
        FactArray antecedentArr = new FactArray(antecedents.values());
        FactArray consequentArr = new FactArray(consequents.values());
        // Operator 3 joins the two parts, operator 1 combines the assignments of each part.
        return new LogicalOperatorFact(LogicalOperatorFact.IMP,
            new FactArray(new Fact[] {
                new LogicalOperatorFact(LogicalOperatorFact.AND, antecedentArr),
                new LogicalOperatorFact(LogicalOperatorFact.AND, consequentArr)
            }));
    }

} // End of class FactBuilder
