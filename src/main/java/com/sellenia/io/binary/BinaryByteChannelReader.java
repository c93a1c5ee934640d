/*
 * Reads binary-encoded values from a channel by passing bytes one at a time from a refillable
 * buffer into a DataInputStream. nextByte refills nextBytes from the inherited read() whenever it
 * runs dry, and every typed read draws its bytes through that path in big-endian DataInput order.
 * nextType peeks one byte to detect the end of input, then steps back so the inherited type
 * parsing still sees that byte. Typed reads add their width to bytesRead, and length-prefixed
 * arrays grow in steps instead of being allocated at full size up front.
 */
package com.sellenia.io.binary;

import com.sellenia.io.Context;
import com.sellenia.io.NodeParseError;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeType;
import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.net.util.ByteBufferAllocator;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;

public class BinaryByteChannelReader
    extends AbstractByteChannelReader
{
  DataInput in;
  /**
   * Holds bytes fetched from the channel; position is the next unread byte and limit is the end of
   * valid data.
   */
  ByteBuffer nextBytes = ByteBufferAllocator.allocate(BUFFER_SIZE);

  long bytesRead;

  /**
   * Set once read() returns null; from then on nextByte answers -1 without touching the channel
   * again.
   */
  boolean noMore = false;
  
  public BinaryByteChannelReader(Context context, ReadableByteChannel channel)
  {
    super(context, channel);

    in = new DataInputStream(new InputStream() {
      @Override
      public int read() throws IOException {
        try {
          return nextByte();
        }
        catch (IOException e) {
          e.printStackTrace();
          throw e;
        }
      } });

    bytesRead = 0;
    // An empty buffer makes the first nextByte call fetch from the channel.
    nextBytes.limit(0);
  }
  
  @Override
  public boolean hasBufferedData() {
    return nextBytes.remaining() > 0;
  }

  /**
   * Returns the next byte as 0 to 255, or -1 at the end of input.
   */
  private int nextByte() throws IOException {
    if (noMore) {
      return -1;
    }

    if (nextBytes.remaining() == 0) {
      // clear resets position to 0 and limit to capacity; put requires b's remaining bytes to fit
      // in that capacity, and flip then makes exactly those bytes readable.
      nextBytes.clear();
      ByteBuffer b = read();
      if (b == null) {
        noMore = true;
        return -1;
      }
      nextBytes.put(b);
      nextBytes.flip();
    }
    
    byte b = nextBytes.get();
    // Widens the signed byte to unsigned, so -1 becomes 255 and a real 0xFF byte is not mistaken
    // for the -1 end marker.
    int asInt = (b < 0? 256 + b : b);
    return asInt;
  }

  /**
   * Steps back over the byte nextByte just returned; valid only right after a nextByte that
   * returned a buffered byte, when position is at least 1.
   */
  private void putBack() {
    nextBytes.position(nextBytes.position() - 1);
  }
  
  @Override
  public NodeType nextType()
    throws NodeReaderException
  {
    int b;
    try {
      b = nextByte();
      if (b < 0) {
        return null;
      }
      // Unreads the peeked byte so super.nextType starts from the same position.
      putBack();
      return super.nextType();
    }
    catch (IOException e) {
      throw new NodeReaderException(e.getMessage());
    }
  }

  @Override
  public long getBytesRead()
  {
    // Sum of the typed read widths and the readBytes payload lengths since construction or the
    // last reset.
    return bytesRead;
  }

  @Override
  public void resetBytesRead()
  {
    bytesRead = 0;
  }

  @Override
  public double readDouble()
    throws NodeParseError
  {
    try {
      bytesRead += 8;
      return in.readDouble();
    }
    catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }
  
  @Override
  public float readFloat()
    throws NodeParseError
  {
    try {
      bytesRead += 4;
      return in.readFloat();
    }
    catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }
  
  @Override
  public String readString(boolean encapsulated)
      throws NodeParseError
  {
    byte []bytes = readBytes();
    
    // Decodes with the platform default charset; a null array gives a null string.
    return bytes != null? new String(bytes) : null;
  }
  
  public byte []readBytes()
    throws NodeParseError
  {
    try {
      int count = readSize();
      
      // A negative size stands for a null array, and no payload is read.
      if (count < 0) {
        return null;
      }
      
      byte []bytes = readLengthBytes(count);
      // Only the payload length is added here.
      bytesRead += count;

      return bytes;
    }
    catch (Exception e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  /**
   * Reads exactly count bytes, starting with an array of at most 8192 bytes and doubling it up to
   * count, so a large declared size is only allocated as data arrives. For count 20000 it reads
   * 8192, grows to 16384 and reads 8192 more, then grows to 20000 and reads the last 3616. A count
   * of 0 returns an empty array.
   */
  private byte []readLengthBytes(int count)
    throws IOException
  {
    byte []bytes = new byte[Math.min(count, 8192)];
    int filled = 0;
    while (true) {
      // readFully blocks until the gap from filled to the end of the array is read, and throws
      // EOFException if input ends first.
      in.readFully(bytes, filled, bytes.length - filled);
      filled = bytes.length;
      if (filled >= count) {
        return bytes;
      }
      // Long arithmetic keeps 2 * filled from overflowing int before it is capped at count.
      bytes = Arrays.copyOf(bytes, (int)Math.min((long)count, 2L * filled));
    }
  }

  @Override
  public int readInt()
    throws NodeParseError
  {
    try {
      bytesRead += 4;

      return in.readInt();
    }
    catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public short readShort()
    throws NodeParseError
  {
    try {
      bytesRead += 2;

      return in.readShort();
    }
    catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public byte readByte()
    throws NodeParseError
  {
    try {
      bytesRead += 1;

      return in.readByte();
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public long readLong()
    throws NodeParseError
  {
    try {
      bytesRead += 8;
      return in.readLong();
    }
    catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public char readChar()
    throws NodeParseError
  {
    try {
      bytesRead += 2;
      return in.readChar();
    }
    catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }

  @Override
  public boolean readBoolean()
    throws NodeParseError
  {
    try {
      bytesRead += 1;
      return in.readBoolean();
    }
    catch (IOException e) {
      throw new NodeParseError("Read failed: " + e.getMessage());
    }
  }
}
