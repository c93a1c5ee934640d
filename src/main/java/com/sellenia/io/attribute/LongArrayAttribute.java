/*
 * Maps a long[] field onto ArrayAttribute's per-element hooks: createArray allocates the primitive
 * array, and write, read and updateCheckSum each move one long at the given index through
 * java.lang.reflect.Array. Each hook handles a single index; the array comes from the caller.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class LongArrayAttribute extends ArrayAttribute
{
  public LongArrayAttribute(Field field)
  {
    super(field);
  }

  protected Object createArray(int length)
  {
    // The element type has to suit the getLong and setLong calls below, which fail with
    // IllegalArgumentException on a non-primitive array.
    return new long[length];
  }

  protected void write(Object array, int index,
		       NodeWriter writer)
       throws Exception
    {
      writer.writeLong(Array.getLong(array,index));
    }


  protected void read(Object array, int index,
		      NodeReader reader)
       throws Exception, NodeReaderException
    {
      Array.setLong(array,index,reader.readLong());
    }
  

  public void visit(AttributeVisitor visitor)
    {
      visitor.visit(this);
    }


  public boolean updateCheckSum
    (Object array, int index, CheckSum checkSum, Context context)
    throws Exception
    {
      checkSum.update(Array.getLong(array,index));
      
      return true;
    }
}
