/*
 * Sends byte arrays through a shared UDP server to a fixed client port at a given address.
 */
package com.sellenia.net.udp;

import com.sellenia.net.util.DataTransfer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDPDataTransfer implements DataTransfer {

    private UDPServer udpServer;
    private int clientPort;

    public UDPDataTransfer(UDPServer udpServer, int clientPort) {
        this.udpServer = udpServer;
        this.clientPort = clientPort;
    }

    public void sendData(byte[] data, InetAddress address) {
        try {
            // Uses the address literal, so no name lookup occurs; on a SocketException the data is
            // dropped without notice.
            udpServer.sendPacket(data, new InetSocketAddress(address.getHostAddress(), clientPort));
        } catch (SocketException e) {
        }
    }
}
