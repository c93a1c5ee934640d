/*
 * FactCollection of exactly two slots, left and right, which can be read, replaced or swapped. add
 * leaves the pair unchanged and returns a new three-element FactList of left, right and the new
 * fact, so a composite holding a pair switches to a list.
 */
package com.sellenia.knowledgebase.composite;

import com.sellenia.knowledgebase.Fact;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FactPair implements FactCollection {
    private Fact left;
    private Fact right;

    public FactPair() {
    }

    public FactPair(Fact left, Fact right) {
        this.left = left;
        this.right = right;
    }

    public Fact getLeft() {
        return left;
    }

    public Fact getRight() {
        return right;
    }

    public void setLeft(Fact fact) {
        left = fact;
    }

    public void setRight(Fact fact) {
        right = fact;
    }

    /**
     * Always 2, even when a slot holds null.
     */
    public int size() {
        return 2;
    }

    public FactCollection add(Fact fact) {
        FactList list = new FactList();
        list.add(left);
        list.add(right);
        list.add(fact);
        return list;
    }

    public Iterator iterator() {
        return new FactPairIterator();
    }

    public void swap() {
        Fact tmp = left;
        left = right;
        right = tmp;
    }

    public Fact[] asArray() {
        return new Fact[] {left, right};
    }

    /**
     * Reads the live left and right fields, so a swap during iteration affects later next calls;
     * state 0 yields left, 1 yields right, and anything else throws NoSuchElementException.
     */
    class FactPairIterator implements Iterator {
        private byte state;

        public FactPairIterator() {
            state = 0;
        }

        public boolean hasNext() {
            return state < 2;
        }

        public Object next() {
            Object obj = null;
            switch ( state ) {
            case 0: {
                obj = left;
                break;
            }
            case 1: {
                obj = right;
                break;
            }
            default: {
                throw new NoSuchElementException();
            }
            }
            ++state;
            return obj;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
