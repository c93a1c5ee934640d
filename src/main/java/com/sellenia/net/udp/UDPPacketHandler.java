/*
 * Callback a UDP server invokes with each received datagram's bytes and sender.
 */
package com.sellenia.net.udp;

import java.net.InetSocketAddress;

public interface UDPPacketHandler {

    public void handlePacket(byte[] packetData, InetSocketAddress sender);
}
