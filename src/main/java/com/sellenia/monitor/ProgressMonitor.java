package com.sellenia.monitor;

/**
 * Follows the progress of a long task: the task sets a note and a range,
 * reports progress values in that range and closes the monitor when done.
 */
public interface ProgressMonitor {

    /**
     * Sets the note describing the current phase of the task.
     */
    void setNote(String note);

    /**
     * Sets the progress value of the start of the task.
     */
    void setMinimum(int minimum);

    /**
     * Sets the progress value of the end of the task.
     */
    void setMaximum(int maximum);

    /**
     * Sets the current progress value.
     */
    void setProgress(int progress);

    /**
     * Ends the monitoring: the task is done.
     */
    void close();
}
