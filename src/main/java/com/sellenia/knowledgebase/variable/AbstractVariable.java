package com.sellenia.knowledgebase.variable;

import com.sellenia.knowledgebase.Variable;

/**
 * Named knowledge-base variable; subclasses create the value domain.
 */
public abstract class AbstractVariable implements Variable {

    private String name;

    protected AbstractVariable() {
    }

    protected AbstractVariable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
