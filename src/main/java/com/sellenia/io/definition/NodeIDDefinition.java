/*
 * Describes NodeID through a single int attribute that reflection binds to its declared field
 * named id.
 */
package com.sellenia.io.definition;

import com.sellenia.document.NodeID;
import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.attribute.IntAttribute;

public class NodeIDDefinition extends Definition {
    /**
     * getDeclaredField throws if NodeID has no field named id, and the throws clause passes that
     * on.
     */
    public NodeIDDefinition() throws Exception {
        super(NodeID.class, 
              new Attribute[] {
                  new IntAttribute(NodeID.class.getDeclaredField("id"))
              }, false);
    }
}
