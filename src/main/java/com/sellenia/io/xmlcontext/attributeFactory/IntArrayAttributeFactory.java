/*
 * Builds an IntArrayAttribute from the resolved field alone; neither the element nor the composed
 * class name is read, so the result depends only on the element's name attribute and its parent's
 * class.
 */
package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.attribute.IntArrayAttribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Field;

import org.w3c.dom.Element;

public class IntArrayAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {
            IntArrayAttribute attribute =
                new IntArrayAttribute(field);
            return attribute;
    }
}
