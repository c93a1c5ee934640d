/*
 * Builds a CollectionAttribute from two parts: the attribute describing each entry, built through
 * XMLAttributeFactory from the element's first child element, and the collection class named in
 * "collection_type". The nested child is built before the collection class is loaded, so an error
 * inside the child is reported first.
 */
package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.attribute.CollectionAttribute;
import com.sellenia.io.xmlcontext.XMLAttributeFactory;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Field;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CollectionAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {

        try {
            Attribute collectionAttributeValueNode = null;

            NodeList attributes = attributeElement.getChildNodes();

            // Child nodes include whitespace text and comments, so only element nodes count: with
            // text at index 0 and an element at index 1, the element at 1 is used and the break
            // ignores any later elements.
            for (int k=0; k<attributes.getLength(); k++) {
                Node definitionsChildNode = attributes.item(k);
                if ( definitionsChildNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element definitionsChild = (Element) definitionsChildNode;
                    collectionAttributeValueNode =
                        XMLAttributeFactory.createAttribute(definitionsChild);
                    break;
                }
            }

            String collectionType = attributeElement.getAttribute("collection_type");
            Class collectionClass = null;

            logger.debug("Trying to create Collection attribute instance");
            collectionClass = Class.forName(collectionType);

            // With no child element the entry attribute stays null and reaches the constructor as
            // null.
            CollectionAttribute attribute =
                new CollectionAttribute(field, collectionAttributeValueNode, collectionClass);

            return attribute;
        } catch (ClassNotFoundException e) {
            throw new XMLContextException(e);
        }
    }
}
