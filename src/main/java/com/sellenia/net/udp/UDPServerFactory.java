/*
 * Contract for obtaining the UDP server for a protocol name; ROLE is its lookup key.
 */
package com.sellenia.net.udp;

public interface UDPServerFactory {
    public static final String ROLE = UDPServerFactory.class.getName();

    public UDPServer getUDPServer(String protocol);
}
