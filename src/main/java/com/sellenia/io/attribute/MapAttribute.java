/*
 * Serializes, visits, checksums and three-way merges a java.util.Map held in one field of a node,
 * passing each key and each value to its own child Attribute. The constructor rebinds both child
 * attributes to the key and value fields of the inner Entry class. Every pass then copies a pair
 * into an Entry and hands that Entry to the children as if it were a node. The stream form is a
 * size, with -1 for a null map, followed by key then value for each pair. Pairs whose key or value
 * is still null after reading are registered with the reader as link actions.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapAttribute
extends AbstractAttribute
{
    /**
     * Child attributes for keys and values; after construction their imp points at Entry.key and
     * Entry.value rather than at any field of the node.
     */
    Attribute keyAttr;
    Attribute valueAttr;

    /**
     * Creates the map when read finds the field null and a non-negative size; with a null factory
     * that case throws NodeParseError instead.
     */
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
        /** The current value. */
        Object value;

        /** The map object associatd with this Entry. */
        Map map;

        /** Constructor. */

        Entry(Map map)
        {
            this.map = map;
            key = null;
            value = null;
        }

        /**
         * Runs as a link action for a pair that was incomplete at read time; it puts the pair only
         * if both key and value are non-null by then, and otherwise does nothing.
         */
        public void perform()
        {
            if (isOK()) {
                map.put(key, value);
            }
        }

        public boolean isOK()
        {
            return (key != null) && (value != null);
        }
    }

    public interface MapFactory
    {
        public Map createMap();
    }

    public MapAttribute(
            Field field,
            Attribute keyAttr,
            Attribute valueAttr,
            final Class mapType)
    {
        // The factory instantiates mapType through its no-argument constructor on every call; any
        // failure prints the stack trace and yields null instead of throwing.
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

    public MapAttribute(
            Field field,
            Attribute keyAttr,
            Attribute valueAttr,
            MapFactory factory)
    {
        super(new FieldAttributeImp(field));
        this.keyAttr = keyAttr;
        this.valueAttr = valueAttr;
        this.factory = factory;
        try {
            // This rebinding is what lets every method below pass an Entry as the node; setImp
            // changes the passed attributes themselves. A failure here is only logged.
            keyAttr.setImp(new FieldAttributeImp(Entry.class.getDeclaredField("key")));
            valueAttr.setImp(new FieldAttributeImp(Entry.class.getDeclaredField("value")));
        }
        catch (Exception e) {
            logger.error("Exception when creating MapAttribute", e);
        }
    }

    /**
     * Change identifiers
     */
    public int changeIdentifiers(
        Object node,
        Map idMap,
        Context context)
    throws Exception
    {
        // Sums the counts returned by the key and value attributes for every pair; a null map
        // gives 0.
        Map map = (Map)getImp().getObject(node);
        int count = 0;
        if (map != null) {
            Iterator iter = map.entrySet().iterator();
            Entry entry = new Entry(map);
            while (iter.hasNext()) {
                Map.Entry e = (Map.Entry)iter.next();
                entry.key = e.getKey();
                entry.value = e.getValue();
                count += keyAttr.changeIdentifiers(entry, idMap, context);
                count += valueAttr.changeIdentifiers(entry, idMap, context);
            }
        }
        return count;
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
                // The size comes first so read knows how many pairs follow; e.g. {a=1, b=2} is
                // written as 2, key a, value 1, key b, value 2, in the map's iteration order.
                writer.writeSize(map.size());
                Iterator iter = map.entrySet().iterator();
                // One Entry serves all pairs here because nothing keeps it after the children
                // return.
                Entry entry = new Entry(map);
                while (iter.hasNext()) {
                    Map.Entry e = (Map.Entry)iter.next();
                    entry.key = e.getKey();
                    entry.value = e.getValue();
                    keyAttr.write(entry, writer);
                    valueAttr.write(entry, writer);
                }
            }
            else {
                // -1 marks a null map, distinct from an empty map, which writes 0 and nothing
                // else.
                writer.writeSize(-1);
            }
        }
        catch (NodeWriterException e) {
            // Writer errors pass through unchanged; any other exception, such as a
            // ClassCastException when the field is not a Map, is logged and wrapped.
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
            // With size -1 the field is left as it is, not set to null, and the loop below runs
            // zero times.
            int size = reader.readSize();
            if (size >= 0) {
                if (map == null) {
                    if (factory == null) {
                        throw new NodeParseError("Map is null!");
                    }
                    // The new map is stored into the node before any pair is read, so a size of 0
                    // still turns a null field into an empty map.
                    map = factory.createMap();
                    getImp().setObject(node, map);
                }
            }
            for (int i = 0; i < size; i++) {
                // A fresh Entry per pair, unlike the write path, because an incomplete one is kept
                // by the reader as a pending action.
                Entry entry = new Entry(map);
                // The Entry is the current node while its children read, and is popped before the
                // pair is checked.
                reader.pushNode(entry);
                keyAttr.read(entry, reader);
                valueAttr.read(entry, reader);
                reader.popNode();
                // Complete pairs go into the map now; a pair with a null key or value is handed to
                // addLinkAction, and Entry.perform adds it only if both are set by then.
                if (entry.isOK()) {
                    map.put(entry.key, entry.value);
                }
                else {
                    reader.addLinkAction(entry);
                }
            }
        }
        catch (NodeReaderException e) {
            throw e;
        }
        catch (Exception e) {
            // Other failures are wrapped, keeping only the message.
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
        // Any exception turns into false; the children's own results are ignored, so true means
        // only that nothing was thrown.
        try {
            Map map = (Map)getImp().getObject(node);
            if (map != null) {
                Iterator iter = map.entrySet().iterator();
                Entry entry = new Entry(map);
                while (iter.hasNext()) {
                    Map.Entry e = (Map.Entry)iter.next();
                    entry.key = e.getKey();
                    entry.value = e.getValue();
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
                entry.value = e.getValue();
                keyAttr.updateCheckSum(entry, checkSum, context);
                valueAttr.updateCheckSum(entry, checkSum, context);
            }
        }
        else {
            // A null map adds an explicit null marker, while an empty map adds nothing, so the two
            // give different checksums.
            checkSum.updateWithNull();
        }
        return true;
    }

    /**
     * Per-key three-way merge with version0 as the common base and version1 and version2 as the
     * two edited copies; the result replaces the contents of version2's map, and any exception is
     * logged rather than thrown.
     */
    public void mergeChanges(
            Object version0,
            Object version1,
            Object version2,
            Context context)
    {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Merging MapAttribute " + getName());
            }
            Map map0;
            if (version0 != null)
                map0 = (Map)getImp().getObject(version0);
            else
                map0 = null;
            Map map1 = (Map)getImp().getObject(version1);
            Map map2 = (Map)getImp().getObject(version2);

            // collect all the keys and values
            HashMap all = new HashMap();
            // merged result
            HashMap merged = new HashMap();
            if (map0 != null)
            {
                // Later putAll calls win, so val is version2's value where it has the key, else
                // version1's, else the base's.
                all.putAll(map0);
                all.putAll(map1);
                all.putAll(map2);
                // merge per key
                Iterator iter = all.entrySet().iterator();
                while (iter.hasNext()) {
                    // get the key
                    Map.Entry e = (Map.Entry)iter.next();
                    Object key = e.getKey();
                    Object val = e.getValue();
                    // Bit 1 means present in the base, 2 in version1, 4 in version2; e.g. a key in
                    // the base and version2 but not version1 gives 1 + 4 = 5.
                    int flags = 0;
                    if ((map0 != null) && (map0.containsKey(key)))
                        flags++;
                    if (map1.containsKey(key))
                        flags += 2;
                    if (map2.containsKey(key))
                        flags += 4;

                    switch (flags){
                    // If the key is in all three maps and version1 and version2 agree, the common
                    // value is kept. If version1 still equals the base, version2's edit is taken,
                    // and otherwise version1's value wins. E.g. base 1, version1 1, version2 3
                    // gives 3; base 1, version1 2, version2 3 gives 2.
                    case 7:
                        Object val0 = map0.get(key);
                        Object val1 = map1.get(key);
                        Object val2 = map2.get(key);
                        // both versions agree
                        if (val1.equals(val2))
                            merged.put(key, val);
                        // version 1 unchanged? take version 2
                        else if (val0.equals(val1))
                            merged.put(key, val2);
                        // otherwise take version 1
                        else
                            merged.put(key, val1);
                        break;
                    // Flags 2 and 4 mean the key was added in only one edited version, and val is
                    // that version's value.
                    case 2:
                        // apparently mapped only in 1 version, which is ok
                    case 4:
                        merged.put(key, val);
                        break;
                    case 6:
                        // added in both version 1 and 2, version 2 wins
                        merged.put(key, map2.get(key));
                        break;
                    // Flags 1, 3 and 5 mean the base had the key and at least one version dropped
                    // it, so the key is left out; flag 0 cannot occur because every key came from
                    // one of the maps.
                    default:
                        // removed in version 1 or 2
                        break;
                    }
                }
            }
            else {
                // Without a base map the result is the union of both versions, with version2
                // winning on shared keys.
                merged.putAll(map1);
                merged.putAll(map2);
            }

            // write the merged result back into version 2's map
            map2.clear();
            map2.putAll(merged);
        }
        catch (Exception e) {
            logger.error("Error in merging changes", e);
        }
    }

    /**
     * Debug helper that prints each key and value to standard error.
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
