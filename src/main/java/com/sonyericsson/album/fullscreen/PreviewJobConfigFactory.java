package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Used to create PreviewJobConfig object based certain type.
 */
public final class PreviewJobConfigFactory {

    /**
     * Factory type to be used to create corresponding PreviewJobConfig object.
     */
    public enum Type {
        /**
         * Creates FullscreenPreviewJobConfig for fullscreen mode.
         */
        FULLSCREEN,
        /**
         * Creates ManualBurstPreviewJobConfig for manual burst mode.
         */
        MANUAL_BURST
    }

    /**
     * Static factory only; never instantiated.
     */
    private PreviewJobConfigFactory() {
    }

    /**
     * Creates the right config for the right purpose.
     * @param item the AlbumItem to get images fore.
     * @param listener the listener to callback.
     * @param qualitySteps and collection of steps of preview quality.
     * @param getExifData the if exif data should be fetched.
     * @param type The creation type.
     * @return a PreviewJobConfig
     */
    public static PreviewJobConfig createPreviewJobConfig(AlbumItem item, ImageProvider.ImageProviderListener listener, QualitySteps qualitySteps, boolean getExifData, Type type) {
        // A null type throws NullPointerException from the enum switch.
        switch (type) {
            case MANUAL_BURST:
                return new ManualBurstPreviewJobConfig(item, listener, qualitySteps, getExifData);
            case FULLSCREEN:
            // FULLSCREEN and any unlisted constant fall through to the fullscreen config.
            default:
                return new FullscreenPreviewJobConfig(item, listener, qualitySteps, getExifData);
        }
    }

}
