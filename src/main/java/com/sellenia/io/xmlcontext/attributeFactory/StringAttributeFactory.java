package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.attribute.StringAttribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Field;

import org.w3c.dom.Element;

/**
 * Builds a StringAttribute from the resolved field and an encapsulation flag read from the
 * element's "encapsulate" attribute.
 */
public class StringAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {

                String encapsulate = attributeElement.getAttribute("encapsulate");
                // Encapsulation is on by default: a missing or empty attribute, or "true" in any
                // case, gives true, while "false" or "no" gives false.
                boolean encapsulated = (encapsulate == null || encapsulate.length() == 0
                                        || encapsulate.equalsIgnoreCase("true"));

                StringAttribute attribute =
                    new StringAttribute(field, encapsulated);

                return attribute;
    }
}
