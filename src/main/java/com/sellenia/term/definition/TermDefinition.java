/*
 * Registers Term with the Definition base class as one attribute, its declared field id, handled
 * as a short.
 */
package com.sellenia.term.definition;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.attribute.ShortAttribute;
import com.sellenia.term.Term;

public class TermDefinition extends Definition {

    /**
     * getDeclaredField throws if Term has no field named id, which is why construction can fail
     * with an exception.
     */
    public TermDefinition() throws Exception {
        super(
            Term.class,
            new Attribute[] {
                new ShortAttribute(Term.class.getDeclaredField("id"))
            }, false);
    }
}
