package com.sellenia.factory;

import com.sellenia.memory.Index;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Replaces objects by Integer reference numbers and back. The numbers are
 * kept per session, in the session's {@link Index}.
 */
public class ObjectToReferenceNumberEncoder implements ObjectEncoder {

    private boolean useEquals;

    /**
     * @param useEquals true if equal objects share a reference number, false
     *        if only the same object does
     */
    public ObjectToReferenceNumberEncoder(boolean useEquals) {
        this.useEquals = useEquals;
    }

    /**
     * Returns the reference number of the object, creating a new one if the
     * object has none in this session yet.
     */
    public synchronized Object encode(Object object, Index index) {
        Numbers numbers = getNumbers(index);
        Integer refNum = (Integer) numbers.numbers.get(object);
        if (refNum == null) {
            refNum = new Integer(numbers.objects.size());
            numbers.numbers.put(object, refNum);
            numbers.objects.put(refNum, object);
            referenceNumberCreated(object, refNum);
        }
        return refNum;
    }

    /**
     * Returns the object of the reference number, or null if the number is
     * unknown in this session.
     */
    public synchronized Object decode(Object object, Index index) {
        return getNumbers(index).objects.get(object);
    }

    /**
     * Called when a new reference number has been given to an object.
     */
    protected void referenceNumberCreated(Object object, Integer refNum) {
    }

    private Numbers getNumbers(Index index) {
        Numbers numbers = (Numbers) index.lookup(this);
        if (numbers == null) {
            numbers = new Numbers();
            numbers.numbers = useEquals ? (Map) new HashMap() : (Map) new IdentityHashMap();
            numbers.objects = new HashMap();
            index.bind(this, numbers);
        }
        return numbers;
    }

    /** Reference numbers of one session. */
    private static class Numbers {
        Map numbers;
        HashMap objects;
    }
}
