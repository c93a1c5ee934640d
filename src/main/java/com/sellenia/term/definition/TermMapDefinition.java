/*
 * Registers TermMap with the Definition base class as one attribute, its entries field, handled as
 * an array of nodes.
 */
package com.sellenia.term.definition;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.attribute.NodeArrayAttribute;
import com.sellenia.term.TermMap;
import com.sellenia.term.TermMapEntry;

public class TermMapDefinition extends Definition {
    public TermMapDefinition() throws Exception {
        super(
            TermMap.class,
            new Attribute[] {
                new NodeArrayAttribute(
                        TermMap.class.getDeclaredField("entries"),
                        new NodeArrayAttribute.ArrayFactory() {
                            // Creates arrays typed as TermMapEntry[] of the requested length, so
                            // they match the declared element type of the entries field.
                            public Object createArray(int length) {
                                return new TermMapEntry[length];
                            }
                        })
            }, false);
    }
}
