package com.sonyericsson.album.video.player.subtitle.model;

/**
 * Active interval of a timed item in milliseconds: it is shown from begin (inclusive) up to end
 * (exclusive).
 */
public class Timing {
    public final int begin;
    public final int end;

    /**
     * Creates an interval.
     *
     * @param begin first millisecond of the interval
     * @param end millisecond at which the interval is over
     */
    public Timing(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    /**
     * Tells whether the given position lies in [begin, end).
     *
     * @param position position in milliseconds
     * @return true while the item is active at that position
     */
    public boolean isInRange(int position) {
        return begin <= position && position < end;
    }

    @Override
    public String toString() {
        return "[" + begin + "," + end + ")";
    }
}
