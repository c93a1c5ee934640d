/*
 * Writes binary-encoded values to a channel by sending every byte a DataOutputStream produces to
 * the inherited doWrite. Each typed write emits the value in big-endian DataOutput form, then adds
 * its width to bytesWritten, so a failed write leaves the count unchanged. Strings become
 * length-prefixed byte arrays, and a null array is written as a short -1 in place of the size.
 */
package com.sellenia.io.binary;

import com.sellenia.io.Context;
import com.sellenia.io.NodeWriterException;
import com.sellenia.io.nio.AbstractByteChannelWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public class BinaryByteChannelWriter
  extends AbstractByteChannelWriter
{
  DataOutputStream out;

  long bytesWritten;
  
  public BinaryByteChannelWriter(Context context, WritableByteChannel channel)
  {
    super(context, channel);

    // Sends each byte to doWrite; its NodeWriterException is turned into an IOException so it can
    // pass through DataOutputStream, and the typed methods turn that back into a
    // NodeWriterException with a "Write failed" prefix.
    out = new DataOutputStream(new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        try {
          doWrite(b);
        }
        catch (NodeWriterException e) {
          throw new IOException(e.getMessage());
        }
      }} );

    bytesWritten = 0;
  }
  
  /**
   * Sum of typed write widths and array payload lengths since construction or the last reset.
   */
  public long getBytesWritten()
  {
    return bytesWritten;
  }
  
  public void resetBytesWritten()
  {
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
    // Encodes with the platform default charset; null stays null and is written as the null
    // marker.
    byte []bytes = val != null ? val.getBytes() : null;
    
    writeBytes(bytes);
  }
  
  public void writeBytes(byte []bytes)
    throws NodeWriterException
  {
    try {
      if (bytes != null) {
        // The size goes first so the number of payload bytes is known before they arrive.
        writeSize(bytes.length);
        out.write(bytes, 0, bytes.length);

        // Only the payload is added here; the null marker below is counted by writeShort itself.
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
