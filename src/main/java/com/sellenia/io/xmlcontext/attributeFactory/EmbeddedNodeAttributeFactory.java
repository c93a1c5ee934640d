/*
 * Builds an EmbeddedNodeAttribute from the field resolved by the inherited
 * createAttribute(Element) and the class named in the element's "type" attribute. The composed
 * attribute class name is ignored, and only a failed class lookup becomes an XMLContextException.
 */
package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.attribute.EmbeddedNodeAttribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Field;

import org.w3c.dom.Element;

public class EmbeddedNodeAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {

        try {
            String type = attributeElement.getAttribute("type");
            Class nodeType = null;
            logger.debug("Trying to create NodeArray attribute instance");

            nodeType = Class.forName(type);
            logger.debug("ArrayEntryType: " + nodeType);

            // The field is null when the element carried no name attribute, and it is passed on as
            // is.
            EmbeddedNodeAttribute attribute =
                new EmbeddedNodeAttribute(field, nodeType);

            return attribute;
        } catch (ClassNotFoundException e) {
            throw new XMLContextException(e);
        }
    }
}
