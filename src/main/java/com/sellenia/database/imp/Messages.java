package com.sellenia.database.imp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts of the database implementation, read from
 * messages.properties.
 */
class Messages {

    private static final String BUNDLE_NAME = "com.sellenia.database.imp.messages";

    /**
     * Returns the text for the key, or '!' + key + '!' if the bundle or the
     * key is missing.
     */
    static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
