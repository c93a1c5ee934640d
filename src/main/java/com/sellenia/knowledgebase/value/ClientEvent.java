/*
 * Event value carrying a numeric level and cause plus optional key and extra text, with no setters
 * of its own. Copies, equality and text output all use these four fields.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class ClientEvent extends EventValue {
    private int level;
    private int cause;
    private String key;
    private String extraInfo;

    public ClientEvent() {
    }

    /**
     * Leaves key and extraInfo null; equals treats a null field as equal only to another null.
     */
    public ClientEvent(int level, int cause) {
        this(level, cause, null, null);
    }

    public ClientEvent(int level, int cause, String key, String extraInfo) {
        this.level = level;
        this.cause = cause;
        this.key = key;
        this.extraInfo = extraInfo;
    }

    public int getLevel() {
        return level;
    }

    public int getCause() {
        return cause;
    }

    public String getKey() {
        return key;
    }

    
    public String getExtraInfo() {
        return extraInfo;
    }

    
    public Value createCopy() {
        return new ClientEvent(level, cause, key, extraInfo);
    }

    public String toString() {
        return "CLIENT_EVENT" + " cause: " + cause + " level:" + level +
            " key: " + key + " extraInfo: " + extraInfo;
    }

    /**
     * Sums level and cause only; events that are equal share both, so equal events hash alike even
     * though key and extraInfo are left out.
     */
    public int hashCode() {
        return level + cause;
    }

    public boolean equals(Object o) {
        // Accepts an object of this event's runtime class or a subclass of it, then compares
        // fields, treating two null strings as equal.
        if (!getClass().isInstance(o)) {
            return false;
        }
        ClientEvent event = (ClientEvent)o;
        if (level != event.level || cause != event.cause) {
            return false;
        }
        if ((key == null && event.key != null) ||
            (key != null && !key.equals(event.key))) {
            return false;
        }
        if ((extraInfo == null && event.extraInfo != null) ||
            (extraInfo != null && !extraInfo.equals(event.extraInfo))
            ) {
            return false;
        }
        return true;
    }
}
