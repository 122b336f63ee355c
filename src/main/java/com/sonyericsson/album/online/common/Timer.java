package com.sonyericsson.album.online.common;

/**
 * Interface for simple time logic. Main purpose is to have a simple abstract usage for time
 * comparison logic.
 */
public interface Timer {

    /**
     * Compares against a target date.
     * @param target for comparison
     * @return true if target has passed
     */
    public boolean hasPassed(long target);

    /**
     * Sets the comparison target date.
     * @param time to trigger on
     */
    public void setTime(long time);

    /**
     * Gets the comparison date.
     * @return comparison date
     */
    public long getTime();
}
