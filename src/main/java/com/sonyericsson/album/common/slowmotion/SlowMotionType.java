package com.sonyericsson.album.common.slowmotion;

import com.sonyericsson.album.mediaprovider.SomcFileTypes;

import java.util.Locale;

/**
 * Type definition class, each recording method has a filename pattern that looks
 * like MOV_HD_0000.mp4 for regular video. The 0000 part consist of the type
 * (SM/HFR) followed by an identifier depending on if the capture framerate is
 * weighted.
 */
enum SlowMotionType {

    /**
     * File identifier for Super Slow Motion oneshot captures. Capture framerate is
     * not weighted. SOMC file type = 1100.
     */
    SUPER_SLOW_ONESHOT(SlowMotionTypeUtils.FILENAME_ID_SLOW_MOTION, false, 960, SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT),


    /**
     * File identifier for Super Slow Motion captures. Capture framerate is weighted.
     * SOMC file type = 1101.
     */
    SUPER_SLOW_MOTION(SlowMotionTypeUtils.FILENAME_ID_SLOW_MOTION, true, 960, SomcFileTypes.VIDEO_SUPER_SLOW_MOTION),


    /**
     * File identifier for Slow Motion captures. Capture framerate is weighted.
     * SOMC file type = 1102.
     */
    SLOW_MOTION(SlowMotionTypeUtils.FILENAME_ID_SLOW_MOTION, true, 120, SomcFileTypes.VIDEO_SLOW_MOTION),


    /**
     * File identifier for High Frame Rate captures. Capture framerate not weighted.
     * SOMC file type = 1103.
     */
    HIGH_FRAME_RATE_120F(SlowMotionTypeUtils.FILENAME_ID_HIGH_FRAME_RATE, false, 120, SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F);

    /**
     * Set only by the constructor and never reassigned.
     */
    private String mIdentifier;
    private boolean mCaptureModulated;
    private int mMaxCaptureRate;
    private int mSomcFileType;

    SlowMotionType(String identifier, boolean captureModulated, int maxCaptureRate, int somcFileType) {
        this.mIdentifier = identifier;
        this.mCaptureModulated = captureModulated;
        this.mMaxCaptureRate = maxCaptureRate;
        this.mSomcFileType = somcFileType;
    }

    /**
     * Only weighted types get the "P" prefix; the others get an empty string, so the rate follows
     * the identifier directly, as in "HFR_120F".
     */
    private String getCaptureRatePrefix(){
        if (mCaptureModulated) {
            return SlowMotionTypeUtils.PREFIX_CAPTURE_MODULATED;
        }

        return "";
    }

    /**
     * Get filematching pattern for this type that uses the provided format.
     * @param pattern The format of the pattern (MOV_%s_%s%dF_\d{14}.'mp4') that will have the first %s replaced with
     * the filename identifier, the second %s with the capture rate prefix and %d with the max capture rate.
     * @see String#format(String, Object...)
     * @return the correct regexp pattern according to this type for the provided format.
     */
    public String getFilenamePattern(String pattern) {
        // Arguments must follow the %s, %s, %d order of the format. With FILENAME_BASE_REGEXP,
        // SLOW_MOTION gives ".*\/MOV_SM_P120F_\d{14}\.([mM][pP]4)$" and SUPER_SLOW_ONESHOT gives
        // "...MOV_SM_960F_...".
        return String.format(Locale.ROOT, pattern,
                mIdentifier,
                getCaptureRatePrefix(),
                mMaxCaptureRate);
    }

    /**
     * The value given to the constructor, for example 1102 for SLOW_MOTION.
     */
    public int getSomcFileType() {
        return mSomcFileType;
    }
}
