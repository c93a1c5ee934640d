/*
 * Extends Context with a two-way mapping between type names and NodeType values, which the text
 * readers and writers use to parse and print type names.
 */
package com.sellenia.io.text;

import com.sellenia.io.Context;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeType;

import java.util.HashMap;

public class TextContext extends Context {
    HashMap type2name;

    HashMap name2type;

    public TextContext() {
        this.type2name = new HashMap();
        this.name2type = new HashMap();
    }

    /**
     * The name maps are copied, so names added to this context afterwards do not appear in the
     * full one.
     */
    public TextContext(TextContext fullContext, String subsetFile) {
        super(fullContext);

        this.type2name = new HashMap(fullContext.type2name);
        this.name2type = new HashMap(fullContext.name2type);
    }

    /**
     * Registers def with the superclass and records the name in both directions; reusing a name
     * makes getType return the newer type.
     */
    public NodeType addType(String name, Definition def) {
        NodeType type = super.addType(def);

        this.type2name.put(type, name);
        this.name2type.put(name, type);

        return type;
    }

    public String getTypeName(NodeType type) {
        return (String) this.type2name.get(type);
    }

    public NodeType getType(String name) {
        return (NodeType) this.name2type.get(name);
    }

    @Override
    public String getNodeTypeName(Definition def) {
        return getTypeName(def.getType());
    }
}
