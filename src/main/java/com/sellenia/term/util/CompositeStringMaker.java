/*
 * Builds one string by concatenating the outputs of child StringMakers in the order they were
 * added, each given the same TermMap.
 */
package com.sellenia.term.util;

import com.sellenia.term.TermMap;

import java.util.ArrayList;

public class CompositeStringMaker implements StringMaker {

    private ArrayList children = new ArrayList();

    public void addChild(StringMaker strMaker) {
        children.add(strMaker);
    }
    
    public int getChildCount() {
        return children.size();
    }

    public String getString(TermMap index) {
        StringBuffer buf = new StringBuffer(17);
        for (int i = 0; i < children.size(); i++) {
            String str = ((StringMaker) children.get(i)).getString(index);
            // Any child returning null makes the whole result null rather than a partial string;
            // for example, a term missing from the map cancels all the text.
            if (str == null) {
                return null;
            }
            buf.append(str);
        }
        return buf.toString();
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                buf.append('+');
            }
            buf.append(children.get(i));
        }
        return buf.toString();
    }
}
