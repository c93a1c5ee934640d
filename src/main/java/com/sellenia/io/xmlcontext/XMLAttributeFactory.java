package com.sellenia.io.xmlcontext;

import com.sellenia.io.Attribute;
import com.sellenia.io.xmlcontext.attributeFactory.AttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.CheckedNodeAttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.CollectionAttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.DefaultAttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.EmbeddedNodeAttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.FixedStringAttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.MapAttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.NodeArrayAttributeFactory;
import com.sellenia.io.xmlcontext.attributeFactory.StringAttributeFactory;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Factory class for all Attribute implementations. This class
 * will produce new Attribute instances by Element nodes. The node 
 * should be appropriate for the Attribute implementation in question.
 */

public class XMLAttributeFactory {

    /**
     * Keyed by element tag name. A tag with no entry here falls back to defaultFactory rather than
     * failing.
     */
    private static Map factories = new HashMap();
    private static AttributeFactory defaultFactory = new DefaultAttributeFactory();

    static {
        // "DEFAULT" attribute just takes a name of a given
	// member-variable and creates a com.sellenia.io.Attribute
	// instance which can gets/sets the value of the given
	// member.
	factories.put("DEFAULT", new DefaultAttributeFactory());

        factories.put("CollectionAttribute", 
                      new CollectionAttributeFactory());

        // One MapAttributeFactory instance serves both MapAttribute and MultiMapAttribute
        // elements, so any state it holds is shared between them.
        MapAttributeFactory mapFactory = new MapAttributeFactory();
        factories.put("MapAttribute", mapFactory);
        factories.put("MultiMapAttribute", mapFactory);

        factories.put("NodeArrayAttribute", new NodeArrayAttributeFactory());
        factories.put("StringAttribute", new StringAttributeFactory());
        factories.put("FixedStringAttribute", new FixedStringAttributeFactory());
        factories.put("EmbeddedNodeAttribute", new EmbeddedNodeAttributeFactory());
        factories.put("CheckedNodeAttribute", new CheckedNodeAttributeFactory());
    }
    
    /**
     * Convert the given definition element into an Attribute object.
     */
    public static Attribute createAttribute(Element attributeElement) throws XMLContextException {
	// The element's tag selects the factory, e.g. a <StringAttribute> element is built by
	// StringAttributeFactory.
	String attributeClassName = attributeElement.getNodeName();
	AttributeFactory factory = null;
	// Unknown tags go to defaultFactory, which is a separate instance from the one registered
	// under "DEFAULT".
	if ((factory = (AttributeFactory) factories.get(attributeClassName)) == null) {
	    // Take the default attribute
	    return defaultFactory.createAttribute(attributeElement);
	} else {
	    return factory.createAttribute(attributeElement);
	}
    }
}
