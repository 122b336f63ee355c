// Stand-in for Google Play services cast (not served by any registry): how a receiver application is launched.
package com.google.android.gms.cast;

/**
 * How a receiver application is launched.
 */
public class LaunchOptions {
    private final boolean mRelaunchIfRunning;

    private LaunchOptions(boolean relaunchIfRunning) {
        mRelaunchIfRunning = relaunchIfRunning;
    }

    /** @return true to relaunch an application that runs already */
    public boolean getRelaunchIfRunning() {
        return mRelaunchIfRunning;
    }

    /**
     * Builds {@link LaunchOptions}.
     */
    public static final class Builder {
        private boolean mRelaunchIfRunning;

        /** @return this builder */
        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            mRelaunchIfRunning = relaunchIfRunning;
            return this;
        }

        /** @return the options */
        public LaunchOptions build() {
            return new LaunchOptions(mRelaunchIfRunning);
        }
    }
}
