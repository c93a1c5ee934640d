package com.sellenia.coding.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts of the coding utilities, read from messages.properties.
 */
class Messages {

    private static final String BUNDLE_NAME = "com.sellenia.coding.util.messages";

    /**
     * Returns the text for the key, or defaultValue if the bundle or the key
     * is missing.
     */
    static String getString(String key, String defaultValue) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }
}
