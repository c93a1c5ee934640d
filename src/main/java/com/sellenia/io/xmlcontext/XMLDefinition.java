package com.sellenia.io.xmlcontext;

import com.sellenia.io.Attribute;
import com.sellenia.io.Definition;

/**
 * Implementation of a Definition which uses XML based definitions for attributes of an object.
 */

public class XMLDefinition extends Definition {

    public XMLDefinition(Class cl, boolean unique) {
	super(cl, unique);
    }

    /**
     * Re-declared here so XMLDefinitions, in this package, can call it.
     */
    protected void addAttribute(Attribute attr) {
	super.addAttribute(attr);
    }

}
