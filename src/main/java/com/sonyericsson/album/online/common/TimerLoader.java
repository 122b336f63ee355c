package com.sonyericsson.album.online.common;

/**
 * A loader that is responsible for loading/persisting a time value and creating a {@link Timer}.
 */
public interface TimerLoader {

    /**
     * Persists a time value if set.
     * @param time the time value to persist
     * @return true if persisted
     */
    public boolean persistTime(long time);

    /**
     * Loads a time value.
     * @return the loaded time
     */
    public long loadTime();

    /**
     * Creates a timer object with the specified comparison logic
     * @return a time logic object
     */
    public Timer createTimer();

    /**
     * Resets store. This is manually called.
     */
    public void reset();

}
