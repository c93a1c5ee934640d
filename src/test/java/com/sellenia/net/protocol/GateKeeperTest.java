/*
 * Starts a server from gatekeeper.xml on a free port and registers a "test" protocol, version 1,
 * whose startSession stores the socket in started. Tests then connect either through HandshakeUtil
 * or by writing the handshake lines by hand in talk(), which returns the server's one-line answer
 * to TALK. They check that stopping the server closes the port, that a correct password starts a
 * session and a wrong one does not, and which FAILURE codes come back for a wrong password, an
 * unknown protocol, an unknown encoding and a silent client.
 */
package com.sellenia.net.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellenia.Server;
import com.sellenia.TestConfig;
import com.sellenia.io.nio.EncodingService;
import com.sellenia.io.text.TextContext;
import com.sellenia.net.util.HandshakeUtil;
import com.sellenia.security.Mandate;
import com.sellenia.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GateKeeperTest
{
    private Server server;
    private int port;
    /**
     * Set on a server thread by the protocol's startSession; tests poll it until it is no longer
     * null.
     */
    private SocketChannel started;

    @Before
    public void startServer() throws Exception
    {
        port = TestConfig.freePort();
        server = TestConfig.start("gatekeeper.xml", new String[] { "port", Integer.toString(port) });
        AbstractProtocol protocol = new AbstractProtocol("test", 1) {
            // The test protocol supplies no text context.
            protected TextContext createContext() { return null; }
            public void startSession(SocketChannel socket, int version, String encoding, Properties mandate) {
                started = socket;
            }
        };
        // Only the encoding service is given to the protocol; the second service is null.
        protocol.setServices((EncodingService) server.getServiceManager().lookup(EncodingService.ROLE), null);
        ((GateKeeper) server.getServiceManager().lookup(GateKeeper.ROLE)).registerProtocol(protocol);
        // Connecting once blocks until the gate keeper accepts, so tests do not race startup.
        connect().close();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private Socket connect() throws Exception
    {
        // Attempts 0 to 50 sleep 100 ms after a refusal and attempt 51 rethrows, about five
        // seconds in all.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            }
            catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Performs the client side by hand and returns the server's reply to TALK. */
    private String talk(String protocol, String encoding, String password) throws Exception
    {
        Socket socket = connect();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String hello = in.readLine();
        // "<HELLO 1 " is nine characters, so for "<HELLO 1 xyz>" the server's random text is "xyz"
        // without the closing ">".
        String rand1 = hello.substring(9, hello.length() - 1);
        OutputStream out = socket.getOutputStream();
        // The client's own HELLO is followed by TALK with protocol, version 1, encoding, "MD5" and
        // the checksum of the server's random text with the password.
        out.write(("<HELLO 1 abc>\r\n<TALK " + protocol + " 1 " + encoding + " MD5 "
            + SecurityUtil.createCheckSum(rand1, password, "") + ">\r\n").getBytes("UTF-8"));
        // One line comes back: TALK echoed on success, or FAILURE with a code.
        String reply = in.readLine();
        socket.close();
        return reply;
    }

    @Test
    public void stopClosesThePort() throws Exception
    {
        server.stop();
        // After stop and a 200 ms pause, a new connection must be refused.
        Thread.sleep(200);
        try {
            new Socket("127.0.0.1", port).close();
            fail("still accepting after stop");
        }
        catch (java.net.ConnectException e) {
        }
        // Started again so the After method has a running server to stop.
        server = TestConfig.start("gatekeeper.xml", new String[] { "port", Integer.toString(port) });
    }

    @Test
    public void handshakeStartsTheSession() throws Exception
    {
        SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
        Mandate mandate = new Mandate();
        // The user name holds a non-ASCII character.
        mandate.setProperty("user", "Jos\u00e9");
        assertTrue(HandshakeUtil.shakeHands(channel, "test", 1, "binary", "secret", mandate, 1000));
        // Polls up to 50 times at 100 ms for startSession to run.
        for (int i = 0; started == null && i < 50; i++)
            Thread.sleep(100);
        assertTrue(started != null);
        channel.close();

        channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
        // With the wrong password shakeHands returns false.
        assertFalse(HandshakeUtil.shakeHands(channel, "test", 1, "binary", "wrong", new Mandate(), 1000));
        channel.close();
    }

    @Test
    public void failuresCarryTheProtocolCodes() throws Exception
    {
        assertTrue(talk("test", "binary", "secret").startsWith("<TALK test 1 binary MD5 "));
        // "deployed" is accepted too, although this test registers only "test".
        assertTrue(talk("deployed", "binary", "secret").startsWith("<TALK deployed 1 binary MD5 "));
        // Code 0 comes back for a wrong password, 2 for an unknown protocol and 3 for an unknown
        // encoding.
        assertEquals("<FAILURE 0>", talk("test", "binary", "wrong"));
        assertEquals("<FAILURE 2>", talk("other", "binary", "secret"));
        assertEquals("<FAILURE 3>", talk("test", "morse", "secret"));

        // a client that sends nothing gets a timeout failure
        Socket silent = connect();
        // The first readLine takes the HELLO; the FAILURE 6 timeout must arrive within the
        // five-second read timeout.
        silent.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(silent.getInputStream(), "UTF-8"));
        in.readLine();
        assertEquals("<FAILURE 6>", in.readLine());
        silent.close();
    }
}
