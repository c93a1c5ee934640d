/*
 * Builds a TextContext from a context XML resource. The resource is resolved to a URL and parsed
 * with a validating DOM parser. The definition-resource attribute of the first context element
 * names a definitions file, which is loaded into an XMLDefinitions. Each definition_ref element
 * then registers the definition it names in the context, under its key or its def_name. build can
 * keep finished contexts in a static map so later calls for the same resource string skip parsing.
 */
package com.sellenia.io.xmlcontext;

import com.sellenia.io.Definition;
import com.sellenia.io.RuntimeNodeIDManager;
import com.sellenia.io.text.TextContext;
import com.sellenia.util.FileHelper;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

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
 * This class builds new contexts according to an xml document
 * defined in the context.dtd. The builder itself requires the 
 * definitions.dtd validated document.
 */
public class XMLContextBuilder {

    /**
     * Cache entries are keyed by the resource string exactly as the caller passed it, so two
     * spellings of the same file are cached separately; the shown code never removes entries.
     */
    private static HashMap cached = new HashMap();
    private static final Logger logger = Logger.getLogger("com.sellenia.io.xml");
    
    /** 
     * @param canBeCached should the actual Context object be cached to
     *     avoid parsing the context.xml on subsequent calls.
     * @return the TextContext instance.
     */
    public static TextContext build(String resource, boolean canBeCached) 
	throws XMLContextException {
	
	if (canBeCached) {
	    // The lookup, the build and the insert all run under one lock, so concurrent callers for
	    // the same resource parse it only once, but every cached build waits on any other in
	    // progress.
	    synchronized (cached) {
		TextContext context = (TextContext) cached.get(resource);
		if (context == null) {
		    // A failed build throws out of the block before anything is stored, so a later call
		    // tries again.
		    context = buildFromFile(resource);
		    if (context != null) {
			cached.put(resource, context);
		    }
		}
		return context;
	    }
	} else {
	    // Without caching, each call parses the file again and returns a new, unshared context.
	    return buildFromFile(resource);
	}
    }
    
    public static TextContext buildFromFile(String resource) 
	throws XMLContextException {
	
	URL url = FileHelper.getURL(resource);
	// A null URL means the resource could not be located; failing here stops before any context or
	// parser is created.
	if (url == null) {
	    throw new XMLContextException("Resource: " + resource + " not found. Add it to your working directory, give a full path or put it in the classpath");
	}
	logger.debug("Loading context-file from: " + url);
	TextContext context = null;
	context = new TextContext();
	// The context is configured before any types are added to it.
	context.setSearchSuperClasses(false);
	context.setNodeIDManager(new RuntimeNodeIDManager());
	// Create the Document instance according to the context.xml
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	
	// allow validation for document
	factory.setValidating(true);
	Document document = null;
	try {
	    // create a parser
	    DocumentBuilder parser = factory.newDocumentBuilder();
	    // Passing the URL string as the input source's system id lets relative references inside
	    // the document resolve against the file's own location.
	    document = parser.parse(new InputSource(url.toString()));
	} catch (ParserConfigurationException e) {
	    // Each of the three parser failures is wrapped, so callers deal only with
	    // XMLContextException.
	    throw new XMLContextException(e);
	} catch (SAXException e) {
	    throw new XMLContextException(e);
	} catch (IOException e) {
	    throw new XMLContextException(e);
	}
	// Assumes the document contains a context element; only the first one found is used.
	Element root = (Element) document.getElementsByTagName("context").item(0);
	
	String definitionResource = root.getAttribute("definition-resource");
	if (definitionResource == null) {
	    throw new XMLContextException("context-element must contain definition-resource");
	}
	// A new XMLDefinitions is parsed for every build; definitions are not shared between contexts.
	XMLDefinitions definitions = XMLDefinitions.create(definitionResource);
	// getElementsByTagName searches descendants at any depth, not only direct children of the
	// root.
	NodeList definitionRefs = root.getElementsByTagName("definition_ref");
	logger.debug("Definition references in context.xml: " + definitionRefs.getLength());
	for (int j = 0; j < definitionRefs.getLength(); j++) {
	    if (definitionRefs.item(j).getNodeType() == Node.ELEMENT_NODE) {
		Element element = (Element)definitionRefs.item(j);
		String classNameForDefinition = element.getAttribute("def_name");
		String keyForDefinition = element.getAttribute("key");
		logger.debug("Trying to get definition for " + classNameForDefinition);
		// The lookup is by definition key (the key attribute, else the name), which also covers
		// the built-in names such as "Integer".
		Definition definition = definitions.getDefinition(classNameForDefinition);
		if (definition == null) {
		    throw new XMLContextException("No definition for classname: " + classNameForDefinition);
		}
		String contextKey;
		// An empty key falls back to def_name: with def_name="Order" and no key, the type is
		// registered as "Order"; adding key="o" registers it as "o".
		if (!"".equals(keyForDefinition) &&
		    keyForDefinition != null) {
		    contextKey = keyForDefinition;
		} else {
		    contextKey = classNameForDefinition;
		}
		context.addType(contextKey, definition);
		logger.debug("Added definition for " + classNameForDefinition + " to context");
	    }
	}
	return context;		
    }
    
    /**
     * Builds one context from a fixed path without caching and discards it; any failure propagates
     * as the thrown exception.
     */
    public static void main(String[] args) throws Exception {
	String docUrl;
	docUrl = "/home/user/test/xml/context.xml";
	XMLContextBuilder.build(docUrl, false);
    }
}
