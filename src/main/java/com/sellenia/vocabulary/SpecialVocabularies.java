package com.sellenia.vocabulary;

/**
 * Utility interface defining the special vocabulary definitions.
 */
public interface SpecialVocabularies {
    /**
     * Vocabulary containing definitions of predefined types.
     */
    public static final short PREDEFINED_TYPES = 1;

    /**
     * Vocabulary for referencing other objects.
     */
    public static final short REFERENCES = 2;

    /**
     * Vocabulary for defining arbitrary types.
     */
    public static final short DYNAMIC_TYPES = 3;
}
