package com.sellenia.net.util;

import java.net.InetAddress;

/**
 * Sends blocks of data to network addresses.
 */
public interface DataTransfer {

    public void sendData(byte[] data, InetAddress address);
}
