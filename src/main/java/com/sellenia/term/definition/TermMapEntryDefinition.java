/*
 * Registers TermMapEntry with the Definition base class as two attributes in order: key as an
 * embedded node of class Term, and value as a plain node.
 */
package com.sellenia.term.definition;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.attribute.EmbeddedNodeAttribute;
import com.sellenia.io.attribute.NodeAttribute;
import com.sellenia.term.Term;
import com.sellenia.term.TermMapEntry;

public class TermMapEntryDefinition extends Definition {
    public TermMapEntryDefinition() throws Exception {
        super(
            TermMapEntry.class,
            new Attribute[] {
                new EmbeddedNodeAttribute(
                        TermMapEntry.class.getDeclaredField("key"),
                        Term.class),
                new NodeAttribute(
                        TermMapEntry.class.getDeclaredField("value"))
            }, false);
    }
}
