/*
 * Writes a referenced object inline: the target's attributes go into the owner's stream rather
 * than being written as a separate node. Writing requires a non-null target whose class is exactly
 * embeddedClass, with a definition that exists and is not marked unique. Reading looks up the
 * definition from embeddedClass, builds a new object with the reader, and stores it in the owner's
 * member.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;

public class EmbeddedNodeAttribute extends NodeAttribute {

    /**
     * Expected runtime class of the embedded object; write compares it with equals, so an instance
     * of a subclass is rejected.
     */
    private Class embeddedClass;

    public EmbeddedNodeAttribute(Field field, Class embeddedClass) {
        // Delegates first and then records embeddedClass, which read uses to find the definition.
        this(new FieldAttributeImp(field));
        this.embeddedClass = embeddedClass;
    }

    public EmbeddedNodeAttribute(AttributeImp imp) {
        super(imp);
    }

    public Class getEmbeddedClass() {
        return embeddedClass;
    }

    @Override
    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void write(Object node,
                      NodeWriter writer) throws NodeWriterException {
        try {
            Object target = getImp().getObject(node);
            if (target == null) {
                throw new NodeWriterException("Embedded node cannot be null");
            }
            // Requires an exact class match; for example, a subclass instance fails here even
            // though it could be assigned to the field.
            if (!target.getClass().equals(embeddedClass)) {
                throw new IllegalArgumentException(
                    "Invalid embedded node type " + target.getClass().getName()
                        + ", expected " + embeddedClass.getName());
            }

            // The definition is looked up from the target instance through the writer's context.
            Definition targetDef = writer.getContext().getNodeDefinition(
                target);
            if (targetDef == null) {
                throw new IllegalArgumentException(
                    "No definition for class: " + target.getClass().getName());
            }

            // A definition marked unique is refused for embedding.
            if (targetDef != null && targetDef.isUnique()) {
                throw new IllegalArgumentException(node.getClass().getName()
                                                       + "." + getName() + " -> "
                                                       + target.getClass().getName()
                                                       + " is unique, but it shouldn't be!");
            }

            // The target's attributes are written straight into the current stream, with no
            // identity of their own.
            writer.writeAttributes(target, targetDef);
        } catch (NodeWriterException ne) {
            throw ne;
        } catch (Exception e) {
            // The IllegalArgumentExceptions raised above land here; they are logged and rethrown
            // as NodeWriterException with only their message.
            logger.error("Node write failed", e);
            throw new NodeWriterException("Node writing failed: "
                                              + e.getMessage());
        }
    }

    @Override
    public void read(Object node,
                     NodeReader reader) throws NodeReaderException {
        try {
            Definition targetDef = reader.getContext().getDefinition(
                embeddedClass);
            // readNode builds a fresh target object, which replaces whatever the field held
            // before.
            Object target = reader.readNode(targetDef);
            getImp().setObject(node, target);
        } catch (NodeReaderException ne) {
            logger.error("Reading attribute " + getName() + " failed:");
            throw ne;
        } catch (Exception e) {
            throw new NodeReaderException(e.getMessage());
        }
    }

}
