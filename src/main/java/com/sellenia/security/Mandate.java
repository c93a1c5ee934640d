/*
 * Holds a mandate as a mutable set of string properties together with its checksum string; the
 * no-argument form starts with empty properties and an empty checksum.
 */
package com.sellenia.security;

import java.util.Properties;

public class Mandate {
    private Properties properties;
    private String checkSum;

    public Mandate() {
        properties = new Properties();
        checkSum = "";
    }

    public Mandate(Properties properties, String checkSum) {
        // The given Properties object is kept by reference, so later setProperty calls also change
        // the caller's object.
        this.properties = properties;
        this.checkSum = checkSum;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String toString() {
        return "Mandate(" + properties + "," + checkSum + ")";
    }
}
