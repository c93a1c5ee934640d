/*
 * Reads whole objects from the connection's socket channel, using a binary channel reader when the
 * encoding is exactly "binary" and a text channel reader otherwise. initialize must run before
 * doRead, since the channel reader is created there, and each doRead resets that reader before
 * decoding the next object.
 */
package com.sellenia.database.remote;

import com.sellenia.io.Context;
import com.sellenia.io.binary.BinaryByteChannelReader;
import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.io.text.TextByteChannelReader;
import com.sellenia.io.text.TextContext;
import com.sellenia.net.connection.AbstractConnectionReader;
import com.sellenia.net.connection.Connection;

import java.io.InputStream;

public class DatabaseConnectionReader extends AbstractConnectionReader {



    Context context;
    AbstractByteChannelReader reader;
    String encoding;

    public DatabaseConnectionReader(Connection connection, Context context, String encoding) {
        super(connection);
        setName ( "DBReader" );
        this.context = context;
        this.encoding = encoding;
    }



    public void initialize(Connection connection) {
        if (context==null) {
          logger.debug("DBConnectionReader, context=null!");
        }
        if (encoding.equals("binary")) {
          reader = new BinaryByteChannelReader(context, connection.getSocketChannel() ); }
        else {
          // Any other encoding needs a TextContext, and a context of another type fails this cast.
          reader = new TextByteChannelReader((TextContext)context,connection.getSocketChannel());
        }
        reader.setRandomAccess(false);
        reader.setLinking(false);
        super.initialize(connection);
    }


    /**
     * Left empty because input comes from the socket channel reader, not from a stream.
     */
    protected void setInput(InputStream input) {}


    protected Object doRead() throws Exception {
        /*
          Reads the next object from the socket channel.
        */
        try {
           reader.reset();
          logger.debug("doRead called");
          Object node = reader.readNode();
           logger.debug("Read "+node);
          return node;
        }catch(Exception e) {
           logger.debug("DatabaseConnectionReader.doRead failed: "+e.getMessage(),e);
           // Rethrown after logging, so the caller still sees the read failure.
           throw e;
         }
    }


}
