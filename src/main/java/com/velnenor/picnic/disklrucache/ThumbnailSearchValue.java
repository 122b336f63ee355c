/*
 * Describes one thumbnail lookup: a key, a wanted Bitmap.Config and a wanted width and height.
 * accepts() decides whether a cached ThumbnailRecord can serve the lookup, and isBetter() ranks
 * two candidate records against each other. reset() overwrites every field, so one instance can be
 * reused across lookups.
 */
package com.velnenor.picnic.disklrucache;

import android.graphics.Bitmap;

import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

/**
 * Object representing a thumbnail key-based search.
 */
public class ThumbnailSearchValue {

    private String mKey;
    private Bitmap.Config mConfig;
    private int mWidth;
    private int mHeight;

    /**
     * Leaves the key and config null and the size 0x0 until reset() is called.
     */
    public ThumbnailSearchValue() {

    }

    public ThumbnailSearchValue(String key, Bitmap.Config quality, int maxWidth,
            int maxHeight) {

        mKey = key;
        mWidth = maxWidth;
        mHeight = maxHeight;
        mConfig = quality;
    }

    public void reset(String key, Bitmap.Config quality, int maxWidth,
            int maxHeight) {

        mKey = key;
        mWidth = maxWidth;
        mHeight = maxHeight;
        mConfig = quality;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Check whether a record satisfies this search, both in quality and in size.
     *
     * @param search The record to check.
     * @param maxInsideSize The factor applied to the searched size.
     * @return True if the record is accepted.
     */
    public boolean accepts(ThumbnailRecord search, float maxInsideSize) {

        Bitmap.Config searchQuality = search.getQuality();

        // A null quality on either side counts as a match.
        boolean isGoodColorTransform = searchQuality == null || mConfig == null ||
                (mConfig == searchQuality);

        // an RGB_565 search also accepts ARGB_8888 records.
        isGoodColorTransform = isGoodColorTransform || (mConfig == Bitmap.Config.RGB_565 &&
                searchQuality == Bitmap.Config.ARGB_8888);

        if (!isGoodColorTransform) {
            return isGoodColorTransform;
        }

        int thisWidth = search.getWidth();
        int thisHeight = search.getHeight();

        // The wanted size is scaled by the factor, and the cast truncates toward zero. For
        // example, 200x100 with a factor of 1.5 gives 300x150.
        int inWidth = (int) (mWidth * maxInsideSize);
        int inHeight = (int) (mHeight * maxInsideSize);

        Integer sourceWidth = search.getImageRecord().getWidth();
        Integer sourceHeight = search.getImageRecord().getHeight();

        // Once capped by a known source size, the target never exceeds the original image. With a
        // 250x400 source, the 300x150 target becomes 250x150.
        if (sourceWidth != null && sourceHeight != null) {
            inWidth = Math.min(sourceWidth, inWidth);
            inHeight = Math.min(sourceHeight, inHeight);
        }

        // the record's longest side has to cover the searched size
        if (thisWidth >= thisHeight) {
            return inWidth <= thisWidth;
        } else {
            return inHeight <= thisHeight;
        }
    }

    /**
     * Returns true when the challenger should replace the old record. A larger pixel area wins
     * outright, and quality only breaks ties.
     */
    public boolean isBetter(ThumbnailRecord old, ThumbnailRecord challenger) {

        Bitmap.Config oldQuality = old.getQuality();
        Bitmap.Config challengerQuality = challenger.getQuality();

        // ARGB_8888 ranks 4. Any other config, including null, ranks 2.
        int oldQualityInt = oldQuality == Bitmap.Config.ARGB_8888 ? 4 : 2;
        int challengerQualityInt = challengerQuality == Bitmap.Config.ARGB_8888 ? 4 : 2;

        int oldWidth = old.getWidth();
        int oldHeight = old.getHeight();

        int newWidth = challenger.getWidth();
        int newHeight = challenger.getHeight();

        int oldSize = oldWidth * oldHeight;
        int newSize = newWidth * newHeight;

        if (oldSize < newSize) {
            return true;
        } else if (oldSize > newSize) {
            return false;
        } else {
            // On equal area the old record is kept unless the challenger's rank is strictly
            // higher. For example, two 100x100 records, old ARGB_8888 and challenger RGB_565, give
            // 4 >= 2, so the result is false.
            return !(oldQualityInt >= challengerQualityInt);
        }
    }
}
