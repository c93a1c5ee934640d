package com.sellenia.util.collections;

import java.util.Iterator;

import org.apache.commons.collections.IteratorUtils;

/**
 * Collection helpers.
 */
public final class SelleniaCollectionUtils {

    /**
     * Iterator over no elements.
     */
    public static final Iterator EMPTY_ITERATOR = IteratorUtils.EMPTY_ITERATOR;
}
