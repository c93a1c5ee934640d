/*
 * Reads vocabulary definitions from an XML file and predefined-type definitions from the Avalon
 * configuration, and loads both into the looked-up VocabularyService. Under the Avalon lifecycle,
 * service runs first, then configure, then initialize. configure only collects predefined types
 * into a list. initialize first parses and registers the vocabularies, and only then resolves each
 * predefined type's term names, because getTerm finds terms only in vocabularies that are already
 * registered. The PREDEFINED_TYPES vocabulary must be registered by then, since each predefined
 * type is also added to it as a term.
 */
package com.sellenia.vocabulary.imp;

import com.sellenia.term.Term;
import com.sellenia.util.FileHelper;
import com.sellenia.vocabulary.SpecialVocabularies;
import com.sellenia.vocabulary.VocabularyService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class supports the deployment of the vocabularies provided
 * in an XML file.
 */
public class VocabularyDeployer implements Serviceable, Configurable, Initializable {
    private VocabularyService vocabularyService;

    private String configurationFile = "vocabulary.xml";

    private HashMap typeCodings = new HashMap();
    /**
     * PredefinedType entries in configuration order, with at most one entry per id.
     */
    private LinkedList predefinedTypes = new LinkedList();

    private static Logger logger =
        Logger.getLogger("com.sellenia.vocabulary");

    /**
     * One configured predefined type, whose term names stay plain strings until
     * initializePredefinedTypes resolves them.
     */
    class PredefinedType {
	int id;
	String name;
	ArrayList termNames = new ArrayList();
	PredefinedType(int id, String name) {
	    this.id = id;
	    this.name = name;
	}
    }

    /**
     * Sets the service manager.
     */
    public void service(ServiceManager manager)
        throws ServiceException {

        vocabularyService = (VocabularyService)
            manager.lookup(VocabularyService.ROLE);
    }

    public void configure(Configuration conf) throws ConfigurationException {
	// Each "predefinedTypes" element may hold several "predefinedType" children, and all of them
	// are merged into one list.
	Configuration[] predefSets = conf.getChildren("predefinedTypes");
	for (int i = 0; i < predefSets.length; i++) {
	    Configuration[] predefs = predefSets[i].getChildren("predefinedType");
	    for (int j = 0; j < predefs.length; j++) {
		configurePredefinedType(predefs[j]);
	    }
	}
    }

    private void configurePredefinedType(Configuration predef) 
	throws ConfigurationException {
	String idStr = predef.getAttribute("id");
	String name = predef.getAttribute("name");
	int id = 0;
	try { 
	    // Integer.decode accepts decimal, hex and leading-zero octal, so "0x10" gives 16 and "010"
	    // gives 8. Any id it rejects is logged, and the entry is skipped.
	    Integer idVal = Integer.decode(idStr); 
	    id = idVal.intValue();
	} 
	catch (Exception e) { 
	    logger.warn("Invalid predefined type id=" + idStr + " name=" 
			+ name + ", id must be an integer");
	    return; 
	}
	// Linear scan over the types kept so far, so the first definition of an id wins and later ones
	// are dropped.
	for (Iterator iter = predefinedTypes.iterator();
	     iter.hasNext() ;) {
	    PredefinedType t = (PredefinedType) iter.next();
	    if (t.id == id) {
		logger.debug("Predefined type " + idStr + " (" 
			     + name + ") defined more than once, "
			     + "first definition used");
		return;
	    }
	}
	PredefinedType type = new PredefinedType(id, name);
	Configuration[] termConfs = predef.getChildren("term");
	for (int j = 0; j < termConfs.length; j++) {
	    // Each term text is later passed to VocabularyService.getTerm, so it may be "voc.name" or
	    // a bare name searched in all vocabularies.
	    type.termNames.add(termConfs[j].getValue());
	}
	if (logger.isDebugEnabled()) {
	    logger.debug("Type " + id + " terms: "
			 + type.termNames);
	}
	predefinedTypes.add(type);
    }


