/*
 * Encodes up to eight data rates as bytes holding twice each rate, so half steps survive, and
 * prints them back as a comma-separated list. The field is always 8 bytes; unused slots stay 0 and
 * are skipped when printing.
 */
package com.sellenia.coding.fields;

import java.util.StringTokenizer;

/**
 * A data-rates data field.
 */
public class DataRatesFieldCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      byte[] bytes = new byte[8];
      StringTokenizer tokenizer = new StringTokenizer(value, ",");
      for (int i = 0; (tokenizer.hasMoreTokens() && i < 8); i++) {
         try {
            // Each token is doubled and truncated: "5.5" stores 11 and "54" stores 108. Tokens
            // past the eighth are ignored, and any token that fails to parse makes the whole
            // result null.
            bytes[i] = (byte) (2f * (Float.parseFloat(tokenizer.nextToken())));
         } catch (Exception e) {
            return null;
         }
      }
      return bytes;
   }

   @Override
    public String toString(byte[] data, int pos) {
      String addr;
      StringBuffer buf = new StringBuffer();
      int i, num;
      for (i = 0; i < 8; i++) {
         // Bytes are read unsigned, 0 to 255, which covers rates up to 127.5.
         num = (data[pos + i] < 0) ? (256 + data[pos + i]) : data[pos + i];
         if (num > 0) {
            if (i > 0) {
               buf.append(',');
            }
            // Example: 11 prints 5, then its odd low bit adds ".5", giving 5.5.
            buf.append(num / 2);
            if ((num & 1) == 1) {
               buf.append(".5");
            }
         }
      }
      addr = buf.toString();
      return addr;
   }

   @Override
    public int getByteCount(byte[] data, int pos) {
      return 8;
   }

   @Override
    public byte[] toBytes(Object object) {
      if (object instanceof byte[]) {
         return (byte[]) object;
      }
      return null;
   }

   @Override
    public Object toObject(byte[] fieldData, int pos) {
      // Returns null when fewer than 8 bytes remain from pos, otherwise a copy of those 8 bytes.
      if ((fieldData.length - pos) < 8) {
         return null;
      }
      byte[] mac = new byte[8];
      System.arraycopy(fieldData, pos, mac, 0, 8);
      return mac;
   }
}
