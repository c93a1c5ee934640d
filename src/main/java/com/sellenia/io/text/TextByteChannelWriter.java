/*
 * Writes nodes in the angle-bracket text format to a byte channel, UTF-8 encoding each piece for
 * doWrite. writeBegin/writeEnd and beginAttribute/endAttribute raise and lower margin in pairs, so
 * calls must stay balanced. Each value writer puts a space or an opening quote before its token so
 * tokens stay apart. With prettyPrint on, nested nodes and attributes start on a new line indented
 * two spaces per margin level.
 */
package com.sellenia.io.text;

import com.sellenia.io.Attribute;
import com.sellenia.io.NodeType;
import com.sellenia.io.NodeWriterException;
import com.sellenia.io.nio.AbstractByteChannelWriter;
import com.sellenia.util.text.TextUtil;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import java.util.Base64;

public class TextByteChannelWriter extends AbstractByteChannelWriter {
    final String LINEBREAK = "\r\n";

    final Charset utf8 = Charset.forName("UTF-8");

    /**
     * Indent depth: with prettyPrint, margin 2 writes a line break and four spaces.
     */
    protected int margin;

    protected boolean prettyPrint = false;

    private DecimalFormat format;

    private ByteBuffer marginBuffer = utf8.encode("  ");

    private ByteBuffer separator = utf8.encode(" ");

    protected ByteBuffer lineBreak = utf8.encode(LINEBREAK);

    protected ByteBuffer beginChar = utf8.encode("<");

    protected ByteBuffer endChar = utf8.encode(">");

    private ByteBuffer beginString = utf8.encode(" \"");

    private ByteBuffer endString = utf8.encode("\"");

    public TextByteChannelWriter(TextContext context,
            WritableByteChannel channel) {
        super(context, channel);

        this.margin = 0;

        // always use '.' as the decimal separator, regardless of locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // Keeps up to six fraction digits and no trailing zeros: 3.14159265 gives "3.141593", 2.0
        // gives "2", and 0.5 gives ".5" since no integer digit is required.
        this.format = new DecimalFormat("#.######");
        this.format.setDecimalFormatSymbols(symbols);
    }

    String getTypeName(NodeType type) {
        return ((TextContext) context).getTypeName(type);
    }

    protected void writeMargin(int count) throws NodeWriterException {
        for (int i = 0; i < count; i++)
            this.doWrite(marginBuffer);
    }

    /**
     * Writes nothing at margin 0 or without prettyPrint.
     */
    void writeMargin() throws NodeWriterException {
        if (this.margin > 0 && this.prettyPrint) {
            this.doWrite(this.lineBreak);

            writeMargin(this.margin);
        }
    }

    /**
     * A nested node gets a space or a new indented line before '<'; a top-level node gets nothing.
     */
    @Override
    public void writeBegin() throws NodeWriterException {
        if (this.level > 0) {
            margin++;

            if (this.prettyPrint)
                writeMargin();
            else
                this.doWrite(this.separator);
        }
        this.doWrite(this.beginChar);
    }

    protected void doWrite(String str) throws NodeWriterException {
        ByteBuffer b = utf8.encode(str);
        this.doWrite(b);
    }

    @Override
    public void writeType(NodeType type) throws NodeWriterException {
        String name = getTypeName(type);

        if (name != null)
            this.doWrite(name);
    }

    /**
     * Undoes the margin step writeBegin took for a nested node.
     */
    @Override
    public void writeEnd() throws NodeWriterException {
        this.doWrite(this.endChar);

        if (this.level > 0)
            margin--;
    }

    @Override
    protected void beginAttribute(Attribute attr) throws NodeWriterException {
        margin++;
        writeMargin();
    }

    @Override
    protected void endAttribute(Attribute attr) throws NodeWriterException {
        margin--;
    }

    @Override
    public void writeAttributeName(String attrName) throws NodeWriterException {
        this.doWrite(attrName);
    }

    /**
     * NaN and infinities use Double.toString, giving "NaN", "Infinity" or "-Infinity", which
     * Double.parseDouble reads back.
     */
    @Override
    public void writeDouble(double val) throws NodeWriterException {
        this.doWrite(this.separator);

        if (Double.isNaN(val) || Double.isInfinite(val)) {
            this.doWrite(Double.toString(val));
        } else {
            this.doWrite(format.format(val));
        }
    }

    /**
     * The float is widened to double, so 0.1f, stored as 0.100000001..., still prints "0.1" after
     * rounding to six digits.
     */
    @Override
    public void writeFloat(float val) throws NodeWriterException {
        this.doWrite(this.separator);

        if (Float.isNaN(val) || Float.isInfinite(val)) {
            this.doWrite(Float.toString(val));
        } else {
            this.doWrite(format.format(val));
        }
    }

    /**
     * Quoted, the value a"b\c is written "a\"b\\c"; null writes just the separator, or "" when
     * quoted.
     */
    @Override
    public void writeString(String val, boolean encapsulate)
            throws NodeWriterException {
        if (encapsulate)
            this.doWrite(beginString);
        else
            this.doWrite(this.separator);

        // a quote or backslash in a quoted string is written after a backslash
        if (val != null)
            this.doWrite(encapsulate ? val.replace("\\", "\\\\").replace("\"", "\\\"") : val);

        if (encapsulate)
            this.doWrite(this.endString);
    }

    @Override
    public void writeInt(int num) throws NodeWriterException {
        this.doWrite(this.separator);
        this.doWrite(Integer.toString(num));
    }

    @Override
    public void writeShort(short num) throws NodeWriterException {
        this.doWrite(this.separator);
        this.doWrite(Short.toString(num));
    }

    /**
     * Written as a signed decimal, so the byte 0xFF comes out as "-1".
     */
    @Override
    public void writeByte(byte num) throws NodeWriterException {
        this.doWrite(this.separator);
        this.doWrite(Integer.toString(num));
    }

    @Override
    public void writeLong(long num) throws NodeWriterException {
        this.doWrite(this.separator);
        this.doWrite(Long.toString(num));
    }

    @Override
    public void writeChar(char ch) throws NodeWriterException {
        this.doWrite(this.separator);
        this.doWrite(Character.toString(ch));
    }

    /**
     * A null array writes size -1; otherwise the size, a space, then two characters per byte, high
     * nibble first.
     */
    @Override
    public void writeByteArray(byte[] data) throws NodeWriterException {
        if (data == null) {
            writeSize(-1);
        } else {
            writeSize(data.length);

            this.doWrite(this.separator);

            for (int i = 0; i < data.length; i++) {
                // Masking after sign extension keeps each nibble in 0 to 15: the byte -93 is 0xA3,
                // giving high 10 and low 3.
                int high = (data[i] & 0xf0) >> 4;
                int low = (data[i] & 0x0f);

                this.doWrite(TextUtil.digits[high]);
                this.doWrite(TextUtil.digits[low]);
            }
        }
    }

    /**
     * Shared by all instances and created on first use by getDataEncoder.
     */
    static Base64.Encoder base64 = null;

    /**
     * The MIME encoder breaks its output into lines with CRLF, and those line breaks go inside the
     * quotes. A null array writes an empty quoted string.
     */
    @Override
    public void writeData(byte[] data) throws NodeWriterException {
        if (data == null) {
            writeString(null, true);
            return;
        }

        Base64.Encoder encoder = getDataEncoder();

        String encoded = encoder.encodeToString(data);
        writeString(encoded, true);
    }

    static Base64.Encoder getDataEncoder() {
        if (base64 == null) {
            base64 = Base64.getMimeEncoder();
        }

        return base64;
    }
}
