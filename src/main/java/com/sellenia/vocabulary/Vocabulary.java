package com.sellenia.vocabulary;

/**
 * Provides access to the names defining the terms in the
 * enclosing context.
 */
public interface Vocabulary {
    /**
     * Returns the ID of the vocabulary.
     * @return the ID of the context.
     */
    short getID();

    /**
     * Returns the name of the context.
     * @return the name of the context.
     */
    String getName();

    /**
     * Returns the vocabulary term value for the given
     * vocabulary term name.
     * @param termName the name of a term in this vocabulary.
     * @return the ID of the term or -1 if there
     * is no term with that name.
     */
    short getTermID(String termName);

    /**
     * Returns the vocabulary term name for the given
     * term ID.
     * @param termID the ID of a term in this vocabulary.
     * @return the name of the term or null if
     * there is no term with that ID.
     */
    String getTermName(short termID);

    /**
     * Returns the type of the term referred to by a name.
     * The type values are implementation dependent.
     *
     * @param termName the term in the vocabulary to return the
     *   type for.
     * @return the type requested or null if it is not defined.
     */
    String getTermType(String termName);

    /**
     * Returns the type of the term referred to by a term id.
     * The type values are implementation dependent.
     *
     * @param termID the term in the vocabulary to return the
     *   type for.
     * @return the type requested or null if it is not defined.
     */
    String getTermType(short termID);
}
