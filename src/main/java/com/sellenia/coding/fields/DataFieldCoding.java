/*
 * Encodes a byte array as a 4-byte big-endian length prefix from IntegerFieldCoding followed by
 * the raw bytes, with length -1 standing for null. The string form is MIME Base64, decoded into
 * the same prefixed layout. getByteCount reads the prefix at pos, so callers can step past the
 * field inside a larger buffer.
 */
package com.sellenia.coding.fields;

import java.util.Base64;

/**
 * A field class for the data field.
 */
public class DataFieldCoding extends AbstractFieldCoding {

   private IntegerFieldCoding intCoding = new IntegerFieldCoding();

   @Override
   public byte[] toBytes(Object object) {
      byte[] data = (byte[]) object;
      // A null array is written as length -1 with no payload, so the result is just the 4 prefix
      // bytes.
      int size = (data != null) ? data.length : -1;
      byte[] len = intCoding.toBytes(size);
      if (data == null) {
         return len;
      }
      // Example: 3 data bytes give 7 bytes, 00 00 00 03 followed by the data.
      byte[] bytes = new byte[data.length + 4];
      System.arraycopy(len, 0, bytes, 0, 4);
      System.arraycopy(data, 0, bytes, 4, data.length);
      return bytes;
   }

   @Override
   public byte[] toBytes(String encoded) {
      if (encoded == null) {
         return null;
      }
      Base64.Decoder decoder = getDataDecoder();
      try {
         // Malformed Base64 makes decode throw IllegalArgumentException, which becomes null.
         byte[] data = decoder.decode(encoded);
         return toBytes((Object) data);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   @Override
   public String toString(byte[] fieldData, int pos) {
      // toObject copies the payload out of the buffer; a negative prefix gives null here too.
      byte[] data = (byte[]) toObject(fieldData, pos);
      if (data == null) {
         return null;
      }
      // The MIME encoder breaks its output into lines of 76 characters with CRLF, so long data
      // gives multi-line text.
      Base64.Encoder encoder = getDataEncoder();
      return encoder.encodeToString(data);
   }
   
   @Override
    public Object toObject(byte[] fieldData, int pos) {
      int size = intCoding.toInt(fieldData, pos);
      // Any negative prefix, not only -1, is read as null.
      if (size < 0) {
         return null;
      }
      byte[] data = new byte[size];
      System.arraycopy(fieldData, pos + 4, data, 0, size);
      return data;
   }
   
   @Override
    public int getByteCount(byte[] data, int pos) {
      int size = intCoding.toInt(data, pos);
      if (size < 0) {
         return 4;
      }
      // Prefix plus payload; a null field still takes 4 bytes.
      return size + 4;
   }
   
   
   // The encoders are created lazily.
   static Base64.Encoder base64encoder;
   static Base64.Decoder base64decoder;
   
   static Base64.Decoder getDataDecoder() {
      if (base64decoder == null) {
         // The MIME decoder ignores line separators and characters outside the Base64 alphabet.
         base64decoder = Base64.getMimeDecoder();
      }
      return base64decoder;
   }

   static Base64.Encoder getDataEncoder() {
      if (base64encoder == null) {
         base64encoder = Base64.getMimeEncoder();
      }
      return base64encoder;
   }

}
