/*
 * Maps Flickr's numeric privacy levels to label strings; getPrivacyStringFromValue treats the
 * not-set value and any unknown number as PRIVATE.
 */
package com.sonyericsson.album.online.plugins.flickr.model;

public class FlickrPrivacyLevel {

    /**
     * UserDetails starts with this value until setDefaultUploadPrivacy is called; it has no label
     * of its own.
     */
    public static final int NOT_SET_VALUE = 0;

    public static final int PUBLIC_VALUE = 1;

    public static final int FRIENDS_VALUE = 2;

    public static final int FAMILY_VALUE = 3;

    public static final int FRIENDS_FAMILY_VALUE = 4;

    public static final int PRIVATE_VALUE = 5;

    public static final String PRIVATE = "PRIVATE";

    public static final String PUBLIC = "PUBLIC";

    public static final String FAMILY = "FAMILY";

    public static final String FRIENDS_FAMILY = "FRIENDS_FAMILY";

    public static final String FRIENDS = "FRIENDS";

    /**
     * @param privacyValue Flickr privacy level as an int.
     * @return Human-readable privacy setting string.
     */
    public static String getPrivacyStringFromValue(int privacyValue) {

        String privacySetting = PRIVATE;

        switch (privacyValue) {
            case PUBLIC_VALUE:
                privacySetting = PUBLIC;
                break;
            case FRIENDS_VALUE:
                privacySetting = FRIENDS;
                break;
            case FAMILY_VALUE:
                privacySetting = FAMILY;
                break;
            case FRIENDS_FAMILY_VALUE:
                privacySetting = FRIENDS_FAMILY;
                break;
            case PRIVATE_VALUE:
                privacySetting = PRIVATE;
                break;
            // Reached for NOT_SET_VALUE and for out-of-range input, so both 0 and 9 give PRIVATE;
            // the initial assignment above already held PRIVATE.
            default:
                privacySetting = PRIVATE;
        }

        return privacySetting;
    }

}
