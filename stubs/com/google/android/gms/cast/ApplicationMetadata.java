// Stand-in for Google Play services cast (not served by any registry): the metadata of a running receiver application.
package com.google.android.gms.cast;

/**
 * The metadata of a running receiver application.
 */
public class ApplicationMetadata {
    private final String mApplicationId;

    /** @param applicationId the id of the application */
    public ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }

    /** @return the id of the application */
    public String getApplicationId() {
        return mApplicationId;
    }
}
