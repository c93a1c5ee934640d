package com.sellenia.vocabulary.imp;

import com.sellenia.vocabulary.Vocabulary;

import java.util.HashMap;

/**
 * Provides access to the names defining the terms in the
 * enclosing context.
 */
public class DefaultVocabulary implements Vocabulary {
    /**
     * The three maps are kept in step only by addTerm. Keys are boxed Short values, so every
     * lookup must wrap the short ID in a Short.
     */
    private short vocabularyID;
    private String vocabularyName;

    private HashMap id2name = new HashMap();
    private HashMap name2id = new HashMap();
    private HashMap id2type = new HashMap();

    /**
     * Creates a new instance.
     *
     * @param vocabularyID the ID of the vocabulary.
     * @param vocabularyName the name of the vocabulary.
     */
    public DefaultVocabulary(short vocabularyID,
                             String vocabularyName) {
        this.vocabularyID = vocabularyID;
        this.vocabularyName = vocabularyName;
    }

    /**
     * Returns the ID of the vocabulary.
     * @return the ID of the context.
     */
    public short getID() {
        return vocabularyID;
    }

    /**
     * Returns the name of the context.
     * @return the name of the context.
     */
    public String getName() {
        return vocabularyName;
    }

    /**
     * Adds a term ID and name pair to this vocabulary.
     * @param termID the ID of the term.
     * @param termName the name of the term.
     * @param termType the type of the term.
     */
    public void addTerm(short termID,
                        String termName,
                        String termType) {
        Short id = new Short(termID);

        // Adding an existing name or ID overwrites that entry. A name re-added under a new ID
        // leaves the old ID still mapped to the name in id2name.
        name2id.put(termName, id);
        id2name.put(id, termName);
        id2type.put(id, termType);
    }

    /**
     * Returns the vocabulary term value for the given
     * vocabulary term name.
     * @param termName the name of a term in this vocabulary.
     * @return the ID of the term or -1 if there
     * is no term with that name.
     */
    public short getTermID(String termName) {
        Short termID = (Short) name2id.get(termName);

        // -1 means the name is not defined. Callers treat any negative ID as not found.
        return (termID != null ?
                termID.shortValue() :
                (short) -1);
    }

    /**
     * Returns the vocabulary term name for the given
     * term ID.
     * @param termID the ID of a term in this vocabulary.
     * @return the name of the term or null if
     * there is no term with that ID.
     */
    public String getTermName(short termID) {
        return (String) id2name.get(new Short(termID));
    }

    /**
     * Returns the type of the term.
     * @param termID the ID of a term in this vocabulary.
     * @return the type of the term or null if
     * there is no term with that ID.
     */
    public String getTermType(short termID) {
        return (String) id2type.get(new Short(termID));
    }

    /**
     * Returns the type of the term.
     * @param termName the name of the term in this vocabulary.
     * @return the type of the term or null if
     * there is no term with that name.
     */
    public String getTermType(String termName) {
        short termID = getTermID(termName);
	// Negative IDs, including the -1 for an unknown name, give null here even if a type was stored
	// under them.
	if (termID >= 0)
            return (String) id2type.get(new Short(termID));
	return null;
    }
}
