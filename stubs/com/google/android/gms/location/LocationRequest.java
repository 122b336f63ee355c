// Stand-in for Google Play services location (com.google.android.gms.location, not served by any
// registry): how often and how exactly locations are wanted.
package com.google.android.gms.location;

/**
 * Describes the wanted location updates.
 */
public final class LocationRequest {

    /** Asks for the most exact locations available. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Asks for locations about as exact as a city block. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 3600000L;

    private long mFastestInterval = 600000L;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    private int mNumUpdates = Integer.MAX_VALUE;

    /**
     * @param millis the wanted time between updates
     * @return this request
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * @param millis the shortest time between updates
     * @return this request
     */
    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    /**
     * @param priority one of the PRIORITY constants
     * @return this request
     */
    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /**
     * @param numUpdates how many updates to send before stopping
     * @return this request
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + mPriority + ", interval=" + mInterval + ", fastest="
                + mFastestInterval + ", updates=" + mNumUpdates + "]";
    }
}
