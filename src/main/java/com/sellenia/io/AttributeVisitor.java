/*
 * Base visitor with one empty visit overload for each attribute type, plus a fallback that takes
 * the Attribute interface. Subclasses override only the overloads they need, and every other
 * overload does nothing. Java picks an overload from the static type of the argument. A call made
 * through a plain Attribute reference therefore reaches visit(Attribute), even when the object is
 * a more specific type.
 */
package com.sellenia.io;

import com.sellenia.io.attribute.BooleanAttribute;
import com.sellenia.io.attribute.ByteArrayAttribute;
import com.sellenia.io.attribute.CollectionAttribute;
import com.sellenia.io.attribute.DataAttribute;
import com.sellenia.io.attribute.DoubleAttribute;
import com.sellenia.io.attribute.EmbeddedNodeAttribute;
import com.sellenia.io.attribute.FloatAttribute;
import com.sellenia.io.attribute.IntArrayAttribute;
import com.sellenia.io.attribute.IntAttribute;
import com.sellenia.io.attribute.LongArrayAttribute;
import com.sellenia.io.attribute.LongAttribute;
import com.sellenia.io.attribute.MapAttribute;
import com.sellenia.io.attribute.NodeArrayAttribute;
import com.sellenia.io.attribute.NodeAttribute;
import com.sellenia.io.attribute.ShortAttribute;
import com.sellenia.io.attribute.StringAttribute;

// vim:sw=4:sts=4

public class AttributeVisitor {

    public void visit(StringAttribute attr) {
    }
    public void visit(IntAttribute attr) {
    }
    public void visit(LongAttribute attr) {
    }
    public void visit(FloatAttribute attr) {
    }
    public void visit(DoubleAttribute attr) {
    }
    public void visit(IntArrayAttribute attr) {
    }
    public void visit(LongArrayAttribute attr) {
    }
    public void visit(NodeArrayAttribute attr) {
    }
    public void visit(NodeAttribute attr) {
    }
    public void visit(EmbeddedNodeAttribute attr) {
    }
    public void visit(MapAttribute attr) {
    }
    public void visit(CollectionAttribute attr) {
    }
    // default visit for attributes without a specific overload
    public void visit(Attribute attr) {
    }
    /**
     * These overloads come after the fallback, but their position in the file has no effect on
     * which overload Java selects.
     */
    public void visit(ShortAttribute attr) {
    }
    public void visit(ByteArrayAttribute attr) {
    }
    public void visit(DataAttribute attr) {
    }
    public void visit(BooleanAttribute attr) {
    }
}
