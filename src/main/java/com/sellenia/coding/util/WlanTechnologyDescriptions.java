/*
 * Maps WLAN technology codes 0 to 3 to 802.11 variant names and back. getDescription gives "N/A"
 * for any other code, and getCode gives -1 for any unknown name, so the two are inverses only over
 * the four known values.
 */
package com.sellenia.coding.util;

public class WlanTechnologyDescriptions {

    /**
     * Returns the description of the WLAN technology
     */
    public static String getDescription (int code)
    {
        String wlanTechnology = null;
        switch (code) {
            case 0:
                wlanTechnology = "802.11";
                break;
            case 1:
                wlanTechnology = "802.11b";
                break;
            case 2:
                wlanTechnology = "802.11a";
                break;
            case 3:
                wlanTechnology = "802.11g";
                break;
            // Any other code, including negatives, falls to "N/A" rather than failing.
            default:
                wlanTechnology = "N/A";
                break;
        }
        return wlanTechnology;
    }
    
    /**
     * Returns the WLAN technology code from the given WLAN technology description
     */
    public static int getCode (String description)
    {
        // Matching is exact and case-sensitive; a null description throws NullPointerException.
        if (description.equals("802.11")) {
            return 0;
        } else if (description.equals("802.11b")) {
            return 1;            
        } else if (description.equals("802.11a")) {
            return 2;            
        } else if (description.equals("802.11g")) {
            return 3;            
        } else {
            return -1;
        }
    }
}
