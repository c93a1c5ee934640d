/*
 * Records session traffic in two files under a "log" directory relative to the working directory:
 * sniff.txt holds the bytes decoded as UTF-8, and sniffx.txt holds them as a hex dump. Each
 * session gets two SessionSniffer channels labelled "FROM:" or "TO:" with the session name. Every
 * write logs a timestamp, the byte count or EOF, and the label to both files. Both log methods are
 * synchronized on the sniffer, so entries from different sessions do not interleave within a file.
 */
package com.sellenia.net.protocol;

import com.sellenia.net.session.ChannelSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Implementation of {@link ProtocolSniffer ProtocolSniffer} that logs session traffic
 * as text and as a hex dump into files in the "log" directory.
 */
public class DefaultProtocolSniffer implements ProtocolSniffer
{
    private File logDir;

    private PrintStream txtOutput;

    private PrintStream hexaOutput;
    
    private HashMap sniffers = new HashMap();
    
    final Charset utf8 = Charset.forName( "UTF-8" ); 
    final DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.FULL );
    
    /**
     * Bytes per hex-dump row.
     */
    private int rowSize = 40;
    
    public DefaultProtocolSniffer()
    {
        // Both files are opened without append, so each new sniffer starts them empty.
        logDir = new File( "log" );
        logDir.mkdirs();
        try
        {
            txtOutput = new PrintStream( new BufferedOutputStream( new FileOutputStream( new File( logDir, "sniff.txt" ))));
            hexaOutput = new PrintStream( new BufferedOutputStream( new FileOutputStream( new File( logDir, "sniffx.txt" ))));
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    public WritableByteChannel createInputSniffer( ChannelSession session )
    {
		return new SessionSniffer( "FROM: "+session.getName() );
    }
	
    public WritableByteChannel createOutputSniffer( ChannelSession session )
    {
		return new SessionSniffer( "TO: "+session.getName() );
    }
	
    synchronized void writeTextLog( String header, ByteBuffer buf )
    {
		try 
		{
			final long timestamp = System.currentTimeMillis();
			// Header line layout: "#", then the date, then the remaining byte count or "EOF", then
			// the label, separated by tabs.
			txtOutput.println( "# "+dateFormat.format( new Date( System.currentTimeMillis() ))+"\t"+(buf != null ? Integer.toString( buf.remaining() ) : "EOF")+"\t"+header );
			if ( buf != null )
			{
				// Decoding consumes the buffer, so SessionSniffer.write restores its position
				// before the hex dump.
				final CharBuffer content = utf8.decode( buf );
				txtOutput.println( content.toString() );
			}
			txtOutput.flush();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
    }

    synchronized void writeHexadumpLog( String header, ByteBuffer buf )
    {
		try 
		{
			final long timestamp = System.currentTimeMillis();
			hexaOutput.println( "# "+dateFormat.format( new Date( System.currentTimeMillis() ))+"\t"+(buf != null ? Integer.toString( buf.remaining() ) : "EOF")+"\t"+header );
			if ( buf != null )
			{
				// pos counts bytes in the current row and count is the offset of the byte in the
				// buffer. Example: 100 bytes with rowSize 40 give rows starting at offsets 0, 40
				// and 80, with 20 bytes in the last row.
				int pos = 0;
				int count = 0;
				while ( buf.remaining() > 0 )
				{
					int b = buf.get();
					if ( pos == 0 )
					{
						String posStr = Integer.toString( count );
						hexaOutput.print( posStr );
						// Pads the offset to seven characters before the colon, so "0" gets six
						// spaces and "40" gets five.
						for ( int i=posStr.length() + 1; i < 8; i++ ) hexaOutput.print( ' ' );
						hexaOutput.print( ':' );
					}
					hexaOutput.print( ' ' );
					// get() yields a signed byte, so it is shifted into 0..255: -16 becomes 240
					// and prints as "f0".
					if ( b < 0 ) b += 256;
					hexaOutput.print( Integer.toHexString(( b >> 4 ) & 0xf));
					hexaOutput.print( Integer.toHexString(  b & 0xf));
					pos++;
					if ( pos >= rowSize )
					{
						hexaOutput.println();
						pos = 0;
					}
					count++;
				}
				hexaOutput.println();
			}
			hexaOutput.flush();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
    }
	
	class SessionSniffer implements WritableByteChannel
	{
		String header;
		
		SessionSniffer( String header )
		{
			this.header = header;
		}

		/**
		 * A null buffer logs an EOF entry to both files and returns -1. Otherwise both logs read
		 * from the same start position, and the position is restored afterwards, so the caller's
		 * buffer is left unconsumed and the return is its remaining count.
		 */
		public int write( ByteBuffer src ) throws IOException
		{
			if ( src == null )
			{
				writeTextLog( header, null );
				writeHexadumpLog( header, null );
				return -1;
			}
			else
			{
				int pos = src.position();
				writeTextLog( header, src );
				src.position( pos );
				writeHexadumpLog( header, src );
				src.position( pos );
				return src.remaining();
			}
		}

		public void close() throws IOException
		{
		}

		public boolean isOpen()
		{
			return false;
		}
	}
}