    void initializePredefinedTypes() {
	DefaultVocabulary predefs = (DefaultVocabulary) 
	    vocabularyService.getVocabulary(SpecialVocabularies.PREDEFINED_TYPES);

	for (Iterator iter = predefinedTypes.iterator();
	     iter.hasNext() ;) {
	    PredefinedType type = (PredefinedType) iter.next();
	    // The id is cast to short, so values outside the short range wrap; for example, 70000
	    // becomes 4464.
	    predefs.addTerm((short) type.id, type.name, "");
	    ArrayList termArr = new ArrayList();
	    for (int i = 0; i < type.termNames.size(); i++) {
		String termName = (String) type.termNames.get(i);
		Term term = vocabularyService.getTerm(termName);
		// Unresolved names are logged and left out, so the stored array can be shorter than the
		// configured list, or even empty.
		if (term == null) {
		    logger.warn("Predefined type " + type.id + "/"
				+ type.name 
				+ " refers to undefined term " + termName);
		} else {
		    termArr.add(term);
		}
	    }
	    // Sorting uses Term's natural ordering, so the stored array does not keep the
	    // configuration order.
	    Collections.sort(termArr);
	    vocabularyService.addPredefinedType(type.id, 
						(Term[]) termArr.toArray(new Term[termArr.size()]));
	}
    }

    /**
     * Initializes the vocabulary (read its contents from
     * a configuration file).
     */
    public void initialize() throws Exception {
        // Vocabularies must be registered before predefined types are resolved against them.
        readFile();
	initializePredefinedTypes();

    }

    /**
     * Reads the contents of the file where
     * the Vocabulary set is defined.
     */
    void readFile() {
        // Any exception during parsing is printed and swallowed. Vocabularies registered before
        // the failure stay, and initialize still goes on to the predefined types.
        try {
            URL url = FileHelper.getURL(configurationFile);

            // If the file cannot be located, no vocabulary is registered.
            if (url == null)
                return;

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder parser = factory.newDocumentBuilder();

            Document document = parser.parse(new InputSource(url.toString()));

            // If the document has no "vocabularies" element, root is null, and the resulting
            // exception ends in the catch below.
            Element root = (Element) document.getElementsByTagName("vocabularies").item(0);

            // getElementsByTagName matches all descendants, not only direct children.
            NodeList vocabularies = root.getElementsByTagName("vocabulary");

            for (int j = 0; j < vocabularies.getLength(); j++) {
                Element element = (Element) vocabularies.item(j);

                addVocabulary(element);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a vocabulary to the vocabulary service based on the
     * given XML element.
     */
    private void addVocabulary(Element element) throws Exception {
        String key = element.getAttribute("key");
        // The key is decoded like the predefined ids, and shortValue then keeps only the low 16
        // bits.
        Integer code = Integer.decode(key);
        String name = element.getAttribute("name");

        logger.debug("Creating vocabulary " + key + " " + code + " " + name);

        DefaultVocabulary vocabulary =
            new DefaultVocabulary(code.shortValue(), name);

        NodeList terms = element.getElementsByTagName("term");

        for (int j = 0; j < terms.getLength(); j++) {
            Element termElem = (Element) terms.item(j);

            addTerm(termElem, vocabulary);
        }

        // Registration happens after all terms are added. A vocabulary with an id or name already
        // in use replaces the earlier map entry.
        vocabularyService.register(vocabulary);
    }

    private void addTerm(Element termElem,
                         DefaultVocabulary vocabulary) throws Exception {
        String key = termElem.getAttribute("key");
        Integer code = Integer.decode(key);
        String name = termElem.getAttribute("name");
        String type = termElem.getAttribute("type");

        logger.debug("Adding term " + key + " " + code + " " + name + " " + type);

        short termID = code.shortValue();

        // The term is added before replaceWith is parsed, so a malformed replaceWith still leaves
        // the term defined.
        vocabulary.addTerm(termID, name, type);

        if (termElem.hasAttribute("replaceWith")) {
            String replaceWith = termElem.getAttribute("replaceWith");

            try {
                short newVocID = vocabulary.getID();
                short newTermID = 0;
                // replaceWith is "voc:term" or just "term". In vocabulary 2, "3:0x5" maps the term
                // to (3,5), and "7" maps it to (2,7). A leading ':' gives sep 0, falls to the
                // single-number branch and fails to decode.
                int sep = replaceWith.indexOf(':');

                if (sep > 0) {
                    newVocID = Integer.decode(replaceWith.substring(0, sep)).shortValue();
                    newTermID = Integer.decode(replaceWith.substring(sep + 1)).shortValue();
                }
                else
                    newTermID = Integer.decode(replaceWith).shortValue();

                Term term = new Term(vocabulary.getID(), termID);
                Term betterTerm = new Term(newVocID, newTermID);

                logger.debug("Replacing term " + term + " with " + betterTerm);

                // The replacement term is not checked for existence. updateTerm returns it for the
                // deprecated term.
                vocabularyService.addLegacyTerm(term, betterTerm);
            } catch (Exception e) {
                logger.warn("Term " +
                            vocabulary.getName() + "." + name +
                            ": replaceWith syntax error: " + replaceWith);
            }
        }
    }
}
