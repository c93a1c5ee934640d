/*
 * Builds a map attribute by reflection from three parts: a key attribute and a value attribute,
 * each built through XMLAttributeFactory from the first child element of the first
 * MapAttribute_key and MapAttribute_value descendants, and the map class named in "map_type". With
 * the field, these go to the public (Field, Attribute, Attribute, Class) constructor of the class
 * named by packagepath plus the element name. The key is built before the value, and both are
 * built before any class is loaded.
 */
package com.sellenia.io.xmlcontext.attributeFactory;

import com.sellenia.io.Attribute;
import com.sellenia.io.xmlcontext.XMLAttributeFactory;
import com.sellenia.io.xmlcontext.XMLContextException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapAttributeFactory extends AbstractAttributeFactory {


    public Attribute createAttribute(
        String wholeAttributeClassName,
        Field field,
        Element attributeElement)
        throws XMLContextException {

        Attribute keyAttribute = null;
        Attribute valueAttribute = null;
            
        try {
            //Let's build "key"-definition
            NodeList keyList = attributeElement.getElementsByTagName("MapAttribute_key");
            Element keyElement = (Element)keyList.item(0);
            keyAttribute = getAttribute(keyElement);
            
            //Let's build "value"-definition
            NodeList valueList = attributeElement.getElementsByTagName("MapAttribute_value");
            Element valueElement = (Element)valueList.item(0);
            valueAttribute = getAttribute(valueElement);
            
            String type = attributeElement.getAttribute("map_type");
            Class mapClass = null;
            logger.debug("Trying to create Map attribute instance");
            mapClass = Class.forName(type);


            Class attributeClass = Class.forName(wholeAttributeClassName);
            Constructor attributeConstructor =
                attributeClass.getConstructor(new Class[] {Field.class, Attribute.class, Attribute.class, Class.class});
            Object[] constructorParameters = new Object[]{field, keyAttribute, valueAttribute, mapClass};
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
    
    /**
     * Returns the attribute built from the first element child, skipping text and comment nodes,
     * or null when there is none; an empty key or value wrapper therefore gives the constructor a
     * null attribute.
     */
    private Attribute getAttribute(Element element) throws XMLContextException {
        NodeList attributes = element.getChildNodes();

        for (int k=0; k<attributes.getLength(); k++) {
            Node definitionsChildNode = attributes.item(k);
            if ( definitionsChildNode.getNodeType() == Node.ELEMENT_NODE) {
                Element definitionsChild = (Element) definitionsChildNode;
                return XMLAttributeFactory.createAttribute(definitionsChild);
            }
        }
        return null;    
    }
}
