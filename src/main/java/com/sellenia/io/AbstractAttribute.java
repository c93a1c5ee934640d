package com.sellenia.io;

import java.util.Map;

import org.apache.log4j.Logger;

// vim:sw=4:sts=4

public abstract class AbstractAttribute implements Attribute {
    /**
     * Name and value lookups go through this object. If it is null, getName and getValue throw
     * NullPointerException.
     */
    private AttributeImp attributeImp;
    protected static Logger logger =
	Logger.getLogger("com.sellenia.io.attr");
    
    protected AbstractAttribute(AttributeImp attributeImp) {
	this.attributeImp = attributeImp;
    }

    /**
     * Swapping the imp changes what getName and getValue return from then on.
     */
    public void setImp(AttributeImp attributeImp) {
	this.attributeImp = attributeImp;
    }

    public AttributeImp getImp() {
	return attributeImp;
    }

    public String getName() {
	return attributeImp.getName();
    }

    public String getValue(Object node) {
	return attributeImp.getValue(node);
    }

    /**
     * allow derived attributes to perform actions on attributed nodes that
     * are being visited by a NodeVisitor. The default does nothing and
     * returns true.
     */
    public boolean visitNode(Object node, NodeVisitor visitor, Context context) {
        return true;
    }

    /**
     * allow derived attributes to merge the changes of two versions
     * derived from a common ancestor. The default does nothing.
     */
    public void mergeChanges(Object ancestor, Object left, Object right, Context context) {
    }

    /**
     * The default leaves checkSum untouched and returns false. It only logs at debug level.
     */
    public boolean updateCheckSum(Object node, CheckSum checkSum, Context context) throws Exception {
        logger.debug("NOT IMPLEMENTED! updateCheckSum for " + getClass().getName());
        return false;
    }

    /**
     * change the identifiers within the value of the given attribute
     * on node by using the map of old to new IDs. The default changes
     * nothing.
     * @return the number of identifier references changed
     */
    public int changeIdentifiers(Object node, Map idMap, Context context) throws Exception {
        // getName reads the imp, so this needs a non-null imp.
        logger.debug("Attr " + getName() + ": changeIdentifiers ignored");
        return 0;
    }
}
