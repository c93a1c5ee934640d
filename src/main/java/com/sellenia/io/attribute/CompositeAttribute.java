/*
 * Bundles several attributes into one and forwards every operation to the members in array order.
 * Writing wraps each member's output between an opening marker carrying its name and a closing
 * marker carrying the same name prefixed with "/". Reading expects that same framing and finds the
 * member by a case-insensitive name match, so framed members can arrive in any order. Visiting,
 * merging, checksum and identifier operations loop over the members, and the boolean ones stop at
 * the first member that returns false.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.Attribute;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.util.Map;

public class CompositeAttribute implements Attribute {

    /**
     * Members in the order they are written, visited and checksummed; the constructor stores the
     * array it is given rather than a copy.
     */
    private Attribute[] attrs;

    public CompositeAttribute(Attribute[] attrs) {
        this.attrs = attrs;
    }

    @Override
    public String getName() {
        // Constant name. getValue and getImp return null and setImp ignores its argument, because
        // the composite holds no value of its own and all data lives in the members.
        return "Composite";
    }

    @Override
    public String getValue(Object v) {
        return null;
    }

    @Override
    public void setImp(AttributeImp imp) {
    }

    @Override
    public AttributeImp getImp() {
        return null;
    }

    @Override
    public void write(Object node,
                      NodeWriter writer) throws NodeWriterException {
        // With members named "a" and "b", the output is an opening marker for a, then a's content,
        // then a "/a" marker, followed by the same three parts for b.
        for (int i = 0; i < attrs.length; i++) {
            writer.writeBegin();
            writer.writeAttributeName(attrs[i].getName());
            writer.writeEnd();
            attrs[i].write(node, writer);
            writer.writeBegin();
            writer.writeAttributeName("/" + attrs[i].getName());
            writer.writeEnd();
        }
    }

    @Override
    public void read(Object node,
                     NodeReader reader) throws NodeReaderException {
        int count = 0;
        // Each pass reads one framed member. The loop ends when readBegin reports no further
        // opening.
        while (reader.readBegin()) {
            String name = reader.readAttributeName();
            reader.readNodeEnd(null);

            // count is checked before the name lookup. With two members, a third framed entry
            // fails as an extra attribute even if its name matches a member.
            if (count >= attrs.length) {
                throw new NodeReaderException("Extra attribute " + name);
            }
            int i = 0;
            for (; i < attrs.length; i++) {
                // Case-insensitive match; when two members share a name, the first one wins.
                if (attrs[i].getName().equalsIgnoreCase(name)) {
                    break;
                }
            }
            if (i >= attrs.length) {
                throw new NodeReaderException("Unknown attribute " + name);
            }
            attrs[i].read(node, reader);
            count++;
            if (!reader.readBegin()) {
                throw new NodeReaderException("Missing '<'");
            }
            String name2 = reader.readAttributeName();
            // The closing name is compared case-sensitively with the name as read, so an opening
            // "Foo" closed by "/foo" fails here even though the opening matched the member.
            if (!name2.equals("/" + name)) {
                throw new NodeReaderException("Expected /" + name + ", got /"
                                                  + name2);
            }
            reader.readNodeEnd(null);
        }
        if (count < attrs.length) {
        }
    }

    @Override
    public void visit(AttributeVisitor visitor) {
        for (int i = 0; i < attrs.length; i++) {
            attrs[i].visit(visitor);
        }
    }

    @Override
    public boolean visitNode(Object node, NodeVisitor visitor,
                             Context context) {
        for (int i = 0; i < attrs.length; i++) {
            // Short-circuits: members after the first one that returns false are not visited.
            if (!attrs[i].visitNode(node, visitor, context)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void mergeChanges(Object parent, Object node1, Object node2,
                             Context context) {
        for (int i = 0; i < attrs.length; i++) {
            attrs[i].mergeChanges(parent, node1, node2, context);
        }
    }

    @Override
    public boolean updateCheckSum(Object node, CheckSum checkSum,
                                  Context context) throws Exception {
        for (int i = 0; i < attrs.length; i++) {
            // Same early stop: once a member returns false, later members add nothing to the
            // checksum.
            if (!attrs[i].updateCheckSum(node, checkSum, context)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int changeIdentifiers(Object node, Map map,
                                 Context context) throws Exception {
        // Total of the per-member change counts; for example, members reporting 1, 0 and 2 give 3.
        int num = 0;
        for (int i = 0; i < attrs.length; i++) {
            num = num + attrs[i].changeIdentifiers(node, map, context);
        }
        return num;
    }
}
