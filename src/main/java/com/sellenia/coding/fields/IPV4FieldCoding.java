/*
 * Converts dotted IPv4 addresses to and from four raw bytes; the object form is the 4-byte array.
 */
package com.sellenia.coding.fields;

import java.util.StringTokenizer;

/**
 * A field class for the IP-address field.
 */
public class IPV4FieldCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      byte[] bytes = new byte[4];
      StringTokenizer tokenizer = new StringTokenizer(value, ".");
      // Exactly four dot-separated parts are required, so "1.2.3" gives null; StringTokenizer
      // skips empty parts between repeated dots.
      if (tokenizer.countTokens() != 4) {
         return null;
      }
      try {
         for (int i = 0; i < 4; i++) {
            // Values are narrowed by the cast without a range check, so "256" stores 0; a part
            // that is not a number makes the whole result null.
            bytes[i] = (byte) Integer.parseInt(tokenizer.nextToken());
         }
      } catch (Exception e) {
         return null;
      }
      return bytes;
   }

   @Override
    public String toString(byte[] data, int pos) {
      String addr;
      StringBuffer buf = new StringBuffer();
      int i, num;
      for (i = 0; i < 4; i++) {
         if (i > 0) {
            buf.append('.');
         }
         // Adding 256 to negative bytes prints them unsigned, so byte -64 shows as 192.
         num = (data[pos + i] < 0) ? (256 + data[pos + i]) : data[pos + i];
         buf.append(num);
      }
      addr = buf.toString();
      return addr;
   }

   @Override
    public int getByteCount(byte[] data, int pos) {
      return 4;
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
      // Fewer than 4 bytes left from pos gives null.
      if ((fieldData.length - pos) < 4) {
         return null;
      }
      byte[] ip = new byte[4];
      System.arraycopy(fieldData, pos, ip, 0, 4);
      return ip;
   }

}
