/*
 * Tests UDP delivery through a server built from udp.xml, whose handler registered as echo is an
 * EchoHandler. The test binds a client socket first and publishes its port through a static field,
 * because the handler reads it in start() to set up its reply transfer. Each packet the server
 * receives is recorded with its sender's address and echoed back. The tests check that packets and
 * replies keep their order, and that stopping ends delivery, frees the port and leaves no handler
 * threads.
 */
package com.sellenia.net.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellenia.Server;
import com.sellenia.TestConfig;
import com.sellenia.activity.AbstractExecuter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UDPTest
{
    /** The caller's handler: records each packet with its sender and echoes it. */
    public static class EchoHandler extends AbstractUDPPacketHandler
    {
        /**
         * Static because the server, not the test, creates the handler; it must be set before the
         * server starts.
         */
        static int clientPort;
        /**
         * Synchronized because the test thread reads it while packet parsing adds to it.
         */
        List received = Collections.synchronizedList(new ArrayList());
        private UDPServerFactory factory;
        private UDPDataTransfer transfer;

        public EchoHandler()
        {
            super("echo-handler", "echo");
        }

        public void service(ServiceManager manager) throws ServiceException
        {
            super.service(manager);
            factory = (UDPServerFactory) manager.lookup(UDPServerFactory.ROLE);
        }

        public void start() throws Exception
        {
            super.start();
            // Needs both factory from service() and clientPort, so service must run before start.
            transfer = new UDPDataTransfer(factory.getUDPServer(protocolName), clientPort);
        }

        protected PacketParsing createPacketParsing()
        {
            return new PacketParsing() {
                public void perform() {
                    received.add(new String(data) + " from " + sender.getHostAddress());
                    transfer.sendData(data, sender);
                }
            };
        }
    }

    private Server server;
    private int port;
    private DatagramSocket client;

    @Before
    public void startServer() throws Exception
    {
        port = TestConfig.freePort();
        client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // A two-second timeout makes receive throw SocketTimeoutException instead of blocking
        // forever.
        client.setSoTimeout(2000);
        // Must come before TestConfig.start, because the handler's start() reads it.
        EchoHandler.clientPort = client.getLocalPort();
        server = TestConfig.start("udp.xml", new String[] { "port", Integer.toString(port) });
    }

    @After
    public void stopServer()
    {
        server.stop();
        client.close();
    }

    private void send(String text) throws Exception
    {
        byte[] data = text.getBytes();
        client.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    private String receive() throws Exception
    {
        // A 100-byte buffer is enough for the short test strings, and longer datagrams would be
        // cut off.
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        client.receive(packet);
        // Checks that replies come from the server's own port.
        assertEquals(port, packet.getPort());
        return new String(packet.getData(), 0, packet.getLength());
    }

    @Test
    public void packetsReachTheHandlerInOrderAndRepliesReachTheSender() throws Exception
    {
        EchoHandler handler = (EchoHandler) server.getServiceManager().lookup("echo");
        List expected = new ArrayList();
        // All 20 packets are sent before any reply is read, so ordering is tested under a backlog.
        for (int i = 0; i < 20; i++) {
            send("packet " + i);
            expected.add("packet " + i + " from 127.0.0.1");
        }
        for (int i = 0; i < 20; i++)
            assertEquals("packet " + i, receive());
        assertEquals(expected, handler.received);
    }

    @Test
    public void stopEndsDeliveryAndFreesThePort() throws Exception
    {
        send("first");
        assertEquals("first", receive());
        server.stop();
        ((EchoHandler) server.getServiceManager().lookup("echo")).stop(); // after its server: must not reopen
        Thread.sleep(200);
        send("second");
        try {
            receive();
            assertTrue("delivered after stop", false);
        }
        catch (SocketTimeoutException e) {
        }
        // Binding the same port succeeds only if the stopped server released it.
        new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close();
        // Ten extra slots allow for threads started between activeCount and enumerate.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            assertFalse(threads[i].getName().startsWith("echo-handler"));
        // Restarts so that stopServer has a running server to stop.
        server = TestConfig.start("udp.xml", new String[] { "port", Integer.toString(port) });
    }
}
