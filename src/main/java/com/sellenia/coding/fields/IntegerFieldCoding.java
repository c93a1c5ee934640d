/*
 * Stores an int as 4 big-endian bytes through its base class, with Integer as the object form and
 * decimal text as the string form.
 */
package com.sellenia.coding.fields;

/**
 * An integer field.
 */
public class IntegerFieldCoding extends AbstractIntegerFieldCoding {

   @Override
   protected int getIntFromString(String value) {
      return Integer.parseInt(value);
   }

   @Override
   protected int getIntFromObject(Object value) {
      // A non-Integer object throws ClassCastException.
      return ((Integer) value).intValue();
   }

   @Override
   protected Object getObjectFromInt(int number) {
      return new Integer(number);
   }

   @Override
   protected String getStringFromInt(int number) {
      return Integer.toString(number);
   }

}
