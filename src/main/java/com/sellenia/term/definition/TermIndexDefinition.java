/*
 * Registers TermIndex with the Definition base class as one attribute, its entries field, handled
 * as an array of nodes.
 */
package com.sellenia.term.definition;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.attribute.NodeArrayAttribute;
import com.sellenia.term.TermIndex;
import com.sellenia.term.TermIndexEntry;

public class TermIndexDefinition extends Definition {
    public TermIndexDefinition() throws Exception {
        super(
            TermIndex.class,
            new Attribute[] {
                new NodeArrayAttribute(
                        TermIndex.class.getDeclaredField("entries"),
                        new NodeArrayAttribute.ArrayFactory() {
                            // Creates arrays typed as TermIndexEntry[] of the requested length, so
                            // they match the declared element type of the entries field.
                            public Object createArray(int length) {
                                return new TermIndexEntry[length];
                            }
                        })
            }, false);
    }
}
