// Stand-in for Google Play services (not served by any registry): names one Play services API.
package com.google.android.gms.common.api;

/**
 * Names one Play services API.
 *
 * @param <O> the API's options
 */
public final class Api<O> {

    private final String mName;

    /**
     * @param name the API's name
     */
    public Api(String name) {
        mName = name;
    }

    /** @return the API's name */
    public String getName() {
        return mName;
    }
}
