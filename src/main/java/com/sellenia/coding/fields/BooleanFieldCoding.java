/*
 * Encodes a boolean as one byte, 1 for true and 0 for false; decoding treats any nonzero byte as
 * true.
 */
package com.sellenia.coding.fields;

/**
 * A field class for the boolean field.
 */
public class BooleanFieldCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      // Boolean.valueOf gives true only for "true" in any case, so any other text, null included,
      // encodes as 0.
      return toBytes(Boolean.valueOf(value));
   }

   @Override
    public String toString(byte[] fieldData, int pos) {
      Object obj = toObject(fieldData, pos);
      return (obj != null)? obj.toString(): null;
   }

   @Override
    public int getByteCount(byte[] data, int pos) {
      return 1;
   }

   @Override
    public byte[] toBytes(Object object) {
      if (object instanceof Boolean) {
         return new byte[] { (byte) (((Boolean) object).booleanValue() ? 1 : 0) };
      }
      // Non-Boolean input gives null rather than a byte.
      return null;
   }

   @Override
    public Object toObject(byte[] fieldData, int pos) {
      return new Boolean(fieldData[pos] != 0);
   }
}
