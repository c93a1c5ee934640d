/*
 * Parses a parenthesised text format from an InputStream, read through a BufferedReader with the
 * platform's default charset. There is no pushback buffer: skipWhite and nextValue call mark(1)
 * before each read, so an immediate reset() unreads one ')'. nextType consumes '(' plus a type
 * name and resolves it through the TextContext, and beginAttribute expects a ':name' token. Each
 * typed read method parses one token from nextValue, and readNodeEnd expects ')'.
 */
package com.sellenia.io.text;

import com.sellenia.io.Attribute;
import com.sellenia.io.NodeParseError;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextNodeReader extends NodeReader {
    /**
     * Set by setInput; stays null when the constructor gets a null stream.
     */
    private BufferedReader in;

    public TextNodeReader(TextContext context, InputStream input) {
        super(context);

        if (input != null)
            setInput(input);
    }

    /**
     * Replaces any earlier reader, dropping characters it had buffered but not yet returned.
     */
    public void setInput(InputStream input) {
        try {
            in = new BufferedReader(new InputStreamReader(input));
        } catch (Exception e) {
        }
    }

    /**
     * The token must match ':' plus the attribute name ignoring case, so attribute width accepts
     * :Width.
     */
    @Override
    protected void beginAttribute(Attribute attr) throws NodeReaderException {

        String attrname;

        try {
            attrname = readString(true);
        } catch (NodeReaderException e) {
            logger.error("NODE READER EXCEPTION WHEN READING ATTRIBUTE: "
                    + attr.getName(), e);
            throw e;
        }
        if (!attrname.equalsIgnoreCase(":" + attr.getName())) {
            throw new NodeParseError("Attribute " + attr.getName()
                    + " expected, got: " + attrname);
        }

    }

    @Override
    protected void endAttribute(Attribute attr) throws NodeReaderException {
    }

    /**
     * Returns null at end of input, after consuming a ')' where a type was expected, or for '()',
     * whose ')' is left unread; any other character throws.
     */
    @Override
    public NodeType nextType() throws NodeReaderException {
        try {
            int ch = skipWhite();

            if (isBegin(ch)) {
                String name = nextValue();

                if (name == null) {
                    return null;
                }

                return ((TextContext) context).getType(name);
            } else {
                if (!isEnd(ch) && ch >= 0)
                    throw new NodeParseError("'(' expected, got '" + (char) ch
                            + "'");
            }
            return null;
        } catch (IOException e) {
            throw new NodeReaderException("IOException: " + e.getMessage());
        }
    }

    /**
     * Character.isWhitespace counts tabs and line breaks, but not the no-break space.
     */
    public boolean isWhite(int ch) {
        return Character.isWhitespace((char) ch);
    }

    public boolean isQuote(int ch) {
        return ch == '"';
    }

    public boolean isBegin(int ch) {
        return ch == '(';
    }

    public boolean isEnd(int ch) {
        return ch == ')';
    }

    /**
     * mark(1) before every read means a reset() right after returns to just before the character
     * last returned.
     */
    public int skipWhite() throws IOException {
        int ch;

        do {
            in.mark(1);
            ch = in.read();

        } while (ch >= 0 && isWhite(ch));

        return ch;
    }

    /**
     * Unlike nextValue, a wrong character here stays consumed when the error is thrown.
     */
    @Override
    public void readNodeEnd(NodeType type) throws NodeReaderException {
        try {
            int ch = skipWhite();

            if (!isEnd(ch)) {
                throw new NodeParseError("')' expected, got " + (char) ch);
            }
        } catch (IOException e) {
            throw new NodeReaderException("IOException: " + e.getMessage());
        }
    }

    /**
     * Returns null at ')', which is left unread, or at end of input. Quoted tokens lose their
     * quotes and backslash escapes. A bare token stops at whitespace or ')', so 12) gives "12"
     * with ')' still unread, while a '(' inside a bare token is kept.
     */
    public String nextValue() throws NodeReaderException {
        try {
            StringBuffer buffer = new StringBuffer(256);
            int ch = skipWhite();

            if (isEnd(ch)) {
                // This reset works because skipWhite marked just before reading the ')'.
                in.reset();
                return null;
            } else if (ch < 0)
                return null;

            if (isQuote(ch)) {
                // a backslash takes the next character as it is
                while ((ch = in.read()) >= 0 && !isQuote(ch)) {
                    if (ch == '\\')
                        ch = in.read();
                    if (ch >= 0)
                        buffer.append(((char) ch));
                }

                // A backslash at end of input leaves ch at -1 and falls through to this error.
                if (ch < 0)
                    throw new NodeParseError(
                            "EOF reached before ending quote");
            } else if (isBegin(ch))
                throw new NodeParseError("Unexpected begin instead of value");
            else {
                do {
                    buffer.append((char) ch);
                    // Marked again before each character so a closing ')' can be reset.
                    in.mark(1);
                    ch = in.read();

                    if (isEnd(ch)) {
                        in.reset();
                    }
                } while (ch >= 0 && !isEnd(ch) && !isWhite(ch));
            }

            return new String(buffer);
        } catch (IOException e) {
            throw new NodeReaderException("IOException: " + e.getMessage());
        }
    }

    /**
     * Any text Double.parseDouble accepts, including "NaN" and ".5".
     */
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
     * Decimal only: "0x10" throws, and "010" gives 10.
     */
    @Override
    public int readInt() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("int expected");
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            throw new NodeParseError("Not int: " + val);
        }
    }

    /**
     * Values outside -32768 to 32767, such as "40000", throw, with the int wording in the message.
     */
    @Override
    public short readShort() throws NodeReaderException {
        String val = nextValue();

        if (val == null)
            throw new NodeParseError("int expected");
        try {
            return Short.parseShort(val);
        } catch (Exception e) {
            throw new NodeParseError("Not int: " + val);
        }
    }

    /**
     * Decimal from -128 to 127; "200" throws.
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
     * Only the bare token backslash-zero reads as null; quoted, it reads as "0".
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
}
