/*
 * Writes binary-encoded values to any DataOutput in its big-endian layout, adding each value's
 * width to bytesWritten only after the write succeeds. Strings are encoded as UTF-8 and passed to
 * writeBytes. writeBytes puts a size from writeSize before the payload, or writes a short -1 with
 * no payload for null. Every IOException becomes a NodeWriterException that carries its message.
 */
package com.sellenia.io.binary;

import com.sellenia.io.Context;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BinaryNodeWriter extends NodeWriter {

  DataOutput out;
  long bytesWritten;

  /** Creates a new instance of BinaryNodeWriter */
  public BinaryNodeWriter(Context context, DataOutput out) {
    super(context);
    this.out = out;
    bytesWritten = 0;
  }

  /**
   * Switching output restarts the count, so bytesWritten covers only the new output.
   */
  public void setOutput(DataOutput out) {
    this.out = out;
    bytesWritten = 0;
  }

  public DataOutput getOutput() {
    return out;
  }

  /**
   * Sum of typed write widths and array payload lengths since construction, setOutput or the last
   * reset.
   */
  public long getBytesWritten() {
    return bytesWritten;
  }

  public void resetBytesWritten() {
    bytesWritten = 0;
  }

  @Override
  public void writeDouble(double val)
      throws NodeWriterException
  {
    try {
      out.writeDouble(val);
      bytesWritten += 8;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeFloat(float val)
      throws NodeWriterException
  {
    try {
      out.writeFloat(val);
      bytesWritten += 4;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeString(String val, boolean encapsulate)
      throws NodeWriterException
  {
    try {
      // Every Java platform is required to support UTF-8, so the catch below is not expected to
      // run; if it did, nothing would be written and no exception would reach the caller.
      byte []bytes = val != null ? val.getBytes("UTF-8") : null;

      writeBytes(bytes);
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  public void writeBytes(byte []bytes)
    throws NodeWriterException
  {
    try {
      if (bytes != null) {
        // The size goes first so the payload length is known before its bytes.
        writeSize(bytes.length);
        out.write(bytes, 0, bytes.length);

        // Only the payload is counted here; the null marker below is counted by writeShort itself.
        bytesWritten += bytes.length;
      }
      else {
        // A null array is written as a short -1 with no payload.
        writeShort((short)-1);
      }
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeInt(int val)
      throws NodeWriterException
  {
    try {
      out.writeInt(val);
      bytesWritten += 4;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeShort(short val)
      throws NodeWriterException
  {
    try {
      out.writeShort(val);
      bytesWritten += 2;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeByte(byte val)
      throws NodeWriterException
  {
    try {
      out.writeByte(val);
      bytesWritten += 1;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeLong(long val)
      throws NodeWriterException
  {
    try {
      out.writeLong(val);
      bytesWritten += 8;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeChar(char val)
      throws NodeWriterException
  {
    try {
      out.writeChar(val);
      bytesWritten += 2;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }

  @Override
  public void writeBoolean(boolean val)
      throws NodeWriterException
  {
    try {
      out.writeBoolean(val);
      bytesWritten += 1;
    }
    catch (IOException e) {
      throw new NodeWriterException("Write failed: " + e.getMessage());
    }
  }
}
