package com.sonyericsson.album.slowmotion;

import static com.sonyericsson.album.slowmotion.SlowMotionTypeUtils.FILENAME_ID_HIGH_FRAME_RATE;
import static com.sonyericsson.album.slowmotion.SlowMotionTypeUtils.FILENAME_ID_SLOW_MOTION;
import static com.sonyericsson.album.slowmotion.SlowMotionTypeUtils.PREFIX_CAPTURE_MODULATED;

import com.sonyericsson.album.mediaprovider.SomcFileTypes;

import java.util.Locale;

/**
 * Valid filter settings of Slow motion movies.
 *
 * @see SlowMotionTypeUtils
 */
enum SlowMotionType {

    /**
     * Super Slow Motion 960fps movie, one-shot only.
     */
    SUPER_SLOW_ONESHOT(FILENAME_ID_SLOW_MOTION, false , 960 , SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT),
    /**
     * Super Slow Motion 960fps movie.
     */
    SUPER_SLOW_MOTION(FILENAME_ID_SLOW_MOTION, true , 960 , SomcFileTypes.VIDEO_SUPER_SLOW_MOTION),

    /**
     * Normal Slow Motion 120fps movie.
     */
    SLOW_MOTION(FILENAME_ID_SLOW_MOTION, true , 120 , SomcFileTypes.VIDEO_SLOW_MOTION),

    /**
     * 120FPS high frame rate movie without capture modulation.
     */
    HIGH_FRAME_RATE_120F(FILENAME_ID_HIGH_FRAME_RATE, false , 120 , SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F);

    /**
     * These fields are set once in the constructor and never changed afterwards.
     */
    private String mIdentifier;
    private boolean mCaptureModulated;
    private int mMaxCaptureRate;
    private int mSomcFileType;

    /**
     * maxCaptureRate fills the %d of the filename template; fileType is returned unchanged and is
     * 1100 to 1103 for the declared constants.
     */
    SlowMotionType(String identifier, boolean captureModulated, int maxCaptureRate, int fileType) {
        mIdentifier = identifier;
        mCaptureModulated = captureModulated;
        mMaxCaptureRate = maxCaptureRate;
        mSomcFileType = fileType;
    }

    /**
     * Creates a filename pattern string for this type, by using {@code baseFilenamePattern}
     * as the template.
     *
     * @param baseFilenamePattern A regex with ordered format specifiers,
     *          to be customized.
     *          For this enum to work correctly, the arguments must be given in the
     *          following order: typeIdentifier, capture rate prefix, frame rate number.
     * @return a customized filename pattern.
     */
    public String getFilenamePattern(String baseFilenamePattern) {
        // The arguments must stay in this order to match the template. With FILENAME_BASE_REGEXP,
        // SLOW_MOTION yields .*\/MOV_SM_P120F_\d{14}\.([mM][pP]4)$ and HIGH_FRAME_RATE_120F yields
        // .*\/MOV_HFR_120F_\d{14}\.([mM][pP]4)$.
        return String.format(Locale.ROOT,
                baseFilenamePattern,
                mIdentifier,
                getCaptureRatePrefix(),
                mMaxCaptureRate);
    }

    /**
     * Movie types captured with modulated capture rate have the capture rate
     * prefix "P" on their filenames.
     *
     * @return a capture rate prefix of the format.
     */
    private String getCaptureRatePrefix() {
        // An empty prefix puts the rate straight after the underscore, as in MOV_SM_960F_ for
        // SUPER_SLOW_ONESHOT.
        return (mCaptureModulated ? PREFIX_CAPTURE_MODULATED : "");
    }

    /**
     * Gets the Somc file type value of this SlowMotionType.
     *
     * @return the somc file type
     */
    public int getSomcFileType() {
        return mSomcFileType;
    }

}
