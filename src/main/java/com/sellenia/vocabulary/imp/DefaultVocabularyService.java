package com.sellenia.vocabulary.imp;

import com.sellenia.term.Term;
import com.sellenia.vocabulary.Vocabulary;
import com.sellenia.vocabulary.VocabularyService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides access to vocabulary information.
 */
public class DefaultVocabularyService implements VocabularyService {
    /**
     * Every vocabulary is held under both its Short ID and its name. register writes both maps.
     */
    private HashMap id2vocabulary;
    private HashMap name2vocabulary;
    private HashMap legacyTerms;
    private HashMap predefinedTypes;

    public DefaultVocabularyService() {
        id2vocabulary = new HashMap();
        name2vocabulary = new HashMap();
        legacyTerms = new HashMap();
	predefinedTypes = new HashMap();
    }

    /**
     * Registers the given vocabulary.
     * @param vocabulary the vocabulary to register.
     */
    public void register(Vocabulary vocabulary) {
        Short id = new Short(vocabulary.getID());
        String name = vocabulary.getName();

        // A second vocabulary with the same ID or name replaces the earlier one only in the map
        // where they clash. The other map can keep the old vocabulary.
        id2vocabulary.put(id, vocabulary);
        name2vocabulary.put(name, vocabulary);
    }

    /**
     * Returns the vocabulary having the given ID.
     * @param vocabularyID a vocabulary ID.
     * @return the corresponding Vocabulary object,
     * or null if none.
     */
    public Vocabulary getVocabulary(short vocabularyID) {
        return (Vocabulary) id2vocabulary.get(new Short(vocabularyID));
    }

    /**
     * Returns the vocabulary having the given name.
     * @param contextName a vocabulary name.
     * @return the corresponding Vocabulary object,
     * or null if none.
     */
    public Vocabulary getVocabulary(String contextName) {
        return (Vocabulary) name2vocabulary.get(contextName);
    }

    /**
     * Returns the name of the vocabulary having the given ID.
     * @param vocabularyID a vocabulary ID.
     * @return the name of the vocabulary, or null if none.
     */
    public String getVocabularyName(short vocabularyID) {
        Vocabulary voc = getVocabulary(vocabularyID);

        return (voc != null ? voc.getName() : null);
    }

    /**
     * Returns the ID of the vocabulary having the given name.
     * @param vocabularyName a vocabulary name.
     * @return the ID of the vocabulary, or -1 if none.
     */
    public short getVocabularyID(String vocabularyName) {
        Vocabulary voc = getVocabulary(vocabularyName);

        return (voc != null ? voc.getID() : (short) -1);
    }

    /**
     * Finds the term with the given vocabulary and name.
     * @param vocabularyName the name of the vocabulary.
     * @param name the name of the term.
     * @return the term, or null if none.
     */
    public Term getTerm(String vocabularyName, String name) {
        Vocabulary voc = getVocabulary(vocabularyName);

        if (voc == null)
            return null;

        short termID = voc.getTermID(name);

        // Vocabulary.getTermID reports a missing name with a negative value.
        if (termID < 0)
            return null;

        return new Term(voc.getID(), termID);
    }

    /**
     * Finds the term with the given '<voc>.<name>' name, or
     * searches all vocabularies for a name without a '.'.
     * @param completeName the name of the
     * term.
     * @return the term, or null if none.
     */
    public Term getTerm(String completeName) {
        // A null completeName throws NullPointerException here.
        int dot = completeName.indexOf('.');

        // With no dot, every vocabulary is searched and the first hit is returned. HashMap order
        // is unspecified, so when several vocabularies share the name, which one wins is not
        // fixed.
        if (dot < 0) {
            for (Iterator iter = id2vocabulary.entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry e = (Map.Entry) iter.next();
                Short vocID = (Short) e.getKey();
                Vocabulary voc = (Vocabulary) e.getValue();
                short termID = voc.getTermID(completeName);

                if (termID >= 0)
                    return new Term(vocID.shortValue(), termID);
            }

            return null;
        }

        // The split is at the first dot: "a.b.c" gives vocabulary "a" and term "b.c".
        String vocName = completeName.substring(0, dot);
        String name = completeName.substring(dot + 1);

        return getTerm(vocName, name);
    }

    /**
     * Returns the name of the given term without the vocabulary prefix.
     * @return the name, or null if the name is
     * not known.
     * @param term the term to query.
     */
    public String getTermName(Term term) {
        Vocabulary voc = getVocabulary(term.getVocabularyID());

        return (voc != null ? voc.getTermName(term.getTermID()) : null);
    }


    /**
     * Returns null when either the vocabulary or the term ID is unknown.
     */
    public String getTermType(Term term) {
        Vocabulary voc = getVocabulary(term.getVocabularyID());

        return (voc != null ? voc.getTermType(term.getTermID()) : null);
    }


    /**
     * Adds the given term to the given term map.
     * @param deprecatedTerm the deprecated (non-recommended)
     * term.
     * @param recommendedTerm the term to use instead.
     */
    public void addLegacyTerm(Term deprecatedTerm,
                              Term recommendedTerm) {
        // HashMap keys use Term equality, so updateTerm matches by that. A later mapping for the
        // same deprecated term replaces the earlier one.
        legacyTerms.put(deprecatedTerm, recommendedTerm);
    }

    /**
     * Returns the name of the term <voc>.<name>.
     * @param term the term.
     * @return the name of the term in <voc>.<name> syntax, or the
     * term as string if not defined.
     */
    public String getUniqueTermName(Term term) {
        Vocabulary voc = getVocabulary(term.getVocabularyID());

        if (voc != null) {
            String name = voc.getTermName(term.getTermID());

            if (name != null)
                return (voc.getName() + "." + name);
        }

        // This is the fallback when the vocabulary or the term name is unknown, so the result is
        // never null.
        return term.toString();
    }

    /**
     * Returns the preferred term for the given term value,
     * if available.
     * @return the preferred name of the same value.
     * @param term a value of a term.
     */
    public Term updateTerm(Term term) {
        // Only one replacement step is taken. A recommended term that itself has a replacement is
        // not followed further.
        Term recommended = (Term) legacyTerms.get(term);

        return (recommended != null ? recommended : term);
    }

   /**
    * Adds a predefined type to be returned by getPredefinedTypes()
    */
    public void addPredefinedType(int typeID, Term[] terms) {
	predefinedTypes.put(new Integer(typeID), terms);
    }
    
   /**
    * Returns the predefined types, keyed by their ids.
    */
    public Map getPredefinedTypes() {
	// This is the live map, not a copy, so changes made by callers show up here.
	return predefinedTypes;
    }
}
