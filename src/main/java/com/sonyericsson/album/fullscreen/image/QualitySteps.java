package com.sonyericsson.album.fullscreen.image;

import android.util.Pair;

import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.BitmapQuality;

import java.util.ArrayList;
import java.util.List;

/**
 * The config for the quality steps for a preview job.
 */
public final class QualitySteps {

    private final List<Pair<BitmapQuality, Boolean>> mQualityList;

    private QualitySteps(Builder builder) {
        // The builder's list is shared, not copied. Adding steps after build() changes every
        // QualitySteps built from that builder.
        mQualityList = builder.mList;
    }

    /**
     * Returns the number quality steps.
     *
     * @return the number quality steps.
     */
    public int size() {
        // Zero is possible when no step was added.
        return mQualityList.size();
    }

    /**
     * Get the bitmap quality for the specified step.
     * @param index The step index.
     * @return The quality.
     */
    public BitmapQuality getQuality(int index) {
        // The index must be in 0..size()-1, or List.get throws IndexOutOfBoundsException.
        return mQualityList.get(index).first;
    }

    /**
     * Get if IQI should be used for the specified step.
     * @param index The step index.
     * @return If IQI should be used.
     */
    public boolean useIQI(int index) {
        // Unboxing cannot hit null, because addQuality only boxes a primitive boolean.
        return mQualityList.get(index).second;
    }

    /**
     * Get if HighResUri should be used for the specified step.
     * @param index The step index.
     * @return If HighResUri should be used.
     */
    public boolean useHighResUri(int index) {
        // This is derived from the step's quality rather than stored separately.
        return BitmapOptionsManager.isHighResQuality(mQualityList.get(index).first);
    }

    /**
     * Builder for {@link QualitySteps}.
     */
    public static class Builder {

        private final List<Pair<BitmapQuality, Boolean>> mList = new ArrayList<>();

        /**
         * Adds a new quality step.
         *
         * @param quality The bitmap quality.
         * @param useIQI  If IQI should be used.
         * @return the builder.
         */
        public Builder addQuality(BitmapQuality quality, boolean useIQI) {
            mList.add(Pair.create(quality, useIQI));
            return this;
        }

        /**
         * Build the config.
         *
         * @return the quality steps config.
         */
        public QualitySteps build() {
            return new QualitySteps(this);
        }
    }
}
