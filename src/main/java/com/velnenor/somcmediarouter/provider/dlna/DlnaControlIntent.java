package com.velnenor.somcmediarouter.provider.dlna;

/**
 * Interface to define intent.<br>
 * DLNA Provider extras.
 */
public interface DlnaControlIntent {

    /**
     * DLNA IMAGE CATEGORY
     * image/* to be filtered by intent.
     */
    public static final String CATEGORY_DLNA_IMAGE =
            "com.velnenor.somcmediarouter.provider.dlna.intent.category.CATEGORY_DLNA_IMAGE";
    /**
     * DLNA AUDIO CATEGORY
     * audio/* to be filtered by intent.
     */
    public static final String CATEGORY_DLNA_AUDIO =
            "com.velnenor.somcmediarouter.provider.dlna.intent.category.CATEGORY_DLNA_AUDIO";
    /**
     * DLNA VIDEO CATEGORY
     * video/* to be filtered by intent.
     */
    public static final String CATEGORY_DLNA_VIDEO =
            "com.velnenor.somcmediarouter.provider.dlna.intent.category.CATEGORY_DLNA_VIDEO";
    /**
     * EXTRA_DLNA_IS_NEXT_AVAILABLE:
     * DMR supports multi-content upnp transfer.
     */
    public static final String EXTRA_DLNA_IS_NEXT_AVAILABLE =
            "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_IS_NEXT_AVAILABLE";
    /**
     * EXTRA_DLNA_ERROR_TITLE:
     * DMR returns error message title.
     */
    public static final String EXTRA_DLNA_ERROR_TITLE =
            "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_ERROR_TITLE";
    /**
     * EXTRA_DLNA_ERROR_MESSAGE:
     * DMR returns error message.
     */
    public static final String EXTRA_DLNA_ERROR_MESSAGE =
            "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_ERROR_MESSAGE";
    /**
     * EXTRA_DLNA_ERROR_CODE:
     * DMR returns error code.
     */
    public static final String EXTRA_DLNA_ERROR_CODE =
            "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_ERROR_CODE";
    /**
     * EXTRA_DLNA_RESIZE_MODE:
     * Adjust Content Width and Height according to the device.
     */
    public static final String EXTRA_DLNA_RESIZE_MODE =
            "com.velnenor.somcmediarouter.provider.dlna.intent.extra.DLNA_RESIZE_MODE";
}
