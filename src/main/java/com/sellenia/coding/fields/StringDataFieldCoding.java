/*
 * Treats the whole byte array as UTF-8 text with no length prefix, so the object and string forms
 * are both the String itself.
 */
package com.sellenia.coding.fields;

import java.io.UnsupportedEncodingException;

/**
 * A field class for the data string field.
 */
public class StringDataFieldCoding extends AbstractFieldCoding {

   @Override
    public byte[] toBytes(String value) {
      try {
         // A null string throws NullPointerException here.
         return value.getBytes("UTF8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
    public String toString(byte[] fieldData, int pos) {
      try {
         // The entire array is decoded and pos is ignored.
         return new String(fieldData, "UTF8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return null;
   }

   @Override
    public int getByteCount(byte[] data, int pos) {
      // The length is the full array, matching how toString reads it.
      return data.length;
   }

   @Override
    public byte[] toBytes(Object object) {
      return toBytes((String) object);
   }

   @Override
    public Object toObject(byte[] fieldData, int pos) {
      return toString(fieldData, pos);
   }

}
