/*
 * Encodes a signed byte as a single byte and reads and writes its decimal text form.
 */
package com.sellenia.coding.fields;

/**
 * A field class for the byte field.
 */
public class ByteFieldCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      try {
         // The parsed int is narrowed by the cast, so "200" stores -56; text that does not parse
         // prints a stack trace and gives null.
         return new byte[] { (byte) Integer.parseInt(value) };
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
    public String toString(byte[] fieldData, int pos) {
      // Printed as a signed value, so bytes above 127 appear negative.
      return Integer.toString(fieldData[pos]);
   }

   @Override
    public int getByteCount(byte[] data, int pos) {
      return 1;
   }

   @Override
    public byte[] toBytes(Object object) {
      if (object instanceof Byte) {
         return new byte[] { ((Byte) object).byteValue() };
      }
      return null;
   }

   @Override
    public Object toObject(byte[] fieldData, int pos) {
      return new Byte(fieldData[pos]);
   }
}
