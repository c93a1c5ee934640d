/*
 * Declares checks of a challenge reply, a password and a mandate checksum, plus creation of a
 * checksum from a random key, mandate properties and a given digest.
 */
package com.sellenia.security;

import java.security.MessageDigest;
import java.util.Properties;

public interface AuthenticationService {
    final String ROLE = AuthenticationService.class.getName();

    boolean checkAuthenticationReply(String randomKey, String checkSum, Properties mandate);

    boolean checkAuthenticationReply(String randomKey, String checkSum, Properties mandate, MessageDigest md);

    boolean checkPassword(String password);

    boolean checkMandate(String checkSum, Properties mandate);

    String createCheckSum(String randomKey, Properties mandate, MessageDigest md);
}
