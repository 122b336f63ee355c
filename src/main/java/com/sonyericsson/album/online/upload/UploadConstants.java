package com.sonyericsson.album.online.upload;

/**
 * Upload service related constants.
 */
public class UploadConstants {

    /**
     * Intent extra for image uri list.
     */
    public static final String URI_EXTRA = "FILE_URI";

    /**
     * Intent extra for image upload.
     */
    public static final String IMAGE_ALBUM_ID_EXTRA = "ALBUM_ID";

    /**
     * Intent extra for image upload.
     */
    public static final String IMAGE_ALBUM_NAME_EXTRA = "ALBUM_NAME";

    /**
     * Uper limit for how many images can be uploaded at once.
     */
    public static final int MAX_UPLOAD_IMAGES = 4;

    /**
     * Upload image action.
     */
    public static final String ACTION_UPLOAD_IMAGE = "upload_image";

    /**
     * Delay time for different uploading button images animation.
     */
    public static final int BUTTON_ALPHA_ANIMATION_TIME = 250;

    /**
     * Default animation time.
     */
    public static final int DEFAULT_ALPHA_ANIMAION_TIME = 500;

    /**
     * Default animaion time.
     */
    public static final int DEFAULT_VIEW_ANIMATION_TIME = 500;
}
