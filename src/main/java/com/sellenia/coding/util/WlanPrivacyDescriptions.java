package com.sellenia.coding.util;

public class WlanPrivacyDescriptions {

    private static final String ENABLED = "Enabled";
    private static final String DISABLED = "Disabled";

    /**
     * Returns the description of the security status of the WLAN network
     */
    public static String getDescription (int code)
    {
        switch (code) {
            case 0:
                return DISABLED;
            case 1:
                return ENABLED;

            default:
                // An unknown code prints a stack trace and still returns a value instead of
                // throwing.
                new Exception("Invalid security status: " + code).printStackTrace();
                return "N/A";

        }
    }
    
    /**
     * Returns the security status code from the given security status description
     */
    public static int getCode (String description)
    {
        // Unknown text, including "N/A", gives -1. A null description throws NullPointerException.
        if (description.equals(DISABLED)) {
            return 0;
        } else if (description.equals(ENABLED)) {
            return 1;            
        } else {
            return -1;
        }
    }

    public static String getLocalizedDescription(String description) {
        // The key is built from the English text, for example "WlanPrivacyDescriptions.Enabled".
        return Messages.getString("WlanPrivacyDescriptions." + description, description);
    }
}
