/*
 * Replaces the 4-byte int conversions of IntegerFieldCoding with the ByteParsingTools
 * network-order routines, keeping the rest of the parent's behaviour.
 */
package com.sellenia.coding.fields;

import com.sellenia.coding.util.ByteParsingTools;

/**
 * Old IntegerFieldCoding. Uses ByteParsingTools instead of NumberUtil.
 */
public class OldIntegerFieldCoding extends IntegerFieldCoding {

   @Override
    public byte[] toBytes(int number) {
      return ByteParsingTools.getNetworkBytesFromInt(number);
   }

   @Override
    public int toInt(byte[] bytes, int pos) {
      return ByteParsingTools.getNumberFromNetworkBytes(bytes, pos, 4);
   }

}
