/*
 * Registers TermIndexEntry with the Definition base class as two attributes in this order: key as
 * a node and value as a string.
 */
package com.sellenia.term.definition;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.attribute.NodeAttribute;
import com.sellenia.io.attribute.StringAttribute;
import com.sellenia.term.TermIndexEntry;

public class TermIndexEntryDefinition extends Definition {
    public TermIndexEntryDefinition() throws Exception {
        super(
            TermIndexEntry.class,
            new Attribute[] {
                new NodeAttribute(TermIndexEntry.class.getDeclaredField("key")),
                new StringAttribute(TermIndexEntry.class.getDeclaredField("value"),
                        true)
            }, false);
    }
}
