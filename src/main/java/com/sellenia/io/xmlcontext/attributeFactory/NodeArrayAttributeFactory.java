/*
 * Builds a NodeArrayAttribute in one of two forms, chosen by the "type" attribute: either without
 * an entry type, or with the loaded entry class and an embed flag.
 */
package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.attribute.NodeArrayAttribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Field;

import org.w3c.dom.Element;

public class NodeArrayAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {

        try {
            String type = attributeElement.getAttribute("type");

            // DOM getAttribute returns an empty string for a missing attribute, so both checks
            // send a missing type here; the cast selects the constructor overload that takes an
            // ArrayFactory.
            if (type == null || type.length() == 0) {
                return new NodeArrayAttribute(field, (NodeArrayAttribute.ArrayFactory)null);

            } else {
                String embedStr = attributeElement.getAttribute("embed");
                // Only "true", in any case, turns on embedding: "TRUE" gives true, while "yes" or
                // a missing attribute gives false.
                boolean embed = (embedStr != null && embedStr.equalsIgnoreCase("true"));

                Class arrayEntryType = null;
                logger.debug("Trying to create NodeArray attribute instance");

                arrayEntryType = Class.forName(type);
                logger.debug("ArrayEntryType: " + arrayEntryType);

                NodeArrayAttribute attribute =
                    new NodeArrayAttribute(field, arrayEntryType, embed);

                return attribute;
            }

        } catch (ClassNotFoundException e) {
            throw new XMLContextException(e);
        }
    }
}
