/*
 * Contract for a document holding named properties through bind and lookup, plus byte data blocks
 * addressed by the DataID that addData returns.
 */
package com.sellenia.document;

// vim:sw=4:sts=4

public interface Document {
    // document properties
    public void bind(String name, Object value);
    public Object lookup(String name);

    public DataID addData(byte[] data);
    public byte[] getData(DataID dataID);
    public boolean removeData(DataID dataID);
}
