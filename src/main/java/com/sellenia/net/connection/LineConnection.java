package com.sellenia.net.connection;

import java.net.Socket;

/**
 * This is a basic connection that will 
 * connect to the machine and port given.  It relays
 * everything that it reads to its handlers and
 * writes on requests.  It will reconnect
 * itself.  If you wish to create
 * specialized reader and writer you must implement
 * your own version of this class, This class is 
 * a simple proxy for expansions within packages or
 * external projects. 
 * 
 */
public class LineConnection extends Connection
{	
	/**
	 * Constructor for the creation of the LineConnection
	 * 
	 * @param host the machine to make the connection to
	 * @param port which port to connect to
	 */
	public LineConnection(String host, int port) {		
		super(host,port);
	}
	
	/**
	 * Constructor which is used with already open socket
	 * 
	 * @param socket the connected socket
	 */
	public LineConnection(Socket socket) {		
		super(socket);
	}
	
	/**
	 * Create reader for this connection
	 * 
	 * @return LineReader
	 */
	public ConnectionReader createReader() {
		// Called once from initialize; the reader is reused across reconnects.
		return new LineReader(this);
	}

	/**
	 * Create a writer for this connection
	 * 
	 * @return LineWriter
	 */
	public ConnectionWriter createWriter() {
		// Called once from initialize; the writer is reused across reconnects and keeps its queue.
		return new LineWriter(this);
	}
}
