/*
 * Stores a network type as one code byte, using WlanTechnologyDescriptions to map between codes
 * and description text.
 */
package com.sellenia.coding.fields;

import com.sellenia.coding.util.WlanTechnologyDescriptions;

/**
 * A field class for the network-type field.
 */
public class NetworkTypeFieldCoding extends AbstractFieldCoding {

   @Override
   public byte[] toBytes(String value) {
      int code = WlanTechnologyDescriptions.getCode(value);
      // A negative code from the lookup means the text is unknown and gives null; other codes are
      // narrowed to one byte.
      return (code < 0) ? null : new byte[] { (byte) code };
   }

   @Override
   public String toString(byte[] fieldData, int pos) {
      String description = WlanTechnologyDescriptions.getDescription(fieldData[pos]);
      // A missing description and the "N/A" text both come back as null.
      return (description != null && !description.equals("N/A")) ? description : null;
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
