/*
 * Stores a WLAN privacy setting as one code byte, mapping codes to and from description text
 * through WlanPrivacyDescriptions.
 */
package com.sellenia.coding.fields;

import com.sellenia.coding.util.WlanPrivacyDescriptions;

/**
 * A field class for the WLAN-privacy field.
 */
public class WlanPrivacyCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      int code = WlanPrivacyDescriptions.getCode(value);
      // A negative code from the lookup means the text is unknown and yields null.
      return (code < 0) ? null : new byte[] { (byte) code };
   }

   @Override
    public String toString(byte[] fieldData, int pos) {
      byte status = fieldData[pos];
      // The lookup result is returned unchanged.
      return WlanPrivacyDescriptions.getDescription(status);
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
      // The object form is the raw code byte.
      return new Byte(fieldData[pos]);
   }
}
