/*
 * Builds a FixedStringAttribute holding the resolved field and the text of the element's "value"
 * attribute; no class is loaded, so nothing here throws XMLContextException.
 */
package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.attribute.FixedStringAttribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Field;

import org.w3c.dom.Element;

public class FixedStringAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {

            String fixedValue = attributeElement.getAttribute("value");
            // The element's other attributes and its children are not read.
            return new FixedStringAttribute(field, fixedValue);
    }


}
