package com.sellenia.knowledgebase;

/**
 * ID object of unspecified type.
 */
public interface FactID {
}
