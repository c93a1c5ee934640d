package com.sellenia.coding.fields;

import com.sellenia.util.NumberUtil;

/**
 * Base class for IntegerFieldCoding and FloatFieldCoding.
 */
public abstract class AbstractIntegerFieldCoding extends AbstractFieldCoding {

   /** Converts string to int. */
    protected abstract int getIntFromString(String str);

   /** Converts object to int. */
    protected abstract int getIntFromObject(Object data);

   /** Converts int to object. */
    protected abstract Object getObjectFromInt(int number);

   /** Converts int to string. */
    protected abstract String getStringFromInt(int number);

   /**
    * Converts the given integer to bytes.
    * @param number the number to convert
    * @return the data
    */
    public byte[] toBytes(int number) {
      // Big-endian, most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
      byte[] data = new byte[4];
      data[0] = (byte) ((number >> 24) & 0xFF);
      data[1] = (byte) ((number >> 16) & 0xFF);
      data[2] = (byte) ((number >> 8) & 0xFF);
      data[3] = (byte) ((number >> 0) & 0xFF);
      return data;
   }

   /**
    * Converts bytes to integer.
    * @param data the array from which data is retrieved.
    * @param pos position in array
    * @return the converted integer.
    */
    public int toInt(byte[] data, int pos) {
      // Each byte is widened unsigned so 0xFF adds 255, not -1; four bytes are read from pos.
      int byte1 = NumberUtil.toUnsignedInt(data[pos]);
      int byte2 = NumberUtil.toUnsignedInt(data[pos + 1]);
      int byte3 = NumberUtil.toUnsignedInt(data[pos + 2]);
      int byte4 = NumberUtil.toUnsignedInt(data[pos + 3]);
      // Shifted parts never overlap, so + acts as OR; {0xFF, 0xFF, 0xFF, 0xFF} yields -1.
      int val = (byte1 << 24) + (byte2 << 16) + (byte3 << 8) + (byte4 << 0);
      return (val);
   }
   
   @Override
    public int getByteCount(byte[] data, int pos) {
      // Always four bytes whatever the content.
      return 4;
   }

   @Override
    public byte[] toBytes(Object object) {
      return toBytes(getIntFromObject(object));
   }

   @Override
    public byte[] toBytes(String value) {
      return toBytes(getIntFromString(value));
   }

   @Override
    public Object toObject(byte[] fieldData, int pos) {
      return getObjectFromInt(toInt(fieldData, pos));
   }

   @Override
    public String toString(byte[] fieldData, int pos) {
      return getStringFromInt(toInt(fieldData, pos));
   }
}
