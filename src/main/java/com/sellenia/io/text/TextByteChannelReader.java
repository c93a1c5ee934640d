/*
 * Parses an angle-bracket text format from a byte channel. fillCharBuffer decodes UTF-8 chunks
 * from read() into charBuffer, nextChar hands out one character at a time, and putBack steps back
 * one so a token method can leave '<' or '>' for the next call. Each typed read method takes one
 * token from nextValue and parses it. nextType consumes '<' plus a type name and maps the name to
 * a NodeType through the TextContext, leaving readEnd to expect the closing '>'.
 */
package com.sellenia.io.text;

import com.sellenia.io.Attribute;
import com.sellenia.io.NodeParseError;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeType;
import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.util.text.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import java.util.Base64;

public class TextByteChannelReader extends AbstractByteChannelReader {
    final Charset utf8 = Charset.forName("UTF-8");

    /**
     * After fillCharBuffer flips it, position marks the next character nextChar returns.
     */
    CharBuffer charBuffer = CharBuffer.allocate(BUFFER_SIZE * 2);

    /**
     * Malformed or unmappable bytes become a replacement character instead of an error.
     */
    final CharsetDecoder decoder = utf8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

    /**
     * Bytes left undecoded at the end of the previous chunk, or null when there are none.
     */
    ByteBuffer pending = null;

    /**
     * A fresh charBuffer is in write mode with remaining() equal to its capacity, so nextChar
     * fills it once before trusting remaining().
     */
    boolean firstTime = true;

    /**
     * Once set, nextChar returns -1 without reading again.
     */
    boolean noMore = false;

    public TextByteChannelReader(TextContext context,
            ReadableByteChannel channel) {
        super(context, channel);
    }

    @Override
    protected void beginAttribute(Attribute attr) throws NodeReaderException {
    }

    @Override
    protected void endAttribute(Attribute attr) throws NodeReaderException {
    }

    @Override
    public boolean hasBufferedData() {
        return (charBuffer.remaining() > 0);
    }

