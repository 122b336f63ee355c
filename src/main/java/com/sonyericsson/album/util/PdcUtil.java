package com.sonyericsson.album.util;

import android.content.Intent;

import com.sonyericsson.album.metadata.XmpXperiaCameraMetadataV1;
import com.sonyericsson.album.metadata.XmpXperiaCameraMetadataV2;
import com.sonyericsson.album.pdc.idd.IddTriggerType;

/**
 * A util class for PDC.
 */
public final class PdcUtil {

    /**
     *  Invalid photo count
     */
    private static final int INVALID_ITEM_COUNT = -1;

    /**
     * Trigger type for Photo Trigger Capture
     */
    public enum TriggerType {
        /**
         * Motion trigger.
         */
        MOTION("motion"),

        /**
         * Face trigger.
         */
        FACE("face"),

        /**
         * No trigger.
         */
        NONE("none");

        private final String mType;

        private TriggerType(String type) {
            mType = type;
        }

        @Override
        public String toString() {
            // Returns the lowercase label, not the constant name, so string concatenation yields
            // "motion", not "MOTION".
            return mType;
        }
    }

    private PdcUtil() {
    }

    /**
     * Returns the number of photos taken by Photo Trigger Camera.
     * @param intent The external launching intent
     * @return The number of photos taken by Photo Trigger Camera.
     */
    public static int getExternalLaunchImageCnt(Intent intent) {
        // Returns -1 when the action is neither of these two or the count extra is absent.
        if (("com.velnenor.album.action.VIEW".equals(intent.getAction()))
                || ("com.android.camera.action.REVIEW".equals(intent.getAction()))) {
            return intent.getIntExtra("com.velnenor.album.intent.extra.PREDICTIVE_CAPTURE_COUNT",
                    INVALID_ITEM_COUNT);
        }
        return INVALID_ITEM_COUNT;
    }

    /**
     * Function which returns which type of trigger this is
     * @param metadata The Xmp meta data to check.
     * @return Type of the trigger.
     */
    public static TriggerType getTriggerType(Object metadata) {
        if (metadata == null) {
            return TriggerType.NONE;
        }

        // V1 metadata always counts as motion. V2 is decided by its climax scene, matched
        // case-sensitively. Any other object type gives NONE.
        if (metadata instanceof XmpXperiaCameraMetadataV1) {
            return TriggerType.MOTION;
        } else if (metadata instanceof XmpXperiaCameraMetadataV2) {
            XmpXperiaCameraMetadataV2 metadataV2 = (XmpXperiaCameraMetadataV2) metadata;
            if ("Motion".equals(metadataV2.getAsrClimaxScene())) {
                return TriggerType.MOTION;
            } else if ("Expression".equals(metadataV2.getAsrClimaxScene())) {
                return TriggerType.FACE;
            }
        }
        return TriggerType.NONE;
    }

    /**
     * Converts the {@link TriggerType} to {@link IddTriggerType}.
     * @param triggerType {@link TriggerType}
     * @return {@link IddTriggerType}
     */
    public static IddTriggerType convertToIddTriggerType(TriggerType triggerType) {
        // A null argument throws NullPointerException from the enum switch. NONE maps to NONE
        // through default.
        switch (triggerType) {
            case MOTION:
                return IddTriggerType.MOTION;

            case FACE:
                return IddTriggerType.FACE;

            default:
                return IddTriggerType.NONE;
        }
    }

    /**
     * Check if it's only one picture trigger in the input item count.
     * @param itemCount The count of the trigger photos.
     * @return true if it's PTP cover.
     */
    public static boolean isCover(int itemCount) {
        // Only 0 counts as a cover. INVALID_ITEM_COUNT (-1) and positive counts do not.
        return itemCount == 0;
    }
}
