// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): a playback speed as a fraction.
package com.draratro.walkman.media;

/**
 * A playback speed, numerator / denominator of the normal speed.
 */
public class PlaySpeed {

    private final int mNumerator;
    private final int mDenominator;

    /**
     * @param numerator The numerator
     * @param denominator The denominator
     */
    public PlaySpeed(int numerator, int denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    /**
     * @return The numerator
     */
    public int getNumerator() {
        return mNumerator;
    }

    /**
     * @return The denominator
     */
    public int getDenominator() {
        return mDenominator;
    }
}
