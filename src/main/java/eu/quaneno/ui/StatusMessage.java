/*
 * One status bar entry owned by a StatusMessageList: its text, progress maximum and value,
 * rotation delay and a blink flag. Changing the text or progress asks the parent to refresh the
 * display if this entry is current. setMax and setBlinking only store the value, and remove
 * detaches the entry from its parent.
 */
package eu.quaneno.ui;

import eu.quaneno.plus.Utils;

public class StatusMessage {
    // fields
    private boolean blinking;
    private long delay;
    private int max;
    private final StatusMessageList parent;
    private int progress;
    private String text; // The message rendered in a status bar

    // constructors
    public StatusMessage(StatusMessageList parent, String statusBarText, int perCentMax, int perCentProgress, long statusRotateInterval) {
        // A parent is required because the setters and remove call back into it.
        Utils.checkNonNull(parent, "Parent cannot be null");
        this.parent = parent;
        this.text = statusBarText;
        max = perCentMax;
        progress = perCentProgress;
        delay = statusRotateInterval;
    }

    // public methods

    public long getDelay() { return delay; }

    public int getMax() { return max; }

    public int getProgress() { return progress; }

    public String getText() { return text; }

    public boolean isBlinking() { return blinking; }

    public void remove() {
        parent.remove(this);
    }

    public void setBlinking(boolean blinking) {
        this.blinking = blinking;
    }


    /**
     * Maximum progress value.
     *
     * @param max numeric value
     */

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int newProgress) {
        progress = newProgress;
        parent.updateStatusMessageIfCurrent(this);
    }

    public void setText(String newText) {
        text = newText;
        parent.updateStatusMessageIfCurrent(this);
    }

}
