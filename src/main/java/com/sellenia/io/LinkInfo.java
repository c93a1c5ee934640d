/*
 * Gathers the pending links for one id in insertion order and stores the resolved node once it is
 * known; the list is created with the object, so linkIterator returns an iterator even when there
 * are no links.
 */
package com.sellenia.io;

import java.util.Iterator;
import java.util.LinkedList;

public class LinkInfo {

    private Object id;
    private LinkedList links = new LinkedList();
    private Object node = null;

    public LinkInfo(Object id) {
        this.id = id;
    }

    public void setNode(Object node) {
        this.node = node;
    }

    public void addLink(Link link) {
        links.addLast(link);
    }

    public Iterator linkIterator() {
        if (links == null) return null;
        else return links.iterator();
    }

    public Object getNode() {
        return node;
    }

    public Object getID() {
        return id;
    }

    public boolean hasLinks() {
        return links != null && !links.isEmpty();
    }

}
