package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import org.w3c.dom.Element;

/**
 * Builds one Attribute from its XML definition element. Class or field lookup failures are
 * reported as XMLContextException.
 */
public interface AttributeFactory {

    /**
     * Factory method which creates Attribute classes.
     * @param attributeElement - Element describing attribute
     * @return Attribute
     */
    public Attribute createAttribute(Element attributeElement)
        throws XMLContextException;

}
