/*
 * Stores a float as the 4-byte big-endian form of its IEEE 754 bit pattern, reusing the integer
 * byte layout of its base class.
 */
package com.sellenia.coding.fields;

/**
 * A field class for the float field.
 */
public class FloatFieldCoding extends AbstractIntegerFieldCoding {

   @Override
   protected int getIntFromString(String value) {
      // Text that is not a float makes parseFloat throw NumberFormatException, which is not caught
      // here.
      float val = Float.parseFloat(value);
      return Float.floatToIntBits(val);
   }

   @Override
   protected int getIntFromObject(Object value) {
      return Float.floatToIntBits(((Float) value).floatValue());
   }

   @Override
   protected Object getObjectFromInt(int number) {
      return new Float(Float.intBitsToFloat(number));
   }

   @Override
   protected String getStringFromInt(int number) {
      return Float.toString(Float.intBitsToFloat(number));
   }
}
