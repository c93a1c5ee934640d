package com.sellenia.util.text;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Text helpers: hexadecimal digits, hex dumps and number formats.
 */
public final class TextUtil {

    /**
     * Hexadecimal digit characters of the values 0..15.
     */
    public static final char[] digits = "0123456789abcdef".toCharArray();

    /**
     * Returns the value 0..15 of a hexadecimal digit character (either case),
     * -1 if it is not one.
     */
    public static int hexDigitValue(int ch) {
        return Character.digit((char) ch, 16);
    }

    /**
     * Prints a hex dump of the whole array, 16 bytes per line.
     */
    public static void printHexadump(byte[] data, PrintStream out) {
        printHexadump(data, 0, data.length, 16, out);
    }

    /**
     * Prints a hex dump of data[offset..offset+length-1]: on each line the
     * offset, the bytes in hex and as ASCII characters ('.' if not printable).
     */
    public static void printHexadump(byte[] data, int offset, int length, int bytesPerLine, PrintStream out) {
        int end = offset + length;
        for (int line = offset; line < end; line += bytesPerLine) {
            StringBuffer buf = new StringBuffer();
            String pos = Integer.toHexString(line - offset);
            for (int i = pos.length(); i < 8; i++) {
                buf.append('0');
            }
            buf.append(pos).append(": ");
            for (int i = line; i < line + bytesPerLine; i++) {
                if (i < end) {
                    buf.append(digits[(data[i] >> 4) & 0x0f]);
                    buf.append(digits[data[i] & 0x0f]);
                    buf.append(' ');
                } else {
                    buf.append("   ");
                }
            }
            buf.append(' ');
            for (int i = line; i < line + bytesPerLine && i < end; i++) {
                char c = (char) (data[i] & 0xff);
                buf.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            out.println(buf.toString());
        }
    }

    /**
     * Returns a new format with at most the given number of fraction digits
     * and '.' as the decimal separator regardless of locale.
     */
    public static DecimalFormat getDecimalFormat(int fractionDigits) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat format = new DecimalFormat("#", symbols);
        format.setMaximumFractionDigits(fractionDigits);
        return format;
    }
}
