/*
 * Discrete variable that keeps the inherited discrete value domain unchanged.
 */
package com.sellenia.knowledgebase.variable;

public class UniqueVariable extends DiscreteVariable {

    public UniqueVariable() {
    }

    public UniqueVariable(String name) {
        super(name);
    }

}
