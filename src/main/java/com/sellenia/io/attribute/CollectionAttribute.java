/*
 * Serializes a Collection-valued property by passing each element to itemAttr. The constructor
 * rebinds itemAttr to the item field of a CollectionEntry wrapper. Write emits the size, or -1 for
 * null, and then each element. Read takes the size, creates the collection through the factory if
 * it is missing, and reads each element into a fresh entry. A resolved entry is added at once;
 * otherwise the entry is queued as a link action to add its item later. mergeChanges merges three
 * versions of the collection into the last one, and static counters record read numbers and the
 * first failure.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.Attribute;
import com.sellenia.io.AttributeImp;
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
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

public class CollectionAttribute extends AbstractAttribute {
    /**
     * The constructor replaces this attribute's imp with access to CollectionEntry.item,
     * discarding whatever imp it had before.
     */
    Attribute itemAttr;
    /**
     * Null for the method-based constructors; read then throws NodeParseError when the collection
     * is missing and the size is zero or more.
     */
    CollectionFactory factory;
    /**
     * Static, so the count is shared by every instance; each read call takes the next number.
     */
    public static int readCount = 0;
    /**
     * failedNum and failedElement keep only the first failing read number and element index,
     * because they are set only while failedNum is negative.
     */
    public static int failedNum = -1;
    public static int failedElement = -1;
    /**
     * When a read's number equals fixThis, the size read from the stream is replaced by fixedSize.
     */
    public static int fixThis = -1;
    public static int fixedSize = -1;

    public CollectionAttribute ( Field field, Attribute itemAttr, final Class collectionType ) {
        // The anonymous factory calls the no-argument constructor of collectionType; if that fails
        // it prints the trace and returns null.
        this(field, itemAttr, new CollectionFactory() {
            public Collection createCollection(Object owner) {
                try {
                    return (Collection) collectionType.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } );
    }
    public CollectionAttribute ( Field field, Attribute itemAttr, CollectionFactory factory ) {
        this(new FieldAttributeImp(field), itemAttr, factory);
    }

    public CollectionAttribute( String name,
                                Method getCollectionMethod,
                                Attribute itemAttr)
    {
        // Without a setter or a factory, the collection must already exist on the node before read
        // is called.
        this(new MethodAttributeImp(name, null, getCollectionMethod), itemAttr, null);
    }

    public CollectionAttribute( String name,
                                Method setCollectionMethod,
                                Method getCollectionMethod,
                                Attribute itemAttr)
    {
        this(new MethodAttributeImp(name, setCollectionMethod, getCollectionMethod), itemAttr, null);
    }

    public CollectionAttribute ( AttributeImp imp, Attribute itemAttr, CollectionFactory factory ) {
        super(imp);
        this.itemAttr = itemAttr;
        this.factory = factory;
        try {
            // Every element read or written goes through the item field of a CollectionEntry, so
            // itemAttr never touches the owning node directly.
            itemAttr.setImp(new FieldAttributeImp(CollectionEntry.class.getDeclaredField("item")));
        } catch (Exception ex) {
            logger.error("Exception in CollectionAttribute Constructor", ex);
        }
    }

    public void write(Object node, NodeWriter writer)
        throws NodeWriterException
    {
        try {
            Collection nodes = (Collection) getImp().getObject(node);
            if (nodes != null) {
                try {
                    writer.writeSize(nodes.size());
                    Iterator iter = nodes.iterator();
                    // One entry is reused for every element and only item changes, since nothing
                    // keeps it after each write.
                    CollectionEntry entry = new CollectionEntry(nodes);
                    while (iter.hasNext()) {
                        entry.item = iter.next();
                        itemAttr.write(entry, writer);
                    }
                } catch (ConcurrentModificationException e) {
					   // The concurrent modification is logged and rethrown, then the outer catch
					   // wraps it, like every other failure, into a NodeWriterException.
					   logger.error("CollectionAttribute.write: concurrent modification of "
							+ node.getClass().getName() + "." + getName() );
                    throw e;
                }
            } else {
                // -1 marks a null collection, which read recognises because a negative size skips
                // the loop.
                writer.writeSize(-1);
            }
        } catch (Exception e) {
            logger.error("Error in collection attribute writing",e);
            throw new NodeWriterException("Collection write failed: "+e.getMessage());
        }
    }

    public void read(Object node, NodeReader reader)
        throws NodeReaderException
    {
        int myNum = readCount++;
        int current = -1;
        int size = -1;

        try {
            Collection nodes = (Collection) getImp().getObject(node);

            size = reader.readSize();

            // A negative size with a null collection leaves it null. A negative size with an
            // existing collection keeps it as is. Reading into an existing collection adds to it
            // without clearing.
            if (size >= 0 && nodes == null) {
                if (factory == null)
                    throw new NodeParseError("Collection is null!");
                nodes = factory.createCollection(node);
                getImp().setObject(node, nodes);
            }

            // Example: with fixThis=3 and fixedSize=0, the fourth read overall (number 3) reads no
            // elements whatever size the stream gave.
            if (fixThis == myNum) {
                System.err.println("Fixing collection " + myNum + " size: " + size + " -> " + fixedSize );
                size = fixedSize;
            }
            for (int i=0; i<size; i++) {
                current = i;
                // Each element gets its own entry because an unresolved entry is kept by the
                // reader and must hold its own item and collection.
                CollectionEntry entry = new CollectionEntry(nodes);
                // The entry is the current node while its item is read; an exception skips
                // popNode.
                reader.pushNode(entry);
                itemAttr.read(entry, reader);
                reader.popNode();
                // Resolved items are added in stream order. Deferred ones are added when the
                // reader performs the link action, so they can end up later in the collection.
                if (entry.isOK() ) {
                    nodes.add(entry.item);
                } else {
                    reader.addLinkAction(entry);
                }
            }
        } catch (NodeReaderException e) {
            logger.error("Collection " + myNum + " failed reading element " + current + "/" + size );
            // Only the first failing read is recorded; later failures are logged but do not
            // overwrite it.
            if (failedNum < 0) {
                failedNum = myNum;
                failedElement = current;
            }
            throw e;
        } catch (Exception e) {
            logger.error("Collection " + myNum + " failed reading element " + current + "/" + size );
            if (failedNum < 0) {
                failedNum = myNum;
                failedElement = current;
            }
            logger.error("Error in collection attribute reading",e);
            e.printStackTrace();
            throw new NodeReaderException(e.getMessage());
        }
    }

    public void visit(AttributeVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Stops at the first element whose visit returns false. A null collection counts as success
     * and any exception as failure.
     */
    public boolean visitNode(Object node, NodeVisitor visitor, Context context) {
        try {
            Collection coll = (Collection) getImp().getObject(node);
            if (coll != null) {
                CollectionEntry entry = new CollectionEntry(coll);
                Iterator iter = coll.iterator();
                while (iter.hasNext()) {
                    entry.item = iter.next();
                    if (!itemAttr.visitNode(entry, visitor, context)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean updateCheckSum(Object node, CheckSum checkSum, Context context)
        throws Exception
    {
        Object obj = getImp().getObject(node);
        if (obj != null) {
            Collection nodes = (Collection) obj;
            // Size goes in before the elements, and null uses updateWithNull, so an empty
            // collection and null feed the checksum differently.
            checkSum.update(nodes.size());
            CollectionEntry entry = new CollectionEntry(nodes);
            Iterator iter = nodes.iterator();
            while (iter.hasNext()) {
                entry.item = iter.next();
                itemAttr.updateCheckSum(entry, checkSum, context);
            }
        } else {
            checkSum.updateWithNull();
        }
        return true;
    }

    /**
     * version0 is the common base, and version1 and version2 are the two changed versions. The
     * result replaces the contents of version2's collection in place.
     */
    public void mergeChanges(Object version0, Object version1,
                             Object version2, Context context) {
        if (logger.isDebugEnabled()) {
            logger.debug("Merging CollectionAttribute "+getName());
        }
        Collection c0 = null;
        Collection c1 = null;
        Collection c2 = null;
        try {
            c0 = version0 != null ? (Collection) getImp().getObject(version0) : null;
            c1 = (Collection) getImp().getObject(version1);
            c2 = (Collection) getImp().getObject(version2);
        } catch (Exception ex) {
            logger.error("Exception in CollectionAttribute.mergeChanges", ex);
        }

        // The LinkedHashSet removes duplicates and keeps first-seen order: base elements first,
        // then new ones from version1, then from version2.
        Set all = new LinkedHashSet();
        LinkedList merged = new LinkedList();
        if (c0 != null) {
            all.addAll(c0);
            all.addAll(c1);
            all.addAll(c2);
            if (logger.isDebugEnabled()) {
                logger.debug(all);
            }

            Iterator iter = all.iterator();
            while (iter.hasNext()) {
                Object val = iter.next();
                // Bit flags: 1 if in base, 2 if in version1, 4 if in version2. Example: an element
                // in base and version1 but not version2 gives 3, a deletion in version2, so it is
                // dropped.
                int flags = 0;
                if (c0!=null && c0.contains(val))
                    flags += 1;
                if (c1.contains(val))
                    flags += 2;
                if (c2.contains(val))
                    flags += 4;
                switch (flags) {
                default:
                case 0: // in none of the versions
                case 1: // deleted in 1 and 2
                case 3: // deleted in 2
                case 5: // deleted in 1
                    break;
                case 2: // added in 1
                case 4: // added in 2
                case 6: // added in 1 and 2
                case 7: // unmodified
                    merged.add(val);
                    break;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Merged: "+merged);
            }
        } else {
            // With no base, the result is the union of the two versions: version1's order first,
            // then version2's elements not already present.
            merged.addAll(c1);
            Iterator i = c2.iterator();
            while ( i.hasNext() ) {
                Object object = i.next();
                if ( !merged.contains(object) )
                    merged.add(object);
            }
        }
        // merged is a separate list, so clearing c2 loses nothing; c2 must support clear and
        // addAll.
        c2.clear();
        c2.addAll(merged);
    }
}
