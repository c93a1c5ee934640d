/*
 * Reads binary-encoded values from any DataInput, in the big-endian layout that DataInput defines.
 * Each typed read adds its width to bytesRead and, when the inherited debug flag is set, prints
 * the value to standard error. Byte arrays carry a size from readSize, where a negative size means
 * null, and strings are those arrays decoded as UTF-8. Mark and reset work only when the DataInput
 * is also an InputStream that supports marks.
 */
package com.sellenia.io.binary;

import com.sellenia.io.Context;
import com.sellenia.io.NodeParseError;
import com.sellenia.io.NodeReader;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BinaryNodeReader extends NodeReader {

  DataInput in;
  long bytesRead;

  /** Creates a new instance of BinaryNodeReader */
  public BinaryNodeReader(Context context, DataInput in) {
    super(context);
    this.in = in;
    bytesRead = 0;
  }

  /**
   * Swaps the source without resetting bytesRead.
   */
  public void setInput(DataInput in) {
    this.in = in;
  }

  public DataInput getInput() {
    return in;
  }

  public long getBytesRead() {
    return bytesRead;
  }

  public void resetBytesRead() {
    bytesRead = 0;
  }

  @Override
  public void setMark() {
    // Marks with Integer.MAX_VALUE as the read limit, so any amount can be read before
    // goBackToMark; any other input gets UnsupportedOperationException.
    if (in instanceof InputStream && ((InputStream)in).markSupported()) {
      ((InputStream)in).mark(Integer.MAX_VALUE);
    }
    else {
      throw new UnsupportedOperationException("Input mark not supported!");
    }
  }

  @Override
  public void goBackToMark()
    throws IOException
  {
    // Rewinds to the last setMark, under the same support rule as setMark.
    if (in instanceof InputStream && ((InputStream)in).markSupported()) {
      ((InputStream)in).reset();
    }
    else {
      throw new UnsupportedOperationException("Input mark not supported!");
    }
  }

  @Override
  public double readDouble() throws NodeParseError {
    try {
      bytesRead += 8;
      double val = in.readDouble();

      if (debug) {
        System.err.println("DOUBLE: " + val);
      }

      return val;
    } catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public float readFloat() throws NodeParseError {
    try {
      bytesRead += 4;
      float val = in.readFloat();

      if (debug) {
        System.err.println("FLOAT: " + val);
      }

      return val;
    } catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public String readString(boolean encapsulated) throws NodeParseError {
    byte[] bytes = readBytes();
    try {
      // Every Java platform is required to support UTF-8, so the catch below is not expected to
      // run; if it did, the result would be null.
      String val = bytes != null ? new String(bytes, "UTF-8") : null;

      if (debug) {
        System.err.println("STRING: " + val);
      }

      return val;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public byte [] readBytes() throws NodeParseError {
    try {
      int count = readSize();
      
      // A negative size stands for a null array, and no payload is read.
      if (count < 0) {
        return null;
      }

      byte[] bytes = readLengthBytes(count);
      // Only the payload length is added here.
      bytesRead += count;

      if (debug) {
        System.err.println("BYTES: " + count);
      }

      return bytes;
    } catch (Exception e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  /**
   * Reads exactly count bytes, growing the array from at most 8192 bytes by doubling up to count,
   * so a large declared size is only allocated as data arrives. For count 10000 it reads 8192,
   * then grows to 10000 and reads the remaining 1808. A count of 0 gives an empty array.
   */
  private byte[] readLengthBytes(int count) throws IOException {
    byte[] bytes = new byte[Math.min(count, 8192)];
    int filled = 0;
    while (true) {
      // readFully fills the rest of the array, or throws EOFException if input ends first.
      in.readFully(bytes, filled, bytes.length - filled);
      filled = bytes.length;
      if (filled >= count) {
        return bytes;
      }
      // The doubling is done in long so it cannot overflow before being capped at count.
      bytes = Arrays.copyOf(bytes, (int)Math.min((long)count, 2L * filled));
    }
  }

  @Override
  public int readInt() throws NodeParseError {
    try {
      bytesRead += 4;
      int val = in.readInt();

      if (debug) {
        // Also prints the bit pattern, so 5 shows as 101.
        System.err.println("INT: " + val + " (" +
                           Integer.toBinaryString(val) + ")");
      }

      return val;
    } catch (IOException e) {
      e.printStackTrace();
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public short readShort() throws NodeParseError {
    try {
      bytesRead += 2;
      short val = in.readShort();

      if (debug) {
        // The short is widened to int first, so -1 prints as 32 ones, not 16.
        System.err.println("SHORT: " + val + " (" +
                           Integer.toBinaryString(val) + ")");
      }

      return val;
    } catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public byte readByte() throws NodeParseError {
    try {
      bytesRead += 1;
      byte val = in.readByte();

      if (debug) {
        System.err.println("BYTE: " + val);
      }

      return val;
    } catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public long readLong() throws NodeParseError {
    try {
      bytesRead += 8;
      long val = in.readLong();

      if (debug) {
        System.err.println("LONG: " + val);
      }

      return val;
    } catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public char readChar() throws NodeParseError {
    try {
      bytesRead += 2;
      char val = in.readChar();

      if (debug) {
        // Prints the character together with its numeric code unit.
        System.err.println("CHAR: " + val + " (" + (int)val + ")");
      }

      return val;
    } catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public boolean readBoolean() throws NodeParseError {
    try {
      bytesRead += 1;
      boolean val = in.readBoolean();

      if (debug) {
        System.err.println("BOOLEAN: " + val);
      }

      return val;
    } catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }
}
