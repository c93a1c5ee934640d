/*
 * Describes how one node class is handled: its class, ordered attributes, uniqueness, post-load
 * initializer and how instances are made. Context.addType assigns its NodeType, and Context then
 * drives visiting, checksums, identifier changes and merging through the attribute list, with each
 * attribute handling its own part. readNode and writeNode throw here, so only subclasses that
 * override them are read or written directly.
 */
package com.sellenia.io;

import com.sellenia.factory.ObjectFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class Definition {

    Class cl;

    /**
     * Set by Context.addType; updateCheckSum needs it before it can run.
     */
    NodeType type;

    // attributes
    Vector attrs;
    
    // identity if object is unique in the database
    boolean unique;

    // initializer run once the full context state has been restored
    NodeInitializer initializer;
    
    
    private InstanceFactory instanceFactory;
    
    private ObjectFactory objectFactory = null;
    
    public static final Logger logger = Logger.getLogger("com.sellenia.io.definition");

    /**
     * Leaves every field unset; a subclass must assign the class, the attribute list and an
     * instance factory before they are used.
     */
    public Definition() {
    }

    public Definition(Class cl, boolean unique) {
        this(cl, null, unique, null);
    }

    public Definition(Class cl, Attribute[] attrs, boolean unique)
    {
        this(cl, attrs, unique, null);
    }

    /**
     * A null attribute array gives an empty list, and the array's contents are copied into a new
     * Vector, so later changes to the array do not reach this definition; the default factory
     * needs a no-argument constructor in cl.
     */
    public Definition(Class cl, Attribute[] attrs, boolean unique, NodeInitializer initializer) {
        this.cl = cl;
        this.attrs = attrs != null ? new Vector(Arrays.asList(attrs)) : new Vector();
        this.unique = unique;
        this.initializer = initializer;
        
        instanceFactory = createDefaultInstanceFactory();
        
    }

    /**
     * Unlike the four-argument form, attrs must not be null here, since Arrays.asList is called on
     * it directly.
     */
    public Definition(Class cl, Attribute[] attrs, boolean unique, NodeInitializer initializer, InstanceFactory instanceFactory) {
        this.cl = cl;
        this.attrs = new Vector(Arrays.asList(attrs));
        this.unique = unique;
        this.initializer = initializer;
        
        this.instanceFactory = instanceFactory;
        
    }

    public Object createInstance() {
        return instanceFactory.create();
    }
    
    public Object createInstance(Object t) {
        return instanceFactory.create();
    }

    /**
     * Read node of this definition.
     * Only used with primitive definitions.
     * @throws com.sellenia.io.NodeReaderException
     */
    public Object readNode(NodeReader reader) throws NodeReaderException {
        throw new NodeReaderException("Definition.readNode called with non-primitive type "+getName());
    }

    /**
     * Write node of this definition.
     * Only used with primitive definitions.
     * @throws com.sellenia.io.NodeWriterException
     */
    public void writeNode(Object node, NodeWriter writer) throws NodeWriterException {
        throw new NodeWriterException("Definition.writeNode called with non-primitive type "+getName());
    }
    
    public void setInstanceFactory(InstanceFactory instanceFactory) {
        this.instanceFactory = instanceFactory;
    }

    public String getName() {
        return cl.getName();
    }

    public Class getNodeClass() {
        return cl;
    }

    protected void setNodeClass(Class cl) {
        this.cl = cl;
    }

    protected void addAttribute(Attribute attr) {
        attrs.add(attr);
    }

    protected void addAttributes(Attribute[] attrArr) {
        for (int i = 0; i < attrArr.length; i++) {
            addAttribute(attrArr[i]);
        }
    }
    
    /**
     * Context.addType maps each class returned here to this definition's type; null means only the
     * node class is mapped.
     */
    public Class[] getSubClasses() { return null; }

    public NodeType getType()
    {
        return type;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isPrimitive() {
        return false;
    }

    public NodeInitializer getInitializer() {
        return initializer;
    }

    void setType(NodeType type) {
        this.type = type;
    }

    public Iterator attributeIterator() {
        return attrs.iterator();
    }

    /**
     * Linear search that returns the first attribute with that name, or null; name must not be
     * null.
     */
    public Attribute getAttribute(String name) {
        Attribute attr;

        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            attr = (Attribute) iter.next();
            if (name.equals(attr.getName())) {
                return attr;
            }
        }

        return null;
    }

    public boolean mergeSupported() {
        return true;
    }

    public String toString() {
        return getName();
    }

    /**
     * Default merge hands the three versions to each attribute in list order.
     */
    public void mergeChanges(Object version0, Object version1, Object version2, Context context) {
        /**
         * Override for custom merging.
         */
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            Attribute attr = (Attribute)iter.next();
            attr.mergeChanges(version0, version1, version2, context);
        }
    }

    /**
     * Call attr.visit(visitor) for each attribute of definition
     */
    public void visit(AttributeVisitor visitor)
    {
        Iterator iter = attributeIterator();
        while (iter.hasNext()) {
            Attribute attr = (Attribute) iter.next();
            attr.visit(visitor);
        }
    }

    /**
     * The base contribution is only the type ID, so nodes of the same type match here and differ
     * only through their attributes.
     */
    public boolean updateCheckSum(Object node, CheckSum checkSum, Context context) throws Exception
    {
        checkSum.update(type.getID());
        
        return true;
    }

    /**
     * Sums the counts from each attribute; an IllegalArgumentException from one attribute is
     * logged and that attribute adds 0, while other exceptions reach the caller.
     */
    public int changeIdentifiers(Object node, Map idMap, Context context)
        throws Exception
    {
        int changed = 0;
        
        Iterator iter = attributeIterator();
        
        while (iter.hasNext()) {
            Attribute attr = (Attribute)iter.next();

            try {
                logger.debug("Changing IDs of "+getName()+"."+attr.getName());
                changed += attr.changeIdentifiers(node, idMap, context);
            } catch (IllegalArgumentException e) {
                logger.error("Argument type mismatch for attribute "
                    +getName()+"."+attr.getName());
            }
        }
        
        return changed;
    }
    
    /**
     * Creates a default instance factory.
     */
    private InstanceFactory createDefaultInstanceFactory()  {
        InstanceFactory factory = new InstanceFactory() {
            
            public Object create()  {
                try {
                    return cl.newInstance();
                } catch(Exception ex)  {
                    logger.error("Exception in creation, might be the cause of not having an empty constructor in the target class", ex);
                    throw new RuntimeException(ex);
                }
            }
        };

        return factory;
    }

	/**
	 * @return Returns the objectFactory.
	 */
	public ObjectFactory getObjectFactory() {
		// Null until Context.createInstance resolves a factory and stores it here.
		return objectFactory;
	}

	/**
	 * @param objectFactory The objectFactory to set.
	 */
	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}
}
