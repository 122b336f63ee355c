package com.sonyericsson.album.restrictedview;

/**
 * Intent class
 */
public class Intent {

    /**
     * Boolean extra used to determine whether the user should be prevented from taking/bringing up a menu for the purpose of showing
     * the media elsewhere.
     */
    public static final String EXTRA_ALLOWED_ONLY = "com.sonyericsson.album.intent.extra.ALLOWED_ONLY";

    /**
     * String Array used to inform the application which IDs are allowed to be displayed.
     */
    public static final String EXTRA_ALLOWED_LIST = "com.sonyericsson.album.intent.extra.ALLOWED_LIST";

    /**
     * Intent extra key for resource ids of media items selected for secure mode. The extra values
     * will be the original ids of selected media items.
     */
    public static final String EXTRA_PHOTOS_SECURE_MODE_IDS =
            "com.google.android.apps.photos.api.secure_mode_ids";

    /**
     * Intent extra key for secure mode. Secure mode is a mode in which the user is only allowed
     * to view the media items with the given identifiers. The user will not be allowed to create
     * sharing links or invites.
     */
    public static final String EXTRA_PHOTOS_SECURE_MODE =
            "com.google.android.apps.photos.api.secure_mode";

    /**
     * Holds extra key constants only and is never instantiated. The keys are matched as exact
     * strings against what the sending app puts in the intent.
     */
    private Intent() {
    }
}
