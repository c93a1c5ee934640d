/*
 * Encodes an array of points as a big-endian short count followed by an x and a y float for each
 * point, with count -1 standing for null. Only the byte and object forms work; both string
 * conversions return null, and so do the inherited string helpers. Decoding and getByteCount read
 * the same count, so they agree on the field length.
 */
package com.sellenia.coding.fields;

import com.sellenia.geometry.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * An point array data field.
 */
public class PointArrayFieldCoding extends AbstractFieldCoding {

   @Override
   public byte[] toBytes(Object object) {
      Point[] points = (Point[]) object;
      // The count must fit in a short; a larger length wraps when cast.
      short length = (short) ((points != null) ? points.length : -1);
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeShort(length);
         if (points != null) {
            for (int i = 0; i < points.length; ++i) {
               Point p = points[i];
               // Coordinates are narrowed to float, so each point takes 8 bytes.
               out.writeFloat((float) p.getX());
               out.writeFloat((float) p.getY());
            }
         }
         out.flush();
         return byteOut.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public byte[] toBytes(String value) {
      // A non ambigious string representation is needed for this object
      // if support of this is needed. For instance height,X/Y
      return null;
   }

   @Override
   public String toString(byte[] data, int pos) {
      // A non ambigious string representation is needed for this object
      // if support of this is needed. For instance height,X/Y
      return null;
   }

   @Override
   public Object toObject(byte[] fieldData, int pos) {
      try {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(fieldData, pos, fieldData.length - pos);
         DataInputStream input = new DataInputStream(byteIn);
         // Reading starts at pos; a negative count means the field was null.
         short length = input.readShort();
         if (length < 0) {
            return null;
         }
         Point[] points = new Point[length];
         for (int i = 0; i < length; ++i) {
            float x = input.readFloat();
            float y = input.readFloat();
            points[i] = new Point(x, y);
         }
         return points;
      } catch (Exception e) {
         // A buffer too short for the count or the points ends in EOFException, reported as null.
         return null;
      }
   }

   @Override
   public int getByteCount(byte[] data, int pos) {
      try {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data, pos, data.length - pos);
         DataInputStream input = new DataInputStream(byteIn);
         short length = input.readShort();
         if (length < 0) {
            return 2;
         }
         // Example: 3 points take 2 + 3 * 8 = 26 bytes.
         return 2 + (length * 8);
      } catch (Exception e) {
         // Fewer than 2 bytes available gives 0.
         return 0;
      }
   }

}
