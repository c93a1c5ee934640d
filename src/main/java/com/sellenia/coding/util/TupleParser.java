/*
 * Decodes EncodedTuples into TermMaps by walking the term list in order; each term's FieldCoding
 * reports its byte length and builds its value at the current data offset. An optional
 * TypeExpander may rewrite the term list before decoding. parseTuple reads one set of values,
 * while parseTupleSet repeats the term list until the data runs out, reading the packed layout
 * that TupleBuilder.createTuples produces.
 */
package com.sellenia.coding.util;

import com.sellenia.coding.Coding;
import com.sellenia.coding.FieldCoding;
import com.sellenia.encoded.EncodedTuple;
import com.sellenia.term.Term;
import com.sellenia.term.TermMap;
import com.sellenia.term.TermMapEntry;
import com.sellenia.util.text.TextUtil;
import com.sellenia.vocabulary.util.TypeExpander;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Class TupleParser implements parsing of encoded term-value tuples to local,
 * object representations. A parsed tuple is represented as the class TermMap.
 */

public class TupleParser {
    private Coding coding;

    private TypeExpander typeExpander;

    static final Logger logger = Logger.getLogger("com.sellenia.vocabulary");

    public TupleParser(Coding coding) {
        this.coding = coding;
        // Without an expander, the tuple's terms are used as they stand.
        this.typeExpander = null;
    }

    public TupleParser(Coding coding, TypeExpander typeExpander) {
        this.coding = coding;
        this.typeExpander = typeExpander;
    }

    public void setTypeExpander(TypeExpander typeExpander) {
        this.typeExpander = typeExpander;
    }

    public TermMap parseTuple(EncodedTuple tuple) {
        if (tuple == null) {
            return new TermMap();
        }

        Term[] terms = tuple.getTerms();

        // A null from the expander makes the result null, unlike a null tuple, which gives an
        // empty map.
        if (typeExpander != null) {
            terms = typeExpander.expandTypes(terms);

            if (terms == null) {
                return null;
            }
        }

        byte[] data = tuple.getData();
        int pos = 0;
        TermMapEntry[] entries = new TermMapEntry[terms.length];
        int entryCount = 0;

        for (int i = 0; i < terms.length; i++) {
            FieldCoding fieldCoding = coding.getFieldCoding(terms[i]);

            // An unknown term ends decoding, because its length, and so the next value's offset,
            // is unknown; entries read so far are kept.
            if (fieldCoding == null) {
                break;
            }

            // getByteCount is outside the try, so an exception there reaches the caller. A failing
            // toObject instead yields an empty map and drops the entries already read.
            int count = fieldCoding.getByteCount(data, pos);
            Object obj = null;
            try {
                obj = fieldCoding.toObject(data, pos);
            } catch (Exception e) {
                return new TermMap();
            }
            entries[entryCount++] = new TermMapEntry(terms[i], obj);
            pos += count;
        }

        // Builds a partial map from only the first entryCount entries.
        if (entryCount < entries.length) {
            return new TermMap(entries, entryCount);
        }

        return new TermMap(entries);
    }

    public TermMap[] parseTupleSet(EncodedTuple tuple) {
        if (tuple == null || tuple.isEmpty()) {
            return new TermMap[0];
        }

        ArrayList termMaps = new ArrayList();
        Term[] terms = tuple.getTerms();

        if (typeExpander != null) {
            terms = typeExpander.expandTypes(terms);

            if (terms == null) {
                return null;
            }
        }

        byte[] data = tuple.getData();
        int pos = 0;

        // Each pass reads one full set of values for the term list, so terms [A,B] over data
        // holding four values yield two maps.
        do {
            TermMapEntry[] entries = new TermMapEntry[terms.length];
            int entryCount = 0;

            for (int i = 0; i < terms.length; i++) {
                FieldCoding fieldCoding = coding.getFieldCoding(terms[i]);

                if (fieldCoding == null) {
                    System.err.println("Unknown term " + terms[i]);
                    break;
                }

                try {
                    // Any failure here discards every set decoded so far, after printing the term,
                    // set index, offset, term list and a hex dump of the data.
                    int count = fieldCoding.getByteCount(data, pos);
                    entries[entryCount++] = new TermMapEntry(terms[i],
                            fieldCoding.toObject(data, pos));
                    pos += count;
                } catch (Exception e) {
                    System.err.println("Parsing value of term " + terms[i]
                            + " failed, termSet=" + termMaps.size() + " termNum=" + i + ", pos=" + pos);
                    System.err.print("Terms:");
                    for (int k = 0; k < tuple.getTerms().length; k++) {
                        System.err.print(" "+tuple.getTerms()[k]);
                    }
                    System.err.println();
                    TextUtil.printHexadump(data, System.err);
                    e.printStackTrace();
                    return new TermMap[0];
                }
            }

            if (entryCount < entries.length) {
                // incomplete term set: stop parsing
                termMaps.add(new TermMap(entries, entryCount));
                break;
            } else {
                termMaps.add(new TermMap(entries));
            }
        } while (pos < data.length);

        // Returns the sets in data order; the loop stops once pos reaches or passes data.length.
        return (TermMap[]) termMaps.toArray(new TermMap[termMaps.size()]);
    }
}
