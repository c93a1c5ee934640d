/*
 * Creates the binary channel reader and writer under the encoding name "binary", handing each the
 * channel and context it is given.
 */
package com.sellenia.io.binary;

import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.io.nio.AbstractByteChannelWriter;
import com.sellenia.io.nio.AbstractEncodingFactory;
import com.sellenia.io.text.TextContext;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class BinaryEncodingFactory
  extends AbstractEncodingFactory
{
  public BinaryEncodingFactory() {
    // The name passed to the superclass identifies this encoding.
    super("binary");
  }

  @Override
  public AbstractByteChannelReader createReader(ReadableByteChannel in, TextContext context) {
    return new BinaryByteChannelReader(context, in);
  }

  @Override
  public AbstractByteChannelWriter createWriter(WritableByteChannel out, TextContext context) {
    return new BinaryByteChannelWriter(context, out);
  }
}
