/*
 * Pairs a source object with the Linker that wires it, so the link can be completed later through
 * createLink once the target is known, or reported through handleLinkTargetMissing.
 */
package com.sellenia.io;

public class Link {

    private Object from;
    private Linker linker;

    public Link(Object from, Linker linker) {
        this.from = from;
        this.linker = linker;
    }

    public Object getFrom() {
        return from;
    }

    public Linker getLinker() {
        return linker;
    }

    public void createLink(Object to) {
        linker.createLink(from, to);
    }

    public void handleLinkTargetMissing() {
        linker.handleLinkTargetMissing(from);
    }

}
