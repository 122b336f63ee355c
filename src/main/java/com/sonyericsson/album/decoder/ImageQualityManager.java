package com.sonyericsson.album.decoder;

import android.support.annotation.NonNull;

import com.sonyericsson.album.fullscreen.image.QualitySteps;

/**
 * Static helper methods to get common {@link QualitySteps} and to determine which type of file is being decoded
 */
public final class ImageQualityManager {

    /**
     * Determines the default single selection steps.
     */
    private static final QualitySteps sSingleQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.HIGH, false).build();

    /**
     * Determines the default single selection steps with IQI.
     */
    private static final QualitySteps sSingleIqiQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.HIGH, true).build();

    /**
     * Determines the default multi selection steps for online mode.
     */
    private static final QualitySteps sOnlineMultiQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.LOW, false)
            .addQuality(BitmapQuality.HIGH, false).build();

    /**
     * Determines the default multi selection steps for online mode with IQI.
     */
    private static final QualitySteps sOnlineMultiIqiQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.LOW, false)
            .addQuality(BitmapQuality.HIGH, true).build();

    /**
     * Determines the default multi selection steps.
     */
    private static final QualitySteps sMultiQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.MEDIUM_LOW, false)
            .addQuality(BitmapQuality.HIGH, false).build();

    /**
     * Determines the default multi selection steps with IQI.
     */
    private static final QualitySteps sMultiIqiQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.MEDIUM_LOW, false)
            .addQuality(BitmapQuality.HIGH, true).build();

    /**
     * Determines preview quality steps for single file with medium low quality.
     * No HIGH quality version will be decoded.
     */
    private static final QualitySteps sSingleMediumLowQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.MEDIUM_LOW, false).build();

    /**
     * All step sets are built once, and the same instance is returned on every call.
     */
    private ImageQualityManager() { /* empty */ }

    /**
     * @param isIqiSupported Whether IQI is supported.
     * @return The quality steps for single selection mode.
     */
    public static final QualitySteps getSingleQuality(boolean isIqiSupported) {
        // The IQI and plain variants differ only in the flag on the HIGH step.
        return isIqiSupported ? sSingleIqiQuality : sSingleQuality;
    }

    /**
     * @param isIqiSupported Whether IQI is supported.
     * @return The quality steps for multi selection mode.
     */
    public static final QualitySteps getMultiQuality(boolean isIqiSupported) {
        // Multi selection decodes MEDIUM_LOW first and then HIGH, and IQI applies only to the HIGH
        // step.
        return isIqiSupported ? sMultiIqiQuality : sMultiQuality;
    }

    /**
     * @param isIqiSupported Whether IQI is supported.
     * @return The quality steps for multi selection mode in online mode.
     */
    public static final QualitySteps getOnlineMultiQuality(boolean isIqiSupported) {
        // Online mode starts from LOW instead of MEDIUM_LOW before stepping to HIGH.
        return isIqiSupported ? sOnlineMultiIqiQuality : sOnlineMultiQuality;
    }

    /**
     * @return The quality steps for single selection mode with preview quality.
     */
    public static final QualitySteps getSingleMediumLowQuality() {
        // A single MEDIUM_LOW step, with no HIGH decode and no IQI.
        return sSingleMediumLowQuality;
    }

    /**
     * Which bitmap to use for preview decoding.
     *
     * @param mime {@link String} which specifies the mime type.
     * @return boolean whether preview uri should be decoded using IQI or not.
     */
    public static boolean shouldPreviewWithIQI(@NonNull String mime) {
        // The match is exact and case-sensitive: "image/jpeg" and "image/png" give false, while
        // "IMAGE/JPEG", "image/jpg" or null give true.
        return !"image/jpeg".equals(mime) && !"image/png".equals(mime);
    }
}
