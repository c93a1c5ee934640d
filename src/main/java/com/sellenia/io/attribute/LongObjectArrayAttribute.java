/*
 * Per-element hooks for a Long[] field. Each element is written as a presence flag, followed by
 * its long value only when it is non-null, and read back in the same order. This way null slots
 * survive a round trip.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class LongObjectArrayAttribute extends ObjectArrayAttribute
{
  public LongObjectArrayAttribute(Field field)
  {
    super(field);
  }

  protected void writeObject(Object obj, NodeWriter writer)
    throws NodeWriterException
    {
      Long i = (Long) obj;
      if (i == null)
	{
	  // The false flag alone marks a null slot; no value bytes follow it.
	  writer.writeBoolean(false);
	}
      else
	{
	  writer.writeBoolean(true);
	  writer.writeLong(i.longValue());
	}
    }

  protected Object readObject(NodeReader reader)
    throws NodeReaderException
    {
      boolean exists = reader.readBoolean();
      if (exists)
	{
	  return new Long(reader.readLong());
	}
      else
	{
	  return null;
	}
    }

  public void visit(AttributeVisitor visitor)
    {
      visitor.visit(this);
    }

  public boolean updateCheckSum
    (Object array, int index, CheckSum checkSum, Context context)
    throws Exception
    {
      Long i = (Long) Array.get(array,index);
      if (i == null) {
	// The cast selects the Object overload of update for a null element instead of a numeric one.
	checkSum.update((Object)null);
      }
      else {
	checkSum.update(i.longValue());
      }
      
      return true;
    }

}
