/*
 * Turns the display size and resource-defined percentages into a pixel width for each
 * BitmapQuality, then builds and keeps image-request configs at those widths. init(Context) must
 * run first: it fills the static widths once, and getImageSize throws IllegalStateException until
 * the ultra-high width is set. getThumbnailConfig and getNoCacheThumbnailConfig build their config
 * sets on first call under the class lock and then hand out the same instances, each with width
 * and height both set to the quality's width. For HLS requests a new config with the SOMC metadata
 * flag is built from the kept one and returned instead.
 */
package com.sonyericsson.album.decoder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.album.R;
import com.velnenor.picnic.ImageRequestConfig;

/**
 * Handles setup of ImageRequestConfigs for each BitmapQuality.
 */
public final class BitmapOptionsManager {
    /**
     * Sentinel for the width fields. Only sUltraHighQualityWidth is compared against it, so that
     * field doubles as the "sizes calculated" flag.
     */
    private static final int SIZE_NOT_INITIATED = -1;
    /**
     * The forced-caching configs differ from their plain counterparts only by
     * setForceThumbnailCaching(true); all ten are written together inside initConfigs.
     */
    private static volatile ImageRequestConfig sThumbnailConfigLowForcedCaching;
    private static volatile ImageRequestConfig sThumbnailConfigMediumLowForcedCaching;
    private static volatile ImageRequestConfig sThumbnailConfigMediumForcedCaching;
    private static volatile ImageRequestConfig sThumbnailConfigHighForcedCaching;
    private static volatile ImageRequestConfig sThumbnailConfigBannerForcedCaching;
    private static volatile ImageRequestConfig sThumbnailConfigLow;
    private static volatile ImageRequestConfig sThumbnailConfigMediumLow;
    private static volatile ImageRequestConfig sThumbnailConfigMedium;
    private static volatile ImageRequestConfig sThumbnailConfigHigh;
    private static volatile ImageRequestConfig sThumbnailConfigBanner;
    /**
     * Built separately by initNoCacheConfigs at the HIGH width with caching turned off; it is the
     * only config returned for a no-cache request.
     */
    private static volatile ImageRequestConfig sThumbnailConfigFullscreenWithoutCaching;

    /**
     * Widths in pixels, set by calculateSizes; they keep the sentinel value if no window manager
     * or display could be obtained.
     */
    private static int sLowQualityWidth = SIZE_NOT_INITIATED;
    private static int sMediumLowQualityWidth = SIZE_NOT_INITIATED;
    private static int sMediumQualityWidth = SIZE_NOT_INITIATED;
    private static int sHighQualityWidth = SIZE_NOT_INITIATED;
    private static int sUltraHighQualityWidth = SIZE_NOT_INITIATED;

    private BitmapOptionsManager() { /** Empty constructor **/ }

    /**
     * Calculate suitable default values according to the given context display size.
     * As the display will not change it is allowed to cache results.
     *
     * @param context used to calculate screen values and to get configuration values from resources
     */
    public static void init(Context context) {
        // After one successful run later calls do nothing, since the display is treated as fixed;
        // if calculateSizes returned early, the sentinel remains and the next init tries again.
        if (sUltraHighQualityWidth == SIZE_NOT_INITIATED) {
            calculateSizes(context);
        }
    }

    private static void calculateSizes(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returning here leaves every width at SIZE_NOT_INITIATED, so a later getImageSize throws
        // IllegalStateException instead of returning a meaningless size.
        if (windowManager == null) {
            return;
        }
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return;
        }

        Point point = new Point();
        display.getSize(point);
        // Thumbnail widths use the short side so they do not change with orientation; only
        // ULTRA_HIGH uses the long side. A 1080x1920 display gives min 1080 and max 1920.
        int minScreenWidth = Math.min(point.x, point.y);
        int maxScreenWidth = Math.max(point.x, point.y);

