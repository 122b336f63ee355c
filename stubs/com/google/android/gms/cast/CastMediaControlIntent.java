// Stand-in for Google Play services cast (not served by any registry): the media route control categories of cast receivers.
package com.google.android.gms.cast;

/**
 * The media route control categories of cast receivers.
 */
public final class CastMediaControlIntent {
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /**
     * @param applicationId the id of the receiver application
     * @return the control category of routes that run it
     */
    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
