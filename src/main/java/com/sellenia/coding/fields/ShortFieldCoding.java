/*
 * Stores a short as 2 bytes in network order via ByteParsingTools, accepting any Number as the
 * object form by taking its short value.
 */
package com.sellenia.coding.fields;

import com.sellenia.coding.util.ByteParsingTools;

/**
 * A field class for the short field.
 */
public class ShortFieldCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      try {
         // Text that does not parse or is out of short range prints a stack trace and gives null.
         return ByteParsingTools.getNetworkBytesFromShort(Short.parseShort(value));
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
    public String toString(byte[] fieldData, int pos) {
      // A one-byte array is read as a signed byte from index 0, ignoring pos.
      if (fieldData.length == 1) {
         return Short.toString(fieldData[0]);
      }
      return Short.toString(ByteParsingTools.getShortFromNetworkBytes(fieldData, pos));
   }

   @Override
    public int getByteCount(byte[] data, int pos) {
      return 2;
   }

   @Override
    public byte[] toBytes(Object object) {
      if (object instanceof Number) {
         // shortValue narrows larger values, so 70000 becomes 4464.
         return ByteParsingTools.getNetworkBytesFromShort(((Number) object).shortValue());
      }
      return null;
   }

   @Override
    public Object toObject(byte[] fieldData, int pos) {
      short val = ByteParsingTools.getShortFromNetworkBytes(fieldData, pos);
      return new Short(val);
   }
}
