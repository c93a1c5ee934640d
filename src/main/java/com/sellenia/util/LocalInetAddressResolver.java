package com.sellenia.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Resolves the usable (non-loopback, non-link-local) addresses of the local
 * network interfaces, IPv4 addresses first. Only enumerates the local
 * interfaces, makes no network calls.
 */
public final class LocalInetAddressResolver {

    private static Logger logger = Logger.getLogger(LocalInetAddressResolver.class);

    /**
     * Returns the local addresses, the preferred one first, or
     * <code>null</code> (never an empty array) if none was found.
     */
    public static InetAddress[] resolve() {
        ArrayList ipv4 = new ArrayList();
        ArrayList others = new ArrayList();
        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() may return null when no interface is found.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
                Enumeration addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address) {
                        ipv4.add(address);
                    } else {
                        others.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            // After a failure, whatever was collected is still returned, or null if nothing was.
            logger.warn("Cannot enumerate local network interfaces", e);
        }
        // The IPv4 addresses come first and the others follow, each in enumeration order.
        ipv4.addAll(others);
        // Callers must check for null; an empty array is never returned.
        if (ipv4.isEmpty()) {
            return null;
        }
        return (InetAddress[]) ipv4.toArray(new InetAddress[ipv4.size()]);
    }
}
