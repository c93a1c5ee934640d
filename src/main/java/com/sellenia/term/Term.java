package com.sellenia.term;

import com.sellenia.util.NumberUtil;

/**
 * Class to represent an individual term for term sets/maps/etc.
 *
 * Each term has a constant size: a 16-bit ID made of two parts:
 * <ol>
 * <li> A vocabulary ID (high 8 bits) that identifies a terminology.
 * <li> A term ID (low 8 bits) within that vocabulary.
 * </ol>
 */
public class Term implements Comparable
{
    private short id;

    public Term()
    {
			id = 0;
    }

    /**
     * Constructs a term from its packed 16-bit ID.
     */
    public Term(short id)
    {
			this.id = id;
    }

    /**
     * Convenience constructor for building the Term ID from vocabulary ID
     * and term ID (within vocabulary).
     */
    public Term(short vocabularyID, short termID)
    {
        // Example: vocabulary 0x12 and term 0x34 give id 0x1234.
        id = (short) ((vocabularyID << 8) | termID);
    }

    public Term(int vocabularyID, int termID)
    {
        this((short) vocabularyID, (short) termID);
    }

    /**
     * Accessor for the packed ID.
     */
    public short getID() {
        return id;
    }

    /**
     * Accessor for getting ID of vocabulary being used (top 8 bits)
     */
    public short getVocabularyID() {
        // The mask keeps the result in 0..255 even though the high byte of a short is signed.
        int tmp = NumberUtil.toUnsignedInt((byte) (id >> 8));
        return (short) (tmp & 0xFF);
    }

    /**
     * Accessor for getting ID of individual term within vocabulary (last
     * 8 bits)
     */
    public short getTermID() {
        // Taken from the low byte of id only.
        int tmp = NumberUtil.toUnsignedInt((byte) id);
        return (short) (tmp);
    }

    /*
     ********************************************************
     * Object overrides
     ********************************************************
     */

    public int hashCode()
    {
        // Equal ids give equal hashes, matching equals.
        return id;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Term)) {
            return false;
        }
        Term f = (Term) o;
        return f.id == id;
    }

    public int compareTo(Object o)
    {
        Term f = (Term) o;
        // Compares the signed 16-bit ids, so vocabularies 0x80..0xFF sort before vocabulary 0x00.
        // The int subtraction cannot overflow.
        return id - f.id;
    }

    public String toStringOld()
    {
        return Integer.toHexString(getVocabularyID()) + ":" + Integer.toHexString(
            getTermID());
    }

    /**
     * Formats as "vocabulary:term" in hex, built by hand for speed.
     */
    public String toString()
    {
        // Each byte prints as one or two hex digits. Example: vocabulary 0x0a and term 0x05 give
        // "a:5"; id 255 gives "0:ff".
        StringBuffer buf = new StringBuffer(8);
        short vID = getVocabularyID();
        short tID = getTermID();
        int c1 = vID / 16;
        int c2 = vID % 16;

        if (c1 < 10) { // 0-9
            // With a zero high digit only the low digit is written, so a zero byte still prints as
            // "0".
            if (c1 != 0) { // never need to append leading 0
                buf.append((char) ('0' + c1));
            }
        } else { // a-f (10 == 'a')
            buf.append((char) ((int) 'a' + c1 - 10));
        }
        if (c2 < 10) { // 0-9
            buf.append((char) ('0' + c2));
        } else { // a-f (15 == 'f')
            buf.append((char) ((int) 'a' + c2 - 10));
        }
        buf.append(":");
        c1 = tID / 16;
        c2 = tID % 16;
        if (c1 < 10) { // 0-9
            if (c1 != 0) { // never need to append leading 0
                buf.append((char) ('0' + c1));
            }
        } else { // a-f (10 == 'a')
            buf.append((char) ((int) 'a' + c1 - 10));
        }
        if (c2 < 10) { // 0-9
            buf.append((char) ('0' + c2));
        } else { // a-f (15 == 'f')
            buf.append((char) ((int) 'a' + c2 - 10));
        }
        return buf.toString();
    }

    public static void main(String[] args)
    {
        // Both formats print "0:ff" for this id.
        Term t = new Term((short)255);

        System.out.println (t.toString());
        System.out.println (t.toStringOld());
    }

}
