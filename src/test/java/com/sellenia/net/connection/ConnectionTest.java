/*
 * Tests LineConnection against a local ServerSocket. A connection opened from host and port
 * reopens each time the peer closes it. A connection built on an existing socket is closed by its
 * own observer as soon as it opens.
 */
package com.sellenia.net.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A LineConnection to a local peer, as the connection thread opens, loses and closes it. */
public class ConnectionTest
{
    @Test(timeout = 60000)
    public void reconnectsAfterThePeerClosesAndClosesFromItsObserver() throws Exception
    {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        LineConnection connection = new LineConnection("127.0.0.1", server.getLocalPort());
        connection.setInterval(100);
        connection.initialize();
        connection.start();
        // Twenty cycles: accept, wait until the connection reports open, then drop the peer so it
        // must reconnect.
        for (int i = 0; i < 20; i++) {
            Socket peer = server.accept();
            assertTrue(connection.waitUntilOpen(5000));
            peer.close();
        }
        connection.close();
        server.close();

        // an observer that closes the connection as soon as it opens
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        Connection closing = new LineConnection(client);
        closing.initialize();
        closing.addObserver(new ConnectionObserver() {
            public void connectionFailure(Connection c, int mode, Exception e) {
            }
            public void connectionOpen(Connection c) {
                c.close();
            }
            public void connectionClosed(Connection c) {
            }
        });
        closing.start();
        peer.setSoTimeout(5000);
        // End of stream at the peer shows the observer's close reached the socket.
        assertEquals(-1, peer.getInputStream().read());
        server.close();
    }
}
