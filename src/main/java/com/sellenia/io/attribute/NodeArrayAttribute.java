/*
 * Handles an array field whose elements are themselves nodes, overriding ArrayAttribute's
 * per-element and whole-array hooks. Elements are normally written and read as node references
 * through writer.write and reader.nextNode. When embedding is on and the context has a Definition
 * for the element type, each element's attributes are written inline and read back as a new node
 * instead. Arrays come from an ArrayFactory, from reflection on a given element type, or are plain
 * Object[].
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class NodeArrayAttribute
extends ArrayAttribute
{
    /**
     * When null, createArray falls back to a plain Object[] of the requested length.
     */
    private ArrayFactory factory;
    /**
     * Element type used for reflective creation and for the embedding Definition lookup; null when
     * built from an ArrayFactory or a Field alone.
     */
    private Class arrayObjectType;
    private boolean embed = false;

    public interface ArrayFactory
    {
        public Object createArray(int length);
    }

    public NodeArrayAttribute(Field field, ArrayFactory factory)
    {
        super(field);
        this.factory = factory;
    }

    public NodeArrayAttribute(final Field field, final Class arrayObjectType)
    {
        this(field, arrayObjectType, false);
    }

    public NodeArrayAttribute(final Field field, final Class arrayObjectType, boolean embed)
    {
        // Creates arrays of the exact element type; e.g. String.class and length 3 give a
        // String[3] of nulls.
        this(field, new ArrayFactory() {
            public Object createArray(int length)
            {
                return Array.newInstance(arrayObjectType, length);
            }});
        this.arrayObjectType = arrayObjectType;
        this.embed = embed;
    }

    public NodeArrayAttribute(Field field)
    {
        this(field, (ArrayFactory)null);
    }

    protected Object createArray(int length)
    {
        return (factory != null) ? factory.createArray(length) : new Object[length];
    }

    protected void write(Object array, int index, NodeWriter writer)
    throws Exception
    {
        writer.write(Array.get(array, index));
    }

    protected void read(Object array, int index, NodeReader reader)
    throws Exception, NodeReaderException
    {
        Object node = reader.nextNode();
        Array.set(array, index, node);
    }

    /**
     * Visit the attribute. Call the visitor.
     */
    public void visit(AttributeVisitor visitor)
    {
        visitor.visit(this);
    }

    /**
     * Visit data contained in an array.
     */
    public boolean visitNode(
            Object array,
            int index,
            NodeVisitor visitor,
            Context context)
    {
        try {
            // Per-index visit passes the element node to the context; any exception becomes false.
            Object target = Array.get(array, index);
            context.visitNode(target, visitor);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Update checksum with data contained in an array.
     */
    public boolean updateCheckSum(
        Object array,
        int index,
        CheckSum checkSum,
        Context context)
    throws Exception
    {
        Object target = Array.get(array, index);
        return context.updateCheckSum(target, checkSum);
    }

    protected void writeArray(Object array, int length, NodeWriter writer)
    throws Exception
    {
        // The cast requires a reference-type array; a primitive array throws ClassCastException.
        Object[] arr = (Object[])array;
        // Embedding needs both the flag and a Definition for arrayObjectType. If the lookup
        // returns null, every element falls back to a plain node write, and readArray makes the
        // same choice so both sides agree.
        Definition def = embed ? writer.getContext().getDefinition(arrayObjectType) : null;
        for (int i = 0; i < length; i++) {
            if (def == null) {
                writer.write(arr[i]);
            }
            else {
                writer.writeAttributes(arr[i], def);
            }
        }
    }

    protected void readArray(Object array, int length, NodeReader reader)
    throws Exception
    {
        Object[] arr = (Object[])array;
        Definition def = embed ? reader.getContext().getDefinition(arrayObjectType) : null;
        for (int i = 0; i < length; i++) {
            if (def == null) {
                arr[i] = reader.nextNode();
            }
            else {
                arr[i] = reader.readNode(def);
            }
        }
    }

    protected boolean visitArray(Object array, int length, NodeVisitor visitor, Context context)
    throws Exception
    {
        Object[] arr = (Object[])array;
        for (int i = 0; i < length; i++) {
            // Stops at the first element whose visit returns false and reports false.
            if (!context.visitNode(arr[i], visitor))
                return false;
        }
        return true;
    }

    protected void updateArrayCheckSum(Object array, int length, CheckSum checkSum, Context context)
    throws Exception
    {
        Object[] arr = (Object[])array;
        // Each element's checksum result is ignored here, unlike the per-index updateCheckSum,
        // which returns it.
        for (int i = 0; i < length; i++)
            context.updateCheckSum(arr[i], checkSum);
    }
    
    public boolean isEmbedded(){
    	return embed;
    }
    
    public Class getArrayObjectType(){
    	return arrayObjectType;
    }
}
