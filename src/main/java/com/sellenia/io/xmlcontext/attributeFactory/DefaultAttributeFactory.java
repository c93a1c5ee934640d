/*
 * Creates an attribute by reflection: it loads the class named by packagepath plus the element
 * name, finds that class's constructor taking a single Field, and calls it with the resolved
 * field. Each reflective failure is rewrapped as XMLContextException, so callers deal with one
 * checked exception type.
 */
package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class DefaultAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {

        try {
            logger.debug("Trying to create attribute instance for class: "
                + wholeAttributeClassName);

            Class attributeClass = Class.forName(wholeAttributeClassName);
            // getConstructor finds only public constructors, so the attribute class needs a public
            // (Field) constructor; the field passed may be null when the element had no name
            // attribute.
            Constructor attributeConstructor =
                attributeClass.getConstructor(new Class[] {Field.class});
            Object[] constructorParameters = new Object[]{field};
            return (Attribute)attributeConstructor.newInstance(constructorParameters);
        } catch (NoSuchMethodException e) {
            throw new XMLContextException(e);
        } catch (InvocationTargetException e) {
            throw new XMLContextException(e);
        } catch (InstantiationException e) {
            throw new XMLContextException(e);
        } catch (IllegalAccessException e) {
            throw new XMLContextException(e);
        } catch (ClassNotFoundException e) {
            throw new XMLContextException(e);
        }
    }
}
