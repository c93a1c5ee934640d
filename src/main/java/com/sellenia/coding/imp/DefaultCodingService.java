/*
 * Registry of Codings that can be found by numeric ID or by name; register fills both maps, and
 * each getCoding overload returns null for an unknown key.
 */
package com.sellenia.coding.imp;

import com.sellenia.coding.Coding;
import com.sellenia.coding.CodingService;

import java.util.HashMap;

public class DefaultCodingService implements CodingService {

    private HashMap id2coding = new HashMap();

    private HashMap name2coding = new HashMap();

    /**
     * Registering a second coding with an equal ID, or an equal name, replaces the earlier one in
     * that map only.
     */
    public void register(Coding coding) {
        Short id = new Short(coding.getID());
        this.id2coding.put(id, coding);
        this.name2coding.put(coding.getName(), coding);
    }

    public Coding getCoding(short contextID) {
        return (Coding) this.id2coding.get(new Short(contextID));
    }

    public Coding getCoding(String contextName) {
        return (Coding) this.name2coding.get(contextName);
    }

}
