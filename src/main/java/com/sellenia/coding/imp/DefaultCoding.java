/*
 * Maps each Term to the FieldCoding that converts its values between bytes and strings.
 * getFieldCoding checks the map first and asks selectCoding only on a miss, storing any non-null
 * answer so the next lookup is a map hit. toString and toBytes both go through getFieldCoding and
 * return null when no coding is found.
 */
package com.sellenia.coding.imp;

import com.sellenia.coding.Coding;
import com.sellenia.coding.FieldCoding;
import com.sellenia.term.Term;

import java.util.HashMap;

/**
 * Coding implementation that keeps an internal map of field codings. Terms
 * without a mapped field coding are resolved through selectCoding(), which
 * subclasses may override; the result is cached.
 */
public class DefaultCoding implements Coding {

    protected short codingID;

    protected String codingName;

    /**
     * Raw HashMap from Term to FieldCoding, with keys matched by the Term's equals and hashCode.
     */
    private HashMap term2field = new HashMap();

    public DefaultCoding(short codingID, String codingName) {
        this.codingID = codingID;
        this.codingName = codingName;
    }

    public short getID() {
        return this.codingID;
    }

    public String getName() {
        return this.codingName;
    }

    /**
     * Replaces any coding already stored or cached for an equal term.
     */
    public void setFieldCoding(Term term, FieldCoding fieldCoding) {
        this.term2field.put(term, fieldCoding);
    }

    protected FieldCoding selectCoding(Term term) {
        return null;
    }

    public FieldCoding getFieldCoding(Term term) {
        FieldCoding field = (FieldCoding) this.term2field.get(term);
        // A null from selectCoding is not stored, so an unresolved term is looked up again on
        // every call.
        if (field == null) {
            field = selectCoding(term);

            if (field != null) {
                this.term2field.put(term, field);
            }
        }
        return field;
    }

    public String toString(Term term, byte[] data) {
        FieldCoding field = getFieldCoding(term);
        // Decodes starting at offset 0 of data.
        return (field != null) ? field.toString(data, 0) : null;
    }

    public byte[] toBytes(Term term, String value) {
        FieldCoding field = getFieldCoding(term);
        return (field != null) ? field.toBytes(value) : null;
    }

}
