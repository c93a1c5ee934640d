package com.sellenia.util.switches;

/**
 * Thread-safe on/off switch, initially off. Subclasses are notified through
 * switchChanged when the state actually changes.
 */
public class DefaultSwitch {

    private boolean on = false;

    public DefaultSwitch() {
    }

    public synchronized void switchOn() {
        if (!on) {
            on = true;
            switchChanged(true);
        }
    }

    public synchronized void switchOff() {
        if (on) {
            on = false;
            switchChanged(false);
        }
    }

    /**
     * Called (holding the switch's lock) when the state has changed.
     */
    protected void switchChanged(boolean newStatus) {
    }
}
