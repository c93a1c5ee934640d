package com.sellenia.vocabulary;

import com.sellenia.term.Term;

import java.util.Map;

/**
 * Provides access to vocabulary information.
 */
public interface VocabularyService {
    /** The role name used by the Avalon framework to
     * store and to retrieve instances for this service.
     */
    String ROLE = VocabularyService.class.getName();

    /**
     * Registers the given vocabulary.
     * @param vocabulary the vocabulary to register.
     */
    void register(Vocabulary vocabulary);

    /**
     * Adds the given term to the given term map.
     * @param deprecatedTerm the deprecated (non-recommended)
     * term.
     * @param recommendedTerm the term to use instead.
     */
    void addLegacyTerm(Term deprecatedTerm,
                       Term recommendedTerm);

    /**
     * Returns the vocabulary having the given ID.
     * @param vocabularyID a vocabulary ID.
     * @return the corresponding Vocabulary object,
     * or null if none.
     */
    Vocabulary getVocabulary(short vocabularyID);

    /**
     * Returns the vocabulary having the given name.
     * @param vocabularyName a vocabulary name.
     * @return the corresponding Vocabulary object,
     * or null if none.
     */
    Vocabulary getVocabulary(String vocabularyName);

    /**
     * Finds the term with the given '<voc>.<name>' or
     * '<name>' names (<name> without '.'-characters is
     * searched in all vocabularies).
     * @param completeName the name of the
     * term.
     * @return the term, or null if none.
     */
    Term getTerm(String completeName);

    /**
     * Finds the term with the given '<voc>' and <name>
     * @param vocName the name of the vocabulary.
     * @param termName the name of the term.
     * @return the term, or null if none.
     */
    Term getTerm(String vocName, String termName);

    /**
     * Returns the name of the given term without the vocabulary prefix.
     * @return the name, or null if the name is
     * not known.
     * @param term the term to query.
     */
    String getTermName(Term term);

    /**
     * Returns the type of the given term. The type is represented as
     * a string, normally the name of the corresponding java.lang.Class
     * for this particular service.
     * <p>
     * This method can return null if the type is not known.
     * @param term the term to query.
     */
    String getTermType(Term term);

    /**
     * Returns the name of the given term WITH the vocabulary prefix.
     * This function will always return something and in case the
     * term is unknown, the numeric term as a string.
     * @return a non-null name or numeric term, possibly
     * valid.
     * @param term the term to query.
     */
    String getUniqueTermName(Term term);

    /**
     * Returns the preferred term for the given term value,
     * if available.
     * @return the preferred name of the same value.
     * @param value a value of a term.
     */
    Term updateTerm(Term value);

   /**
    * Returns the predefined types, the keys are the ids (Integer objects)
    * and valies are the corresponding arrays of terms.
    */
    Map getPredefinedTypes();

   /**
    * Adds a predefined type to be returned by getPredefinedTypes()
    */
    void addPredefinedType(int id, Term[] terms);
}
