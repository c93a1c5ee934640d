package com.sellenia.coding;

import com.sellenia.term.Term;

/** A coding that converts tuple content for terms. */
public interface Coding {
   /** Returns the coding id. */
   short getID();

   /** Returns the human readable coding name. */
    String getName();

   /** Converts content of tuple to string for given term.
    * IMPORTANT: returns null when term not found ! */
    String toString(Term term, byte[] content);

   /** Converts given string to content for given term.
    *  Returns null if something goes wrong.
    * IMPORTANT: must return null if term not found ! */
    byte[] toBytes(Term term, String data);

   /** Gets the field coding for given term.
    *  Returns null if something goes wrong. */
   FieldCoding getFieldCoding(Term term);
}
