/*
 * Owns one datagram socket on a fixed port, runs a receive loop on its own thread that copies each
 * datagram and passes it to the registered handler, and sends packets on the same socket, counting
 * bytes and packets per second in both directions. Any I/O failure sets reinitSocket, and the next
 * receive or send goes through checkSocket, which closes and recreates the socket. initialize
 * allocates the receive buffer and should run before the loop starts; the factory calls it before
 * handing the server out. The first non-null handler starts the thread.
 */
package com.sellenia.net.udp;

import com.sellenia.monitor.OperationsPerSecondWatch;
import com.sellenia.util.LocalInetAddressResolver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class DefaultUDPServer implements UDPServer, Runnable {
    private String name;
    private int port;

    private DatagramSocket socket;
    private boolean bindSocket = true;
    private String configuredBindAddress = null;
    /**
     * Starts true so that, if the socket cannot be made in initialize, the first receive or send
     * retries it.
     */
    private boolean reinitSocket = true;
    private boolean active = false;
    private UDPPacketHandler packetHandler;
    private byte[] buf;
    private Logger logger;
    private OperationsPerSecondWatch sentBytesWatch;
    private OperationsPerSecondWatch receivedBytesWatch;
    private OperationsPerSecondWatch sentPacketsWatch;
    private OperationsPerSecondWatch receivedPacketsWatch;
    /**
     * Time of the last logged bind failure, or 0 when none is pending; used to log at most once a
     * minute.
     */
    private long lastBindErrorPrinted = 0;

    /**
     * Without binding, the socket listens on the port on all local addresses.
     */
    public DefaultUDPServer(String name, int port) {
        this(name, port, false, null);
    }

    public DefaultUDPServer(String name, int port, boolean bind, String bindAddress) {
        this.name = name;
        this.port = port;
        this.bindSocket = bind;
        this.configuredBindAddress = bindAddress;
        this.logger = Logger.getLogger("com.sellenia.net.udp." + name.toLowerCase());
        logger.debug("UDPServer " + name + " created, port=" + port + ", bind=" + bindSocket + " addr=" + configuredBindAddress);
        sentBytesWatch = new OperationsPerSecondWatch(name + ": bytes sent/sec", 0, 10*1000, 10*1000, 2000);
        receivedBytesWatch = new OperationsPerSecondWatch(name + ": bytes received/sec", 0, 10*1000, 10*1000, 2000);
        sentPacketsWatch = new OperationsPerSecondWatch(name + ": packets sent/sec", 0, 10, 10, 2000);
        receivedPacketsWatch = new OperationsPerSecondWatch(name + ": packets received/sec", 0, 10, 10, 2000);
    }

    public void setPacketHandler(UDPPacketHandler packetHandler) {
        this.packetHandler = packetHandler;
        // Starts a thread only when not already active; clearing the handler does not stop the
        // loop.
        if (!active && packetHandler != null) start();
    }

    public void initialize() {
        if (initSocket()) reinitSocket = false;
        // 256*256-1 is 65535, the largest value the UDP length field can carry.
        buf = new byte[256*256-1];
    }

    private boolean checkSocket() {
        if (reinitSocket) {
            logger.info("checkSocket trying to init socket...");
            if (initSocket()) {
                reinitSocket = false;
                logger.info("socket reinit ok");
            }
        }
        // True when a usable socket exists.
        return !reinitSocket;
    }

    private void closeOldSocket() {
        if (socket != null) socket.close();
        socket = null;
    }

    private boolean initSocket() {
        // Closes the old socket first so its port is released before rebinding.
        closeOldSocket();
        if(!bindSocket) {
            logger.info("Creating unbound UDP Server socket");
            try {
                // Port 0 lets the system choose a free port.
                socket = new DatagramSocket(port);
                return true;
            } catch (SocketException e) {
                logger.error("Creating socket failed", e);
                return false;
            }
        }
        InetAddress bindAddress = null;
        if (configuredBindAddress != null) {
            logger.info("Trying to bind UDP Server to a configured bind address: " + configuredBindAddress);
            try {
                bindAddress = InetAddress.getByName(configuredBindAddress);
            } catch (UnknownHostException e) {
                logger.warn("Configured UDP Server bind address: " + configuredBindAddress + " was invalid.");
                bindAddress = null;
            }
        }
        // Get bind address from resolved local addresses
        if (bindAddress == null) {
            InetAddress localAddresses[] = LocalInetAddressResolver.resolve();
            if (localAddresses != null) {
                // Falls back to the first resolved local address.
                bindAddress = localAddresses[0];
            }
        }
        if (bindAddress == null) {
            long now = System.currentTimeMillis();
            // E.g. a failure at 0 s is logged, one at 30 s is not, one at 61 s is logged again.
            if (lastBindErrorPrinted == 0 || (now - lastBindErrorPrinted) > 60000) {
                lastBindErrorPrinted = now;
                logger.error("Cannot bind, no valid bind address");
            } // else it was recently printed, ignore it
            return false;
        }
        // A success resets the throttle so the next failure is logged at once.
        lastBindErrorPrinted = 0;
        try {
            logger.info("Creating bound UDP Server socket to address: " + bindAddress);
            socket = new DatagramSocket(port, bindAddress);
            return true;
        } catch (SocketException e) {
            logger.error("Binding to address: " + bindAddress + " failed.", e);
            return false;
        }
    }

    public void start() {
        active = true;
        // Each call starts a new thread; the loop ends when active is cleared.
        new Thread(this).start();    
    }

    public void stop() {
        active = false;
        try {
            // Closing unblocks a pending receive, which throws; the loop then sees active is false
            // and ends.
            if (socket != null) socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Each iteration blocks in receive until a datagram arrives or the socket fails.
     */
    public void run() {
        while (active) receiveUDPPacket();
    }


    public void receiveUDPPacket() {
        // Waits a second when no socket can be made, so the loop does not spin.
        if (!checkSocket()) {
            try { // some sleep in case something is wrong
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            return;
        }
        try {
            // Create datagram packet
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // Listen for datagram packet
            socket.receive(packet);
            buf = packet.getData();
            // The copy is needed because buf is reused by the next receive and would overwrite the
            // data.
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(buf, 0, data, 0, packet.getLength());

            receivedPacketsWatch.addOperation();
            receivedBytesWatch.addOperation(data.length);

            // Handle packet, ignore exceptions in handler
            if (packetHandler != null) {
                try {
                    // For a received packet the socket address is the sender's.
                    packetHandler.handlePacket(data, (InetSocketAddress)packet.getSocketAddress());
                } catch (Exception e) {
                    logger.error("Exception when handling UDP packet: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (java.io.IOException e) {
            // The next loop iteration recreates the socket via checkSocket.
            reinitSocket = true;
            logger.error("socketexception, next time reinit socket");
        } catch (Exception e) {
            logger.error("Exception when receiving UDP packet: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendPacket(byte[] data, SocketAddress address) throws SocketException {
        DatagramPacket packet = null;
        packet = new DatagramPacket(data, data.length, address);
        sendUDPPacket(packet);
    }


    public void sendUDPPacket(DatagramPacket p) {
        // Drops the packet without error when no socket can be made.
        if (!checkSocket()) return;
        try {
            // Counted before sending, so failed sends are counted too.
            sentPacketsWatch.addOperation();
            sentBytesWatch.addOperation(p.getLength());
            socket.send(p);
        } catch (java.io.IOException e) {
            logger.error("ioexception, reinit socket next time");
            reinitSocket = true;
        }
    }

}