        Resources resources = context.getResources();
        // Each width is percent * side / 100 in integer math, multiplying first so the percentage
        // is not truncated to zero. LOW is also capped at 160: a resource value of 20 on a 1080
        // short side gives 216, which the cap lowers to 160.
        sLowQualityWidth = Math.min(160, resources.getInteger(R.integer.low_quality_ratio_percent) * minScreenWidth / 100);
        sMediumLowQualityWidth = resources.getInteger(R.integer.medium_low_quality_ratio_percent) * minScreenWidth / 100;
        sMediumQualityWidth =  resources.getInteger(R.integer.medium_quality_ratio_percent) * minScreenWidth / 100;
        sHighQualityWidth = resources.getInteger(R.integer.high_quality_ratio_percent) * minScreenWidth / 100;
        // ULTRA_HIGH scales the long side, so a value of 100 on a 1920 long side gives 1920.
        sUltraHighQualityWidth = resources.getInteger(R.integer.ultra_high_quality_ratio_percent) * maxScreenWidth / 100;
    }

    /**
     * Returns the width membership of a BitmapQuality.
     *
     * @param quality
     * @return the width representative for the BitmapQuality.
     */
    public static int getImageSize(BitmapQuality quality) {
        // Guards every size lookup, including the ones made while building configs, so no config
        // is ever built from the -1 sentinel.
        if (sUltraHighQualityWidth == SIZE_NOT_INITIATED) {
            throw new IllegalStateException("BitmapOptionsManager not initialized.");
        }
        // A quality matched by no case leaves size at 0, and getOptimalWidth keeps 0 as 0.
        int size = 0;
        switch (quality) {
            case HIGH: {
                size = sHighQualityWidth;
                break;
            }
            case MEDIUM: {
                size = sMediumQualityWidth;
                break;
            }
            case MEDIUM_LOW: {
                size = sMediumLowQualityWidth;
                break;
            }
            case LOW: {
                size = sLowQualityWidth;
                break;
            }
            case ULTRA_HIGH: {
                size = sUltraHighQualityWidth;
                break;
            }
            default: {
                break;
            }
        }

        // The returned width is rounded up to an even number for positive sizes.
        return getOptimalWidth(size);
    }

    // Rounds odd sizes to an even value.
    private static int getOptimalWidth(int size) {
        // For a positive odd size, size % 2 is 1, so 215 becomes 216 while 216 stays 216.
        return size + size % 2;
    }

    /**
     * All ten configs are assigned in this one synchronized block, so checking
     * sThumbnailConfigHigh is enough to tell whether the set exists. It calls getImageSize, so
     * init must have succeeded before the first config request, or this throws
     * IllegalStateException and nothing is stored.
     */
    private static synchronized void initConfigs() {
        if (sThumbnailConfigHigh == null) {
            // The banner configs use the ULTRA_HIGH width, which comes from the long screen side.
            sThumbnailConfigBanner = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.ULTRA_HIGH), getImageSize(BitmapQuality.ULTRA_HIGH))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).create();
            sThumbnailConfigHigh = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.HIGH), getImageSize(BitmapQuality.HIGH))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).create();
            sThumbnailConfigMedium = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.MEDIUM), getImageSize(BitmapQuality.MEDIUM))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).create();
            sThumbnailConfigMediumLow = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.MEDIUM_LOW), getImageSize(BitmapQuality.MEDIUM_LOW))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).create();
            sThumbnailConfigLow = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.LOW), getImageSize(BitmapQuality.LOW))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).create();

            //Variants that force caching of the thumbnails.
            sThumbnailConfigBannerForcedCaching = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.ULTRA_HIGH), getImageSize(BitmapQuality.ULTRA_HIGH))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).setForceThumbnailCaching(true).create();
            // Same as sThumbnailConfigHigh plus forced thumbnail caching; getThumbnailConfig picks
            // between the pair by its forceThumbnailCaching flag.
            sThumbnailConfigHighForcedCaching = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.HIGH), getImageSize(BitmapQuality.HIGH))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).setForceThumbnailCaching(true).create();
            sThumbnailConfigMediumForcedCaching = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.MEDIUM), getImageSize(BitmapQuality.MEDIUM))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).setForceThumbnailCaching(true).create();
            sThumbnailConfigMediumLowForcedCaching = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.MEDIUM_LOW), getImageSize(BitmapQuality.MEDIUM_LOW))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).setForceThumbnailCaching(true).create();
            sThumbnailConfigLowForcedCaching = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.LOW), getImageSize(BitmapQuality.LOW))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true).setUseExifThumbnail(false).setForceThumbnailCaching(true).create();
        }
    }

    /**
     * Independent of initConfigs, so the no-cache config can be built even if the cached set never
     * was.
     */
    private static synchronized void initNoCacheConfigs() {
        if (sThumbnailConfigFullscreenWithoutCaching == null) {
            // Same HIGH width as sThumbnailConfigHigh but with setUseCaching(false).
            sThumbnailConfigFullscreenWithoutCaching = new ImageRequestConfig.Builder(
                    getImageSize(BitmapQuality.HIGH), getImageSize(BitmapQuality.HIGH))
                    .setConfig(Bitmap.Config.ARGB_8888).setUseCaching(false).setUseExifThumbnail(false).create();
        }
    }

    /**
     * Returns a (cached) ImageRequestConfig.
     *
     * @param quality the requested BitmapQuality to read bitmap options.
     * @param forceThumbnailCaching if thumbnail is cached as well
     * @param isHls if the returned config should use SOMC metadata
     * @return a (cached) ImageRequestConfig of the requested BitmapQuality.
     */
    public static synchronized ImageRequestConfig getThumbnailConfig(BitmapQuality quality, boolean forceThumbnailCaching, boolean isHls) {
        // Builds the whole config set on the first call; later calls only do the null check.
        initConfigs();
        // This starting value is replaced in every branch below, the default included.
        ImageRequestConfig config = sThumbnailConfigHigh; //init with anything.
        switch (quality) {
            case HIGH: {
                if (forceThumbnailCaching) {
                    config = sThumbnailConfigHighForcedCaching;
                } else {
                    config = sThumbnailConfigHigh;
                }
                break;
            }
            case MEDIUM: {
                if (forceThumbnailCaching) {
                    config = sThumbnailConfigMediumForcedCaching;
                } else {
                    config = sThumbnailConfigMedium;
                }
                break;
            }
            case MEDIUM_LOW: {
                if (forceThumbnailCaching) {
                    config = sThumbnailConfigMediumLowForcedCaching;
                } else {
                    config = sThumbnailConfigMediumLow;
                }
                break;
            }
            case LOW: {
                if (forceThumbnailCaching) {
                    config = sThumbnailConfigLowForcedCaching;
                } else {
                    config = sThumbnailConfigLow;
                }
                break;
            }
            case ULTRA_HIGH: {
                if (forceThumbnailCaching) {
                    config = sThumbnailConfigBannerForcedCaching;
                } else {
                    config = sThumbnailConfigBanner;
                }
                break;
            }
            // Any quality not listed above falls back to the LOW configs, keeping the
            // forced-caching choice.
            default: {
                if (forceThumbnailCaching) {
                    config = sThumbnailConfigLowForcedCaching;
                } else {
                    config = sThumbnailConfigLow;
                }
                break;
            }
        }
        // The flag is set on a new config built from the kept one rather than on the static field,
        // so later non-HLS callers still get the config without the flag.
        if (isHls) {
            return new ImageRequestConfig.Builder(config).setUseSomcMetadata(true).create();
        }
        return config;
    }

    /**
     * Returns a (cached) ImageRequestConfig that will not be cached.
     *
     * @param quality the requested BitmapQuality to read bitmap options.
     * @return a (cached) ImageRequestConfig of the requested BitmapQuality, or null if
     *         there is none for the quality.
     */
    public static synchronized ImageRequestConfig getNoCacheThumbnailConfig(BitmapQuality quality) {
        // Only HIGH has a no-cache config; every other quality returns null, so callers must
        // handle null.
        initNoCacheConfigs();
        ImageRequestConfig config = null;
        switch (quality) {
            case HIGH: {
                config = sThumbnailConfigFullscreenWithoutCaching;
                break;
            }
            default: {
                break;
            }
        }
        return config;
    }

    /**
     * Whether a given BitmapQuality is of highest quality (banner or fullscreen).
     *
     * @param quality to be checked
     * @return true if quality is equal to highest BitmapQuality.
     * @see BitmapQuality#HIGH
     * @see BitmapQuality#ULTRA_HIGH
     */
    public static boolean isHighResQuality(BitmapQuality quality) {
        // ULTRA_HIGH (banner) and HIGH (fullscreen) count as high resolution; MEDIUM, MEDIUM_LOW
        // and LOW do not.
        return quality == BitmapQuality.HIGH || quality == BitmapQuality.ULTRA_HIGH;
    }
}
