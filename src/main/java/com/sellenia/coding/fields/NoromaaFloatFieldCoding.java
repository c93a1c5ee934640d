package com.sellenia.coding.fields;

import com.sellenia.coding.util.ByteParsingTools;
import com.sellenia.util.text.TextUtil;

import java.text.DecimalFormat;

/**
 * Number is made of two parts. The first two bytes presents the integral part
 * and the next four the fractal part. In case of negative numbers both parts
 * are assumed to be negative.
 */

public class NoromaaFloatFieldCoding extends AbstractFieldCoding {

   /**
    * 2^32 - 1, so the four-byte fraction scales into the range 0 to 1.
    */
   private static final long DIVIDEWITH = 4294967295L;

   /**
    * Method is not supposed to be called.
    */
   @Override
    public byte[] toBytes(Object object) {
      throw new UnsupportedOperationException(getClass() + ".toBytes not supported");
   }

   /**
    * Method is not supposed to be called.
    */
   @Override
    public byte[] toBytes(String value) {
      throw new UnsupportedOperationException(getClass() + ".toBytes not supported");
   }

   /**
    * Returns string representation of float
    */
   @Override
    public String toString(byte[] fieldData, int pos) {
      DecimalFormat format = TextUtil.getDecimalFormat(6);
      Float f = (Float) toObject(fieldData, pos);
      return format.format(f);
   }

   /**
    * Returns Float object.
    */
   @Override
    public Object toObject(byte[] fieldData, int pos) {
      double fixedPart = ByteParsingTools.getNumberFromNetworkBytes(fieldData, pos, 2);
      // The fraction is read unsigned so its high bit does not flip the sign.
      double decimalPart = ByteParsingTools.getNumberFromNetworkBytesUnsigned(fieldData, pos + 2, 4);
      // NOTE: in case of negative number both parts are assumed to be negative.
      double theNumber;
      // The sign of the integral part decides whether the fraction is added or subtracted: -3 with
      // a half fraction gives -3.5.
      if (fixedPart >= 0) {
         theNumber = fixedPart + decimalPart / DIVIDEWITH;
      } else {
         theNumber = fixedPart - decimalPart / DIVIDEWITH;
      }
      // Narrowed to float, so digits past about seven significant places are lost.
      return new Float((float) theNumber);
   }

   /**
    * Field length is 6.
    */
   @Override
    public int getByteCount(byte[] data, int pos) {
      return 6;
   }

}
