/*
 * Serializes, visits and checksums a Map whose values are collections, passing each key to a key
 * Attribute and each value collection to a CollectionAttribute. The constructor rebinds both
 * children to the key and values fields of the inner Entry. Every pass copies a map entry into an
 * Entry that the children treat as a node. The stream form is a size, -1 for a null map, then a
 * key and its collection per entry. On read, every entry becomes a link action whose values are
 * put into the map one by one, and three-way merging is not supported.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.Action;
import com.sellenia.io.Attribute;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeParseError;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class MultiMapAttribute
extends AbstractAttribute
{
    /**
     * valueAttr reads and writes the whole Collection of one key.
     */
    Attribute keyAttr;
    Attribute valueAttr;

    MapFactory factory;

    /**
     * Inner class representing a map entry.
     * The method isOK() determines if the entry was read completely.
     */
    public class Entry
    implements Action
    {
        /** The current key. */
        Object key;
        /** The list of current values. */
        Collection values = null;

        /** The map object associatd with this Entry. */
        Map map;

        /** Constructor. */

        Entry(Map map)
        {
            this.map = map;
            key = null;
            values = null;
        }

        /**
         * Calls map.put once per collected value, so the map type decides whether the values pile
         * up under the key or replace each other; if key or values is null it prints a stack trace
         * to standard error and puts nothing.
         */
        public void perform()
        {
            if (!isOK()) {
                new Exception("MultiMapEntry not ready!").printStackTrace(System.err);
            }
            else {
                Iterator iter = values.iterator();
                while (iter.hasNext())
                    map.put(key, iter.next());
            }
        }

        public boolean isOK()
        {
            if (key != null && values != null)
                return true;
            return false;
        }
    }

    public interface MapFactory
    {
        public Map createMap();
    }

    public MultiMapAttribute(
            Field field,
            Attribute keyAttr,
            Attribute valueAttr,
            final Class mapType)
    {
        // Wraps a plain element attribute in a CollectionAttribute with no field and no factory;
        // the constructor below replaces its binding with Entry.values.
        this(field, keyAttr, new CollectionAttribute((Field)null, valueAttr, (CollectionFactory)null),  mapType);
    }

    public MultiMapAttribute(
            Field field,
            Attribute keyAttr,
            CollectionAttribute valueAttr,
            final Class mapType)
    {
            // The factory instantiates mapType reflectively on each call and returns null after
            // printing the stack trace if that fails.
            this(field, keyAttr, valueAttr, new MapFactory() {
            public Map createMap()
            {
                try {
                    return (Map)mapType.newInstance();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }});
    }

    public MultiMapAttribute(
            Field field,
            Attribute keyAttr,
            CollectionAttribute valueAttr,
            MapFactory factory)
    {
        super(new FieldAttributeImp(field));
        this.keyAttr = keyAttr;
        this.valueAttr = valueAttr;
        this.factory = factory;
        try {
            keyAttr.setImp(new FieldAttributeImp(Entry.class.getDeclaredField("key")));
            // Binding the value attribute to Entry.values makes it handle the whole collection of
            // one key at a time.
            valueAttr.setImp(new FieldAttributeImp(Entry.class.getDeclaredField("values")));
        }
        catch (Exception e) {
            logger.error("Exception when creating MapAttribute", e);
        }
    }

    /**
     * Write.
     */
    public void write(Object node, NodeWriter writer)
    throws NodeWriterException
    {
        try {
            Map map = (Map)getImp().getObject(node);
            if (map != null) {
                // The size counts keys, not values; e.g. {a=[1,2], b=[3]} writes 2, then key a
                // with its collection, then key b with its collection.
                writer.writeSize(map.size());
                Entry entry = new Entry(map);
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry e = (Map.Entry)iter.next();
                    entry.key = e.getKey();
                    // Each map value must be a Collection, otherwise the cast throws and the
                    // failure is wrapped into NodeWriterException.
                    entry.values = (Collection)e.getValue();
                    keyAttr.write(entry, writer);
                    valueAttr.write(entry, writer);
                }
            }
            else {
                // -1 marks a null map; an empty one writes 0.
                writer.writeSize(-1);
            }
        }
        catch (NodeWriterException e) {
            throw e;
        }
        catch (Exception e) {
            logger.error("Map write failed", e);
            throw new NodeWriterException("Map writing failed: " + e.getMessage());
        }
    }

    /**
     * Read.
     */
    public void read(
        Object node,
        NodeReader reader)
    throws NodeReaderException
    {
        try {
            Map map = (Map)getImp().getObject(node);
            int size = reader.readSize();
            if (size >= 0) {
                if (map == null) {
                    if (factory == null) {
                        throw new NodeParseError("Map is null!");
                    }
                    // The map is stored before any entry is read, so size 0 turns a null field
                    // into an empty map, while size -1 leaves the field untouched.
                    map = factory.createMap();
                    getImp().setObject(node, map);
                }
            }
            for (int i = 0; i < size; i++) {
                Entry entry = new Entry(map);
                // A LinkedList is supplied up front so the value attribute has a non-null
                // collection to read into.
                entry.values = new LinkedList();
                reader.pushNode(entry);
                keyAttr.read(entry, reader);
                valueAttr.read(entry, reader);
                reader.popNode();
                // Every entry is deferred, complete or not, so nothing reaches the map during this
                // call; values are added only when perform runs.
                reader.addLinkAction(entry);
            }
        }
        catch (NodeReaderException e) {
            throw e;
        }
        catch (Exception e) {
            throw new NodeReaderException(e.getMessage());
        }
    }

    /**
     * Visit the attribute. Call the visitor.
     */
    public void visit(AttributeVisitor visitor)
    {
        visitor.visit(this);
    }

    /**
     * Visit data contained in the map.
     */
    public boolean visitNode(
            Object node,
            NodeVisitor visitor,
            Context context)
    {
        // Returns false on any exception; the children's own results are ignored.
        try {
            Map map = (Map)getImp().getObject(node);
            if (map != null) {
                Iterator iter = map.entrySet().iterator();
                Entry entry = new Entry(map);
                while (iter.hasNext()) {
                    Map.Entry e = (Map.Entry)iter.next();
                    entry.key = e.getKey();
                    entry.values = (Collection)e.getValue();
                    keyAttr.visitNode(entry, visitor, context);
                    valueAttr.visitNode(entry, visitor, context);
                }
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Update checksum with data contained in the map.
     */
    public boolean updateCheckSum(
        Object node,
        CheckSum checkSum,
        Context context)
    throws Exception
    {
        Map map = (Map)getImp().getObject(node);
        if (map != null) {
            Iterator iter = map.entrySet().iterator();
            Entry entry = new Entry(map);
            while (iter.hasNext()) {
                Map.Entry e = (Map.Entry)iter.next();
                entry.key = e.getKey();
                entry.values = (Collection)e.getValue();
                keyAttr.updateCheckSum(entry, checkSum, context);
                valueAttr.updateCheckSum(entry, checkSum, context);
            }
        }
        else {
            // A null map adds a null marker, while an empty map adds nothing, so the two give
            // different checksums.
            checkSum.updateWithNull();
        }
        return true;
    }

    /**
     * Merging always ends in a logged UnsupportedOperationException; none of the three versions is
     * changed, and nothing is thrown to the caller.
     */
    public void mergeChanges(
            Object version0,
            Object version1,
            Object version2,
            Context context)
    {
        try {
            throw new UnsupportedOperationException("Unsupported Exception");
        }
        catch (Exception e) {
            logger.error("Error in merging changes", e);
        }
    }

    /**
     * Debug helper that prints each key and its collection to standard error.
     */
    private void printMap(String name, Map map)
    {
        System.err.println("MAP version: " + name);
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry e = (Map.Entry)iter.next();
            System.err.println("\tKEY:" + e.getKey() + "\tVAL:" + e.getValue());
        }
        System.err.println();
    }

    
}
