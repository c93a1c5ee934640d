package com.sellenia.coding;

/** Field coding used by default coding service. */
public interface FieldCoding {
   /**
    * Converts given object into array of bytes.
    * Note that this must support bytes encoding of {@link #toObject(byte[] fieldData, int pos)}
    */
   byte[] toBytes(Object data);

   /**
    * Converts given string into array of bytes.
    * Note {@link #getByteCount(byte[] data, int pos)} does not have to work with result.
    */
   byte[] toBytes(String str);

   /** Converts given object into string. */
   String toString(Object o);

   /**
    * Converts given bytes into string. Byte array can be longer than the
    * field coding in which case it should stop when proper conversion has been
    * done.
    */
   String toString(byte[] fieldData, int pos);

   /**
    * Converts given string into object of appropriate field type. This may not
    * be the same arguments and fields of the {@link #toString(Object o)} for
    * cases where a field type supports multiple string and byte representations.
    * For instance MAC. Its fields can be given in Unix or Windows format.
    */
   Object toObject(String value);

   /**
    * Converts given bytes into object. Byte array can be longer than the
    * field coding in which case it should stop when proper conversion has been
    * done.
    */
   Object toObject(byte[] fieldData, int pos);

   /**
    * Returns the number of bytes needed for given object data. Note the difference
    * to {@link #toBytes(Object data)}, which returns the array with string data of
    * this object. This is especially important with varied length fileds like
    * strings.
    */
   int getByteCount(byte[] data, int pos);
}
