package com.sellenia.net.tcp;

import com.sellenia.activity.ConcurrentWorker;
import com.sellenia.monitor.AverageWatch;
import com.sellenia.net.protocol.GateKeeper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 *
 * A very simple GateKeeper object that runs on a separate thread.
 */

public class DefaultTCPServer implements Runnable, Startable, Serviceable, Configurable {

	private boolean active = true;

	private ServerSocketChannel serverSocket;

	private ConcurrentWorker worker;

	private GateKeeper gatekeeper;

    private int port;

    private String address;

    private int authenticationTimeOut;

    private LinkedList protocols;
    protected Logger logger;

    private static AverageWatch handshakeTime;

    public DefaultTCPServer() {
        protocols = new LinkedList();
        logger = Logger.getLogger("com.sellenia.net.gatekeeper");
        port = 8548; // default
    }

    static {
        handshakeTime = new AverageWatch("Gatekeeper: handshake time", 0, 1000, 1000, 2000);
    }

	/**
	 * Accept loop, run on its own thread by start(). Each accepted socket goes to the worker, so a
	 * slow handshake never holds up the next accept. stop() clears active and closes the channel,
	 * which ends a blocked accept with AsynchronousCloseException; that is logged at debug as a
	 * normal shutdown.
	 */
	public void run() {
		try {
            logger.info("Trying to open server socket at port " + port + "...");
            serverSocket = ServerSocketChannel.open();
            serverSocket.configureBlocking(true); // blocking is ok, since we only have one thread doing accept
            serverSocket.socket().bind(new InetSocketAddress(InetAddress.getByName(address), port));
			while (active) {
                logger.info("Waiting for connection at port " + port + "...");
                final SocketChannel socket = serverSocket.accept();
                logger.info("Got connection from " + socket.socket().getRemoteSocketAddress());
                // create a worker thread executor to handle this socket
                worker.perform(new Runnable() {
                    public void run() {
                        try {
                            SocketAddress addr = socket.socket().getRemoteSocketAddress();
                            socket.socket().setKeepAlive(true);
                            // With SO_LINGER on, close() may block up to 5 seconds while unsent
                            // data is flushed.
                            socket.socket().setSoLinger(true, 5); // in seconds
                            long t1 = System.currentTimeMillis();
                            // On success the socket is left open and nothing here closes it.
                            if (!gatekeeper.shakeHands(socket)) {
                                logger.warn("Handshaking with " + addr + " failed, closing...");
                                socket.close(); // Not shaken
                            }
                            long t2 = System.currentTimeMillis();
                            // Recorded for failed handshakes as well as successful ones. The
                            // elapsed milliseconds are cast to int.
                            handshakeTime.addOperation((int) (t2-t1));
                        }
                        catch (IOException e) {
                            logger.warn("Exception occured", e);
                            try {
                                socket.close();
                            } catch (IOException e2) {
                            }
                        }
                    }
                });
            }
    	    serverSocket.close();
        } catch (AsynchronousCloseException e) {
            logger.debug("Exception occured", e);
        } catch (Exception e) {
            logger.error("Exception occured", e);
        }
	}

    /**
     * service() and configure() must have run first, or the worker, gatekeeper and address are
     * still unset.
     */
    public void start() throws Exception {
		Thread t = new Thread(this, "GateKeeper");
		t.start();
	}

	public void stop() throws Exception {
		active = false;
	    try {	        
            // Null if run() has not opened the channel yet. Closing it unblocks accept() so the
            // loop can end.
            if (serverSocket != null) serverSocket.close();
	    } catch (IOException e) {
	    }
	}

	public void service(ServiceManager manager) throws ServiceException {
        worker = (ConcurrentWorker) manager.lookup(ConcurrentWorker.ROLE);
        gatekeeper = (GateKeeper) manager.lookup(GateKeeper.ROLE);
	}

    public void configure(Configuration conf) throws ConfigurationException {
        Configuration myConf = conf.getChild("gatekeeper");
        Configuration portC = myConf.getChild("port");
        Configuration timeoutC = myConf.getChild("timeout");
        // Keeps the constructor default 8548 when the port element is missing.
        port = portC.getValueAsInteger(port);
        address = myConf.getChild("address").getValue("0.0.0.0");
        // Default is 10*1000 = 10000 ms.
        authenticationTimeOut = timeoutC.getValueAsInteger(10*1000);
    }

}
