/*
 * Accumulates encoded fields for one tuple at a time. addTerm encodes a value through the coding
 * and appends the term and its bytes; createTuple joins the bytes in the order they were added
 * into an EncodedTuple and resets the state. createTuples either makes one tuple per map or makes
 * a single packed tuple that lists the shared terms once and holds every map's values back to
 * back. TupleParser.parseTupleSet reads that packed layout.
 */
package com.sellenia.coding.util;

import com.sellenia.coding.Coding;
import com.sellenia.coding.FieldCoding;
import com.sellenia.encoded.EncodedTuple;
import com.sellenia.term.Term;
import com.sellenia.term.TermMap;
import com.sellenia.term.TermMapEntry;

import java.util.ArrayList;

/**
 * TupleBuilder can be used to build encoded tuples from term/object pairs. It
 * keeps an internal state so one can use the same instance to create several
 * tuples. The state is reset after object creation.
 */
public class TupleBuilder {

    private ArrayList terms = new ArrayList();

    /**
     * Encoded values in the order they were added, one byte array per term; byteCount holds their
     * total length.
     */
    private ArrayList bytes = new ArrayList();

    private Coding coding;

    private int byteCount = 0;

    /**
     * When true, addTerm still appends values but no longer records terms.
     */
    private boolean ignoreTerms = false;

    public TupleBuilder(Coding coding) {
        this.coding = coding;
    }

    public boolean addTerm(Term term, Object value) {
        FieldCoding fieldCoding = this.coding.getFieldCoding(term);

        // On either failure, the term and its value are left out entirely and the failure is only
        // printed, so the tuple simply lacks that field.
        if (fieldCoding == null) {
            System.err.println("No coding for term " + term);
            return false;
        }

        byte[] data = fieldCoding.toBytes(value);

        if (data == null) {
            System.err.println("Coding of term " + term + " failed");
            return false;
        }

        if (!this.ignoreTerms) {
            this.terms.add(term);
        }

        this.bytes.add(data);
        this.byteCount += data.length;
        return true;
    }

    public EncodedTuple createTuple() {
        Term[] allTerms = (Term[]) this.terms.toArray(new Term[this.terms
                .size()]);
        // Sized from byteCount, so the copies below fill it exactly.
        byte[] allData = new byte[this.byteCount];
        int pos = 0;

        for (int i = 0; i < this.bytes.size(); i++) {
            byte[] data = (byte[]) this.bytes.get(i);
            System.arraycopy(data, 0, allData, pos, data.length);
            pos += data.length;
        }

        EncodedTuple tuple = new EncodedTuple(allTerms, allData);
        reset();
        return tuple;
    }

    /**
     * Also clears ignoreTerms, so the next tuple records its terms again.
     */
    public void reset() {
        this.terms.clear();
        this.bytes.clear();
        this.byteCount = 0;
        this.ignoreTerms = false;
    }

    /**
     * Entries are added in the map's own order.
     */
    public EncodedTuple createTuple(TermMap termMap) {
        TermMapEntry[] entries = termMap.getEntries();
        for (int i = 0; i < entries.length; i++) {
            addTerm(entries[i].getKey(), entries[i].getValue());
        }
        return createTuple();
    }

    public EncodedTuple[] createTuples(TermMap[] tupleData) {
        if (tupleData == null || tupleData.length == 0) {
            return new EncodedTuple[0];
        }

        boolean similar = true;
        // Sorts every map in place so that keys can be compared position by position; the caller's
        // maps stay sorted afterwards.
        tupleData[0].sort();
        TermMapEntry[] entries1 = tupleData[0].getEntries();
        for (int i = 1; similar && i < tupleData.length; i++) {
            tupleData[i].sort();
            TermMapEntry[] entries2 = tupleData[i].getEntries();
            if (entries1.length == entries2.length) {
                for (int j = 0; j < entries1.length; j++) {
                    Term term1 = entries1[j].getKey();
                    Term term2 = entries2[j].getKey();
                    if (!term1.equals(term2)) {
                        similar = false;
                        break;
                    }
                }
            } else {
                similar = false;
            }
        }

        EncodedTuple[] tuples;

        // A single map also takes the else branch and gets an ordinary one-tuple result.
        if (similar && tupleData.length > 1) {
            // all maps share the same terms: store the terms once, values in sequence
            for (int i = 0; i < tupleData.length; i++) {
                TermMapEntry[] entries = tupleData[i].getEntries();
                for (int j = 0; j < entries.length; j++) {
                    addTerm(entries[j].getKey(), entries[j].getValue());
                }
                // This is set after the first map, so terms are recorded only for that map. For
                // example, maps {A:1,B:2} and {A:3,B:4} give terms [A,B] and the bytes of 1, 2, 3,
                // 4.
                this.ignoreTerms = true;
            }
            tuples = new EncodedTuple[] { createTuple() };

        } else {
            tuples = new EncodedTuple[tupleData.length];

            for (int i = 0; i < tuples.length; i++) {
                tuples[i] = createTuple(tupleData[i]);
            }
        }

        return tuples;
    }

}
