/*
 * Runs the client side of a challenge-response handshake over a socket channel, using Handshaker
 * to send and parse the message lines. The server's HELLO must supply a random challenge; the
 * client answers with its own random key, then sends TALK with the protocol name, version,
 * encoding, "MD5" and a checksum built from the server's challenge, password and mandate checksum.
 * The server must echo the first four TALK parameters and return a checksum over the client's key,
 * so each side proves it knows the password. Any step that fails logs an error and returns false.
 */
package com.sellenia.net.util;

import com.sellenia.security.Mandate;
import com.sellenia.security.SecurityUtil;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Generic handshake between YaxClient and YaxServer.
 * 
 */
public class HandshakeUtil {

    private static Logger logger = Logger.getLogger("com.sellenia.net.handshake");

    /**
     * Authenticates to YAX service.
     * 
     * @param socketChannel
     *            channel.
     * @param protocolName
     *            protocol name.
     * @param protocolVersion
     *            protocol version.
     * @param encoding
     *            encoding.
     * @param password
     *            password.
     * @param mandate
     *            security mandate.
     * @param timeout
     *            timeout passed to the message reads.
     * @return true, if handshake succeeds.
     * @throws IOException
     *             if reading from the channel fails.
     */
    public static boolean shakeHands(SocketChannel socketChannel, String protocolName,
        int protocolVersion, String encoding, String password, Mandate mandate, int timeout)
        throws IOException {

        logger.debug("Authenticating... mandate=" + mandate);

        Handshaker handshaker = new Handshaker(socketChannel);

        if (!handshaker.waitMessage("HELLO", timeout)) {
            logger.error("YAX server not responding properly");
            return false;
        }

        // The HELLO has to carry exactly two attributes, because the second one (index 1) is the
        // server's random challenge used for the checksum below.
        if (handshaker.getAttributes().size() != 2) {
            logger.error("YAX server not responding properly");
            return false;
        }

        String rand1 = (String) handshaker.getAttributes().get(1);
        String rand2 = SecurityUtil.createRandomKey();
        // The reply carries "1" and a fresh random key that the server has to answer with its own
        // checksum; the mandate properties follow as key="value" pairs.
        handshaker.sendMessage("HELLO", new String[] { "1", rand2 }, mandate.getProperties());
        String checkSum = SecurityUtil.createCheckSum(rand1, password, mandate.getCheckSum());

        // The first four entries are compared with the server's echo at 557; the checksum over
        // rand1 proves the password to the server.
        String[] params = new String[] { protocolName, Integer.toString(protocolVersion), encoding,
            "MD5", checkSum };
        handshaker.sendMessage("TALK", params, null);

        String msg = handshaker.readNextMessage(timeout);
        if ((msg == null) || !msg.equals("TALK")) {
            logger.error("Authentication failed: " + handshaker.getAttributes());
            return false;
        }

        // A valid TALK reply has five attributes: the four echoed parameters followed by the
        // server's checksum.
        ArrayList tmp = handshaker.getAttributes();
        if (tmp.size() != 5) {
            logger.error("YAX server not responding propertly, TALK attrs: " + tmp);
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (!tmp.get(i).equals(params[i])) {
                logger.error("YAX server does not supported requested protocol: " + tmp);
                return false;
            }
        }

        // The same checksum function is applied to rand2, so a matching value shows the server
        // holds the same password and mandate checksum.
        String localCheck = SecurityUtil.createCheckSum(rand2, password, mandate.getCheckSum());
        if (!localCheck.equals(tmp.get(4))) {
            logger.error("YAX server failed authentication! checksum: " + tmp.get(4)
                + " expected: " + localCheck);
            return false;
        }

        logger.info("Authentication OK");
        return true;
    }
}