    /**
     * Returns how many characters are ready, or -1 at end of input or after any exception, which
     * is only logged. It loops until something decodes, because a 3-byte character split 1+2 over
     * two chunks decodes nothing from the first chunk; that byte waits in pending for the second.
     */
    private int fillCharBuffer() {
        try {
            this.charBuffer.clear();
            // a character split between reads waits in pending for its last bytes
            do {
                ByteBuffer bytes = read();

                // endOfInput true turns an incomplete trailing sequence into a replacement
                // character instead of dropping it.
                if (bytes == null) {
                    if (pending == null)
                        return -1;
                    decoder.decode(pending, this.charBuffer, true);
                    decoder.flush(this.charBuffer);
                    pending = null;
                    break;
                }
                logger.debug("Filling charBuffer with "+bytes.remaining()+" bytes");
                ByteBuffer input = bytes;
                if (pending != null) {
                    input = ByteBuffer.allocate(pending.remaining() + bytes.remaining());
                    input.put(pending).put(bytes).flip();
                    pending = null;
                }
                // Decoding stops at an incomplete trailing sequence or when charBuffer is full,
                // and either way the rest is kept in pending.
                decoder.decode(input, this.charBuffer, false);
                if (input.hasRemaining()) {
                    pending = ByteBuffer.allocate(input.remaining());
                    pending.put(input).flip();
                }
            } while (this.charBuffer.position() == 0);
            this.charBuffer.flip();

            return this.charBuffer.remaining();
        } catch (Exception e) {
            logger.debug("fillCharBuffer exception: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns a character as 0 to 65535, or -1 once input is exhausted.
     */
    private int nextChar() {
        if (noMore)
            return -1;

        if (firstTime) {
            if (fillCharBuffer() <= 0) {
                noMore = true;
                return -1;
            }
            firstTime = false;
        }

        if (charBuffer.remaining() == 0) {
            if (this.fillCharBuffer() <= 0) {
                noMore = true;
                return -1;
            }
        }

        int ch = charBuffer.get();
        return ch;
    }

    /**
     * Every call in this class follows a nextChar that returned a character, so the position is at
     * least 1 and that character is still in the current fill.
     */
    protected void putBack() {
        this.charBuffer.position(this.charBuffer.position() - 1);
    }

    /**
     * Skips to the next '<' and leaves it unread; for "ab <x" it returns 3 skipped characters.
     */
    @Override
    public int findObjectBegin() throws Exception {
        int skipped = 0;
        int ch = nextChar();

        while (ch >= 0 && !isBegin(ch)) {
            skipped++;
            ch = nextChar();
        }

        if (isBegin(ch)) {
            putBack();
        }

        return skipped;
    }

    /**
     * Null comes back only when input ends before a '<'. '<>' gives NodeType(0), and an unknown
     * name or any other character throws.
     */
    @Override
    public NodeType nextType() throws NodeReaderException {
        try {
            int ch = skipWhite();

            if (isBegin(ch)) {
                String name = nextValue();

                // nextValue gives null both when '>' follows and at end of input; the next
                // nextChar tells the two apart.
                if (name == null) {
                    ch = nextChar();
                    if (!isEnd(ch)) {
                        throw new NodeParseError("'>' expected, got '"
                                + (char) ch + " (" + ch + ")");
                    } else {
                        return new NodeType(0);
                    }
                }
                NodeType nodeType = ((TextContext) context).getType(name);
                if (nodeType == null)
                    throw new NodeParseError("Unknown type '" + name + "'");
                return nodeType;
            } else {
                if (ch >= 0)
                    throw new NodeParseError("'<' expected, got '" + (char) ch
                            + "' (" + ch + ")");
            }
            return null;
        } catch (IOException e) {
            throw new NodeReaderException("IOException: " + e.getMessage());
        }
    }

    public boolean isWhite(int ch) {
        return Character.isWhitespace((char) ch);
    }

    public boolean isQuote(int ch) {
        return ch == '"';
    }

    public boolean isBegin(int ch) {
        return (ch == '<');
    }

    public boolean isEnd(int ch) {
        return ch == '>';
    }

    public int skipWhite() throws IOException {
        int ch;

        do {
            ch = nextChar();
        } while (ch >= 0 && isWhite(ch));

        return ch;
    }

    /**
     * Any character other than '<' is put back so the caller can read it as a value.
     */
    @Override
    public boolean readBegin() throws NodeReaderException {
        try {
            int ch = skipWhite();

            if (isBegin(ch))
                return true;

            if (ch >= 0)
                putBack();
            return false;
        } catch (IOException e) {
            throw new NodeReaderException("IOException: " + e.getMessage());
        }
    }

    /**
     * Any other character is put back before the error is thrown.
     */
    @Override
    public void readEnd() throws NodeReaderException {
        try {
            int ch = skipWhite();

            if (!isEnd(ch)) {
                if (ch >= 0)
                    putBack();
                throw new NodeParseError("'>' expected, got " + (char) ch);
            }
        } catch (IOException e) {
            throw new NodeReaderException("IOException: " + e.getMessage());
        }
    }

    @Override
    public String readAttributeName() throws NodeReaderException {
        return nextValue();
    }

    /**
     * Returns null at '>', which is left unread, or at end of input. Quoted input "a\"b" gives a"b
     * with escapes removed. A bare token stops at whitespace, '<' or '>', so 12> gives "12" and
     * leaves '>' for readEnd.
     */
    public String nextValue() throws NodeReaderException {
        try {
            StringBuffer buffer = new StringBuffer(256);
            int ch = skipWhite();

            if (isEnd(ch)) {
                putBack();
                return null;
            } else if (ch < 0)
                return null;

            if (isQuote(ch)) {
                // a backslash takes the next character as it is
                while ((ch = nextChar()) >= 0 && !isQuote(ch)) {
                    // A backslash at end of input leaves ch at -1, so the missing closing quote is
                    // reported.
                    if (ch == '\\')
                        ch = nextChar();
                    if (ch >= 0)
                        buffer.append(((char) ch));
                }

                if (ch < 0)
                    throw new NodeParseError(
                            "EOF reached before ending quote");
            } else if (isBegin(ch))
                throw new NodeParseError("Unexpected begin instead of value");
            else {
                do {
                    buffer.append((char) ch);

                    ch = nextChar();

                    if (isBegin(ch) || isEnd(ch))
                        putBack();

                } while (ch >= 0 && !isBegin(ch) && !isEnd(ch)
                        && !isWhite(ch));
            }

            return new String(buffer);
        } catch (IOException e) {
            throw new NodeReaderException("IOException: " + e.getMessage());
        }
    }

    @Override
    public double readDouble() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("double expected");

        try {
            return Double.parseDouble(val);
        } catch (Exception e) {
            throw new NodeParseError("Not double: " + val);
        }
    }

    @Override
    public float readFloat() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("float expected");

        try {
            return Float.parseFloat(val);
        } catch (Exception e) {
            throw new NodeParseError("Not float: " + val);
        }
    }

    /**
     * Integer.decode also takes hexadecimal and octal: "0x1F" and "#1F" give 31, and "010" gives
     * 8.
     */
    @Override
    public int readInt() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("int expected");
        try {
            Integer i = Integer.decode(val);
            if (i == null)
                throw new NodeParseError("Not an int: " + val);
            return i.intValue();
        } catch (Exception e) {
            throw new NodeParseError("Not int: " + val);
        }
    }

