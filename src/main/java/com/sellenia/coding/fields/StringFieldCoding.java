/*
 * Encodes a string as a 2-byte network-order length followed by its UTF-8 bytes, with length -1
 * standing for null. toString and getByteCount read that prefix at pos, so the field can sit
 * inside a larger buffer; the object form is the String itself.
 */
package com.sellenia.coding.fields;

import com.sellenia.coding.util.ByteParsingTools;

import java.io.UnsupportedEncodingException;

/**
 * A field class for the string field.
 */
public class StringFieldCoding extends AbstractFieldCoding {

   @Override
   public byte[] toBytes(Object object) {
      return toBytes((String) object);
   }

   @Override
   public Object toObject(byte[] fieldData, int pos) {
      return toString(fieldData, pos);
   }

   @Override
   public byte[] toBytes(String value) {
      try {
         if (value == null) {
            // Null becomes just the -1 prefix, 2 bytes long.
            return ByteParsingTools.getNetworkBytesFromShort((short) -1);
         }
         byte[] strBytes = value.getBytes("UTF8");
         // The prefix holds the UTF-8 byte count, not the char count: "é" is 1 char but 2 bytes,
         // so the field is 00 02 C3 A9. Counts above 32767 do not fit the short.
         byte[] lenBytes = ByteParsingTools.getNetworkBytesFromShort((short) strBytes.length);
         byte[] bytes = new byte[strBytes.length + 2];
         System.arraycopy(lenBytes, 0, bytes, 0, 2);
         System.arraycopy(strBytes, 0, bytes, 2, strBytes.length);
         return bytes;
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
   public String toString(byte[] fieldData, int pos) {
      try {
         int length = ByteParsingTools.getShortFromNetworkBytes(fieldData, pos);
         // A negative prefix maps to null and zero to the empty string.
         if (length < 0) {
            return null;
         } else if (length == 0) {
            return "";
         }
         return new String(fieldData, pos + 2, length, "UTF8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
   public int getByteCount(byte[] data, int pos) {
      int length = ByteParsingTools.getShortFromNetworkBytes(data, pos);
      if (length < 0) {
         return 2;
      }
      // Prefix plus text bytes; a null field still takes 2.
      return length + 2;
   }

}
