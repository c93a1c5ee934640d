/*
 * Converts between arrays of TermMap tuples and their byte encoding under a given Coding. Encoding
 * is handed to TupleBuilder. Decoding first looks up a FieldCoding for each Term. It then reads
 * the byte array as back-to-back tuples, reading fields in the order of the Term array and asking
 * each FieldCoding how many bytes its value takes at the current offset. Decoding is
 * all-or-nothing: a missing field coding or a truncated tuple gives null rather than a partial
 * result. The typed getters cast a TermMap value to the expected wrapper class.
 */
package com.sellenia.coding.util;

import com.sellenia.coding.Coding;
import com.sellenia.coding.FieldCoding;
import com.sellenia.encoded.EncodedTuple;
import com.sellenia.encoded.EncodedTuples;
import com.sellenia.term.Term;
import com.sellenia.term.TermMap;
import com.sellenia.term.TermMapEntry;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 *
 * Encoding utilities for TermMap tuples
 * Probably would be best to replace Tuple handling with TermMap completely..
 *
 */
public class TupleUtil {

    static Logger logger = Logger.getLogger("com.sellenia.coding");

    /**
     * Return the encoded tuples
     */
    public static EncodedTuple[] encode(TermMap [] tupleData, Coding coding) {
        return new TupleBuilder(coding).createTuples(tupleData);
    }

    /**
     * Return the decoded tuples, or null, if EncodedTuples couldnt be decoded
     */
    public static TermMap [] decode(EncodedTuples tuples, Term [] terms, Coding coding) {
        return decode(terms, tuples.getData(), coding);
    }

    public static TermMap [] decode(Term[] fieldTypes,
                                    byte [] data,
                                    Coding coding) {

        // Every decoder is resolved before any byte is read, so an unknown Term returns null at
        // once.
        FieldCoding [] fieldCoding = new FieldCoding[fieldTypes.length];

        // get the decoders for the fields and check that we can decode each field
        for (int i = 0; i < fieldTypes.length; i++) {
            Term type = fieldTypes[i];
            fieldCoding[i] = coding.getFieldCoding(type);
            if (fieldCoding[i] == null) {
                if (logger.isDebugEnabled())
                    logger.debug("No field coding defined for term " + type);
                return null;
            }
        }

        ArrayList decoded = new ArrayList();
        boolean ok = true;
        // Read offset into data; it only moves forward, by the byte count of each decoded field.
        int pos = 0;

        // Each outer pass builds one tuple; an empty byte array yields an empty TermMap array, not
        // null.
        while (ok && pos < data.length) {
            TermMapEntry [] entries = new TermMapEntry[fieldTypes.length];
            for (int i = 0; i < fieldCoding.length; i++) {
                Term type = fieldTypes[i];
                // The size is asked of the field coding at the current offset, so each field
                // reports its own length, fixed or variable.
                int count = fieldCoding[i].getByteCount(data, pos);
                // A count of zero or less, or more than the bytes left, marks the tuple as
                // incomplete; e.g. with 3 bytes left and a field needing 4, decoding stops.
                if (count > 0 && data.length - pos >= count) {
                    Object value = fieldCoding[i].toObject(data, pos);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Decoding, Term: " + type + " Bytes: " + count + " Value: " + value);
                    }
                    entries[i] = new TermMapEntry(type, value);
                    pos += count;
                } else {
                    // there is no data left for current term field
                    if (logger.isDebugEnabled())
                        logger.debug("Incomplete tuple, no data for term "+type);
                    ok = false;
                    break;
                }
            }
            if (ok) {
                decoded.add(new TermMap(entries));
            }
        }

        // One incomplete trailing tuple discards every tuple already decoded.
        if (!ok)
            return null;

        return (TermMap []) decoded.toArray(new TermMap[decoded.size()]);
    }

    /**
     * These getters cast the stored value, so a value of another class throws ClassCastException.
     */
    public static Short getShortValue(TermMap map, Term term) {
        return (Short) map.get(term);
    }

    public static Integer getIntegerValue(TermMap map, Term term) {
        return (Integer) map.get(term);
    }

    public static Float getFloatValue(TermMap map, Term term) {
        return (Float) map.get(term);
    }

    public static String getStringValue(TermMap map, Term term) {
        return (String) map.get(term);
    }

    public static Object getTermValue(TermMap map, Term term) {
        return map.get(term);
    }

}
