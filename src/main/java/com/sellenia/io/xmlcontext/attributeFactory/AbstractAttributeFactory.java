package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Template for attribute factories. The public method resolves the target field from the DOM, and
 * subclasses build the concrete Attribute from it.
 */
public abstract class AbstractAttributeFactory implements AttributeFactory {

    public static final Logger logger =
        Logger.getLogger("com.sellenia.io.xml");


    /**
     * Get attribute. This method is called by createAttribute(Element attributeElement)
     * after field variable is determined.
     * @param wholeAttributeClassName - class name of attribute
     * @param field - attribute class variable
     * @param attributeElement - Element describing attribute
     * @return Requested Attribute instance
     */
    protected abstract Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException;


    /**
     * Checks if attribute variable exists and calls createAttribute(wholeClassName, field, attributeElement)
     * @param attributeElement - Element describing attribute
     * @return Requested Attribute instance
     */
    public Attribute createAttribute(Element attributeElement)
            throws XMLContextException {
        try {
            String attributeClassName = attributeElement.getNodeName();
            String attributePackagePath = attributeElement.getAttribute("packagepath");
            // The tag name is the attribute's simple class name and packagepath supplies its
            // package, so packagepath "com.sellenia.io.attribute" on a StringAttribute element
            // gives "com.sellenia.io.attribute.StringAttribute".
            String wholeClassName = attributePackagePath + "."
                + attributeClassName;

            Field field = null;
            String attributeVariableName = attributeElement.getAttribute("name");

            // Without a name attribute the field stays null and is passed on as null.
            if (attributeVariableName != null
                && !"".equals(attributeVariableName)) { // variable exists; find it and create attribute

                // The parent element's name must be a fully qualified, loadable class that
                // declares the field itself, since getDeclaredField does not search superclasses.
                Element definitionsParent = (Element)attributeElement.getParentNode();
                String targetClassName = definitionsParent.getAttribute("name");
                Class targetClass = Class.forName(targetClassName);

                logger.debug("Getting field-object from class: "
                    + targetClassName);

                field = targetClass.getDeclaredField(attributeVariableName);

                logger.debug("Attribute variable name: "
                             + attributeVariableName);
            } // end if

            return createAttribute(wholeClassName, field, attributeElement);
        } catch (NoSuchFieldException e) {
            throw new XMLContextException(e);
        } catch (ClassNotFoundException e) {
            throw new XMLContextException(e);
        }
    }

}
