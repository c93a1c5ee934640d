/*
 * Converts MAC addresses between text and 6 raw bytes, handing text parsing and formatting to
 * MacFormatter; the object form is the 6-byte array.
 */
package com.sellenia.coding.fields;

import com.sellenia.coding.util.MacFormatter;

/**
 * A field class for the MAC-address field.
 */
public class MacFieldCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      return MacFormatter.getMacBytes(value);
   }

   @Override
    public String toString(byte[] fieldData, int pos) {
      // Formats the 6 bytes starting at pos.
      return MacFormatter.parseMac(fieldData, pos, 6);
   }

   @Override
    public int getByteCount(byte[] data, int pos) {
      return 6;
   }

   @Override
    public byte[] toBytes(Object object) {
      if (object instanceof byte[]) {
         // The array is returned as given, without a length check.
         return (byte[]) object;
      }
      return null;
   }

   @Override
    public Object toObject(byte[] fieldData, int pos) {
      // Returns null when fewer than 6 bytes remain from pos.
      if ((fieldData.length - pos) < 6) {
         return null;
      }
      byte[] mac = new byte[6];
      System.arraycopy(fieldData, pos, mac, 0, 6);
      return mac;
   }
}
