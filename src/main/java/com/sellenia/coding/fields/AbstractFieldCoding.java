/*
 * Base for field codings that gets the object-to-string and string-to-object conversions by
 * passing through the subclass's byte encoding, read from position 0.
 */
package com.sellenia.coding.fields;

import com.sellenia.coding.FieldCoding;

public abstract class AbstractFieldCoding implements FieldCoding {

   @Override
    public String toString(Object o) {
      byte[] data = toBytes(o);
      return toString(data, 0);
   }
   
   @Override
    public Object toObject(String value) {
      byte[] data = toBytes(value);
      return toObject(data, 0);
   }
}
