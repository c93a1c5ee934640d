/*
 * Parses a definitions XML file into a registry of Definition objects, looked up by key or by
 * class name. create first runs the constructor, which registers built-in primitive and list
 * definitions, and then parses the file, so file entries with the same key replace the built-ins.
 * Each definition element loads its class by name and becomes an XMLDefinition. The definition's
 * attributes come from its child elements through XMLAttributeFactory. A "parent" child instead
 * copies in the attributes of the named definition, recursively.
 */
package com.sellenia.io.xmlcontext;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;
import com.sellenia.io.definition.CollectionDefinition;
import com.sellenia.io.definition.DoubleDefinition;
import com.sellenia.io.definition.IntegerDefinition;
import com.sellenia.io.definition.LongDefinition;
import com.sellenia.io.definition.StringDefinition;
import com.sellenia.util.FileHelper;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds new definitions according to an xml document
 * defined in the definitions.dtd.
 */
public class XMLDefinitions {

    /**
     * Keyed by each definition's key attribute, or its name when the key is empty; also holds the
     * five built-ins under their fixed names.
     */
    private Map definitions = new HashMap();
    /**
     * Keyed by the definition's name attribute (the class name); built-ins are not entered here,
     * and a later definition with the same name replaces an earlier one.
     */
    private Map classNameToDefinitionMappings = new HashMap();

    private static final Logger logger = Logger.getLogger("com.sellenia.io.xml");

    public Definition getDefinition(String key) {
        return (Definition) definitions.get(key);
    }

    public Definition getDefinitionForClassName(String className) {
        return (Definition) classNameToDefinitionMappings.get(className);
    }

    public static XMLDefinitions create(String resource) 
	throws XMLContextException {
	
	// Built-ins must be registered before parsing so that parsed definitions override them rather
	// than the reverse.
	XMLDefinitions xmld = new XMLDefinitions();
	xmld.parseDefinitions(resource);
	return xmld;
    }
    
    private XMLDefinitions() throws XMLContextException {
	// Add "default" (i.e. builtin) primitive type definitions
	// to the type registery. The client does not need
	// to specify those.

	addPrimitiveTypeDefinitions();
    }

    private void addPrimitiveTypeDefinitions() {
	definitions.put("Integer", new IntegerDefinition());
	definitions.put("Long", new LongDefinition());
	definitions.put("Double", new DoubleDefinition());
	definitions.put("String", new StringDefinition());
	definitions.put("java.util.LinkedList", new CollectionDefinition(LinkedList.class));
    }

    private void parseDefinitions(String fileResource) throws XMLContextException {
	try {
	    // Create the Document instance according to the definitions.xml
	    
	    URL url = FileHelper.getURL(fileResource);
	    // This exception is not one of the caught types, so it leaves the method unchanged.
	    if (url == null) {
		throw new XMLContextException("definitions.xml not found. Add it to your working directory, give a full path or put it in the classpath");
	    }
	    logger.debug("Loading definitions.xml from: " + url);
	    
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	    // allow validation for document
	    factory.setValidating(true);

	    // create a parser
	    DocumentBuilder parser = factory.newDocumentBuilder();
	    Document document = parser.parse(new InputSource(url.toString()));
	    // Only the first definitions element is used, but definition elements are collected from
	    // it at any depth.
	    Element root = (Element) document.getElementsByTagName("definitions").item(0);
	    NodeList definitions = root.getElementsByTagName("definition");
	    logger.debug("Definition count in definitions.xml: " + definitions.getLength());
	    // A failure on any definition throws out of create, so no partly filled registry is
	    // returned.
	    for (int j = 0; j < definitions.getLength(); j++) {
		Element element = (Element)definitions.item(j);
		element.getAttribute("key");
		String className = element.getAttribute("name");
		logger.debug("Creating definition for: " + className + " with key: " + getKey(element));

		// Class.forName loads and initializes the class; an unknown name becomes a
		// ClassNotFoundException wrapped below.
		Class classWhichDefinitionIsFor = Class.forName(className);
		String unique = element.getAttribute("unique");
		// Only the exact string "true" marks a definition unique; "TRUE" or a missing attribute
		// gives false.
		boolean isUnique = "true".equals(unique);
		
		XMLDefinition xmlDef = new XMLDefinition(classWhichDefinitionIsFor, isUnique);
		// Attributes are added before the definition is stored, so the stored object is already
		// complete.
		addAttributesToDefinition(xmlDef, element, root);
		this.definitions.put(getKey(element), xmlDef);
		classNameToDefinitionMappings.put(className, xmlDef);
		logger.debug("Added definition to XMLDefinitions for: " + className);
	    }
	} catch (ParserConfigurationException e) {
	    throw new XMLContextException(e);
	} catch (IOException e) {
	    throw new XMLContextException(e);
	} catch (SAXException e) {
	    throw new XMLContextException(e);
	} catch (ClassNotFoundException e) {
	    throw new XMLContextException(e);
	}
    }

    private void addAttributesToDefinition(XMLDefinition definition, Element current, 
					   Element root) throws XMLContextException {
	// Get all attribute-elements from this definition and build
	// the appropriate Attribute instances and add them to the 
	// Definition instance.
	NodeList attributes = current.getChildNodes();
	// Walks direct children in document order, so the attribute order follows the XML; text and
	// comment nodes are skipped by the type check.
	for (int k = 0; k < attributes.getLength(); k++) {
	    Node definitionsChildNode = attributes.item(k);
	    if (definitionsChildNode.getNodeType() == Node.ELEMENT_NODE) {
		Element definitionsChild = (Element) definitionsChildNode;
		// The parent's key (its key attribute, else its name) is compared against the name
		// attribute of every definition element. Each match has its attributes added at this
		// point, including its own parents. Parent chains must not loop, because each step
		// recurses with no record of definitions already visited.
		if ("parent".equals(definitionsChildNode.getNodeName())) {
		    // Inherit the attributes of the named parent definition
		    String parentDefinitionName = getKey(definitionsChild);
		    NodeList definitionList = root.getElementsByTagName("definition");
		    boolean found = false;
		    for (int i = 0; i < definitionList.getLength(); i++) {
			Element element = (Element)definitionList.item(i);
			if (parentDefinitionName.equals(element.getAttribute("name"))) {
			    found = true;
			    addAttributesToDefinition(definition, element, root);
			}
		    }
		    if (!found) {
			throw new XMLContextException("Parent definition: " + parentDefinitionName + " not found for definition: " + getKey(current));
		    }
		} else {
		    
		    // Any non-parent element is turned into an Attribute according to its tag name,
		    // falling back to the default factory for unknown tags.
		    Attribute attributeInstance = XMLAttributeFactory.createAttribute(definitionsChild);
		    definition.addAttribute(attributeInstance);
		}
	    }
	}
    }

    private static String getKey(Element definition) {
	// For key="" name="com.x.Item" this returns "com.x.Item"; for key="item" it returns "item".
	String defKey = definition.getAttribute("key");
	if (defKey == null || "".equals(defKey)) {
	    return definition.getAttribute("name");
	} else {
	    return defKey;
	}
    }

    private static boolean matchesDefinition(String key, Element definition) {
	String defKey = definition.getAttribute("key");
	// Matches when the key equals either the key attribute or the name attribute, so a definition
	// can be found by either one.
	if (defKey != null && key.equals(defKey)) {
	    return true;
	} else if (key.equals(definition.getAttribute("name"))) {
	    return true;
	} else {
	    return false;
	}
    }
}
