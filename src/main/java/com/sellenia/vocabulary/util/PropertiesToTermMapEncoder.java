/*
 * Converts between a map of string keys and values and a TermMap keyed by vocabulary terms, and
 * registers itself as the encoder for Properties. The services are looked up in service() and
 * registration happens in initialize(), while the coding and the custom-property term are resolved
 * lazily on the first encode or decode call. Keys the vocabulary knows are stored under their own
 * term. Unknown keys are folded into a "key=value" string under the custom-property term, which
 * decode splits back apart.
 */
package com.sellenia.vocabulary.util;

import com.sellenia.coding.Coding;
import com.sellenia.coding.CodingService;
import com.sellenia.coding.FieldCoding;
import com.sellenia.factory.ObjectEncoder;
import com.sellenia.factory.ObjectEncoderService;
import com.sellenia.memory.Index;
import com.sellenia.term.Term;
import com.sellenia.term.TermMap;
import com.sellenia.term.TermMapEntry;
import com.sellenia.vocabulary.VocabularyService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.ObjectUtils;

public class PropertiesToTermMapEncoder implements Serviceable, Initializable, ObjectEncoder {

    private Coding            coding;
    private CodingService     codingService;
    private VocabularyService vocabularies;
    private ObjectEncoderService encoderService;
    private Term              customPropertyTerm;

    public void service(ServiceManager manager) throws ServiceException {
        vocabularies = (VocabularyService)manager.lookup(VocabularyService.ROLE);
        codingService = (CodingService)manager.lookup(CodingService.ROLE);
        encoderService = (ObjectEncoderService)manager.lookup(ObjectEncoderService.ROLE);
    }

    public void initialize() throws Exception {
        encoderService.register(Properties.class, this);
    }

    /**
     * Looks up the coding and the custom-property term together, and retries on each call while
     * the coding is still null. A false result makes encode and decode return null.
     */
    private boolean initCoding() {
        if (coding == null) {
            coding = codingService.getCoding(CodingService.DEFAULT_CODING_ID);
            customPropertyTerm = vocabularies.getTerm("GENERAL", "CUSTOM_PROPERTY");
        }
        return (coding != null);
    }

    public Object encode(Object obj, Index index) {
        if (!initCoding())
            return null;
        
        if (obj != null && coding != null) {
            Map props = (Map)obj;
            LinkedList propList = new LinkedList();
            for (Iterator iter = props.entrySet().iterator(); iter.hasNext();) {
                Map.Entry e     = (Map.Entry)iter.next();
                String    key   = (String)e.getKey();
                String    value = (String)e.getValue();
                Term term = vocabularies.getTerm(key);
                // Example: an unknown key "color" with value "red" becomes the value "color=red"
                // under the custom-property term.
                if (term == null) { // if not a global coding...
                    term = customPropertyTerm;
                    value = key+'='+value;
                }
                // If the vocabulary has no custom-property term, unknown keys end up with a null
                // term here and are dropped without a message.
                if (term != null) {
                    FieldCoding fieldCoding = coding.getFieldCoding(term);
                    if (fieldCoding != null) {
                        Object data = fieldCoding.toObject(value);
                        propList.add(new TermMapEntry(term, data));
                    } else {
                        // An entry whose term has no field coding is reported and left out of the
                        // result.
                        System.err.println("Term "+term+" ("+key+") has no coding");
                    }
                }
            }
            return new TermMap(propList);
        }
        // Reached only for a null input, which encodes to an empty TermMap.
        return new TermMap(new TermMapEntry[0]);
    }

    public Object decode(Object obj, Index index) {
        if (!initCoding())
            return null;
        
        TermMap encodedProps = (TermMap)obj;
        Properties props = new Properties();

        TermMapEntry[] encoded = encodedProps.getEntries();
        for (int i = 0; i < encoded.length; i++) {
            TermMapEntry e = encoded[i];
            Term term = e.getKey();
            FieldCoding fieldCoding = coding.getFieldCoding(term);
            if (fieldCoding != null) {
                String fieldName = null;
                String fieldValue = null;
                
                // The split is at the first '=', so key "a" with value "b=c" comes back as "a" and
                // "b=c". A missing '=' or an empty name leaves fieldName null, and the entry is
                // skipped.
                if (ObjectUtils.equals(term, customPropertyTerm)) { // stored as "key=value"
                    String str = fieldCoding.toString(e.getValue());
                    int pos = str.indexOf('=');
                    if (pos > 0) {
                        fieldName = str.substring(0, pos);
                        fieldValue = str.substring(pos+1);
                    }
                } else {
                    fieldName = vocabularies.getUniqueTermName(term);
                    fieldValue = fieldCoding.toString(e.getValue());
                }
                
                // Properties is a Hashtable, which throws on a null key or value, so incomplete
                // entries must be filtered out here.
                if (fieldName != null && fieldValue != null) {
                    props.put(fieldName, fieldValue);
                }
            }
        }
        return props;
    }
}
