/*
 * Writes objects to the connection's socket channel through a binary channel writer when the
 * encoding is exactly "binary", or through a text channel writer otherwise. initialize creates
 * that writer, so it must run before doWrite, and each doWrite encodes one object and flushes it
 * at once.
 */
package com.sellenia.database.remote;

import com.sellenia.io.Context;
import com.sellenia.io.binary.BinaryByteChannelWriter;
import com.sellenia.io.nio.AbstractByteChannelWriter;
import com.sellenia.io.text.TextByteChannelWriter;
import com.sellenia.io.text.TextContext;
import com.sellenia.net.connection.BufferedConnectionWriter;
import com.sellenia.net.connection.Connection;

import java.io.OutputStream;

public class DatabaseConnectionWriter extends BufferedConnectionWriter {

    private AbstractByteChannelWriter writer;
    private Context context;
    private String encoding;

    public DatabaseConnectionWriter(Connection connection, Context context, String encoding) {
        super(connection);
        setName ( "DBWriter" );
        this.context = context;
        this.encoding = encoding;
    }


    public void initialize(Connection connection) {
      if (context==null) {
          logger.error("DBConnectionWriter, context=null!");
      }
      if (encoding.equals("binary")) {
          this.writer = new BinaryByteChannelWriter(context, connection.getSocketChannel()); }
      else {
          writer = new TextByteChannelWriter((TextContext)context, connection.getSocketChannel());}
      super.initialize(connection);
    }

    protected boolean                          outputReady()
    {
        // Always reports ready, because output goes straight to the channel writer rather than
        // through a stream.
        return true;
    }

    protected void                          setOutput(OutputStream output) {
    }

    protected void doWrite(Object data) {
       try {
         if (logger.isDebugEnabled()) {
           logger.debug("Writing "+data);
          }
         // The byte count read before writing is discarded; only the count taken after flushing is
         // logged.
         writer.getWrittenBytes();
         writer.write(data);
         writer.flush();
         long after=writer.getWrittenBytes();
         if (logger.isDebugEnabled()) {
           logger.debug("Bytes written: "+after);
         }
       }catch(Exception e) {
         // Failures are logged and swallowed here, so the caller is not told that the object may
         // not have been sent.
         logger.error("DatabaseConnectionWriter.doWrite failed: "+e.getMessage(),e);
       }
    }

}
