/*
 * Contract for a UDP endpoint that hands incoming datagrams to one handler, sends datagrams and
 * reports its port.
 */
package com.sellenia.net.udp;

import java.net.SocketAddress;
import java.net.SocketException;

public interface UDPServer {
    public static final String ROLE = UDPServer.class.getName();

    public void setPacketHandler(UDPPacketHandler packetHandler);

    public void sendPacket(byte[] data, SocketAddress address) throws SocketException;

    public int getPort();
}