    /**
     * Takes the same forms as readInt, but values outside -32768 to 32767, such as "40000", throw.
     */
    @Override
    public short readShort() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("int expected");
        try {
            Short s = Short.decode(val);
            if (s == null)
                throw new NodeParseError("Not a short: " + val);
            return s.shortValue();
        } catch (Exception e) {
            throw new NodeParseError("Not a short: " + val);
        }
    }

    /**
     * Decimal only, from -128 to 127; "200" throws.
     */
    @Override
    public byte readByte() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("int expected");
        try {
            return Byte.parseByte(val);
        } catch (Exception e) {
            throw new NodeParseError("Not int: " + val);
        }
    }

    @Override
    public long readLong() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("long expected");
        try {
            return Long.parseLong(val);
        } catch (Exception e) {
            throw new NodeParseError("Not long: " + val);
        }
    }

    /**
     * Only the bare token backslash-zero reads as null; quoted, the escape drops the backslash and
     * it reads as "0".
     */
    @Override
    public String readString(boolean encapsulated) throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("String expected");
        else if (val.equals("\\0"))
            return null;
        return val;
    }

    /**
     * Extra characters are ignored: "abc" reads as 'a'.
     */
    @Override
    public char readChar() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("char expected");

        return val.charAt(0);
    }

    /**
     * After the size from readSize, where -1 means null, two characters per byte come straight
     * from nextChar with no whitespace skipped between them. Capacity starts capped at
     * BUFFER_SIZE, so a large declared size is not allocated up front.
     */
    @Override
    public byte[] readByteArray() throws NodeReaderException {
        int size = readSize();

        if (size == -1)
            return null;
        if (size < 0)
            throw new NodeParseError("Invalid byte array size: " + size);

        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size,
                BUFFER_SIZE));
        for (int i = 0; i < size; i++) {
            int highCh = nextChar();
            int lowCh = nextChar();
            if (highCh < 0 || lowCh < 0)
                throw new NodeParseError("EOF too early");
            // Digit values 10 and 3 give 10*16+3 = 163, stored as the byte -93.
            data.write((byte) ((TextUtil.hexDigitValue(highCh) << 4) + TextUtil
                    .hexDigitValue(lowCh)));
        }

        return data.toByteArray();
    }

    static Base64.Decoder base64 = null;

    /**
     * The MIME decoder skips the line separators its encoder inserts; a null string gives null.
     */
    @Override
    public byte[] readData() throws NodeReaderException {
        String encoded = readString(true);
        if (encoded == null)
            return null;
        Base64.Decoder decoder = getDataDecoder();

        try {
            return decoder.decode(encoded);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new NodeReaderException("Data Decoding failed: "
                    + e.getMessage());
        }
    }

    /**
     * Creates the shared decoder on first call; later calls reuse it.
     */
    static Base64.Decoder getDataDecoder() {
        if (base64 == null) {
            base64 = Base64.getMimeDecoder();
        }

        return base64;
    }
}
