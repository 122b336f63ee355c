package com.sonyericsson.album.amazon;

import java.util.Collections;
import java.util.Set;

/**
 * Amazon Prime Photos constants
 */
public class AmazonPrimePhotosConstants {

    /**
     * Application Id to be used in various Amazon SDK calls.
     */
    public static final String APPLICATION_ID = "com.amazon.clouddrive.photos";

    /**
     * This action and the key below are for reading or changing the auto save setting.
     */
    public static final String ACTION_SETTING = "com.amazon.photos.service.SETTINGS";

    public static final String KEY_AUTO_SAVE_SETTINGS = "auto_save_settings";

    /**
     * Fixed request and response codes for the auto save settings exchange. Treat them as
     * constants, since both ends must agree on them.
     */
    public static final int REQUEST_SET_AUTO_SAVE_SETTINGS = 2973;
    public static final int RESPONSE_SET_AUTO_SAVE_SETTINGS = 6354;

    /**
     * Public certificate SHA256 fingerprint
     */
    public static final Set<String> SIGNATURES =
            Collections.singleton("2f19adeb284eb36f7f07786152b9a1d14b21653203ad0b04ebbf9c73ab6d7625");

}
