package com.sonyericsson.album.idd;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class IddSlowMotionUtil.
 */
public class IddSlowMotionUtil {

    public static final String TIMESHIFT_FRAME_RATE = "P120F";
    public static final String LEGACY_HIGH_FRAME_RATE = "120F";

    /**
     * The path must contain a '/' before "MOV_", so a bare file name with no directory never
     * matches.
     */
    private static final String SLOW_MOTION_PATTERN_PREFIX = ".*\\/MOV_";
    /**
     * Example matching tail: "_P120F_20150331012809.mp4". The digit run after P is optional, so
     * "_F_" also matches. The extension is matched in any letter case.
     */
    private static final String SLOW_MOTION_PATTERN_SUFFIX = "_P?[0-9]*F_\\d{14}\\.([mM][pP]4)$";
    private static final Pattern SM
            = Pattern.compile(SLOW_MOTION_PATTERN_PREFIX + "SM" + SLOW_MOTION_PATTERN_SUFFIX);

    private static final Pattern HFR
            = Pattern.compile(SLOW_MOTION_PATTERN_PREFIX + "HFR" + SLOW_MOTION_PATTERN_SUFFIX);

    /**
     * Check whether the specified media item is written in slow motion format.
     *
     * @param data Media item fully qualified file path.
     * @return true if media item supports slow motion format, false otherwise.
     */
    public static boolean isSlowMotion(String data) {
        // matches() must cover the whole path. A null path throws NullPointerException;
        // getCaptureRateType checks for empty first.
        Matcher m = SM.matcher(data);
        return m.matches();
    }

    /**
     * Check whether Slow Motion video is in High Frame Rate.
     *
     * @param data Media item fully qualified file path.
     *
     * @return true if media item has captured in high frame rate
     */
    public static boolean isHighFrameRate(String data) {
        Matcher m = HFR.matcher(data);
        return m.matches();
    }

    /**
     * Returns the frame rate part of a slow motion or high frame rate file name, e.g.
     *
     * MOV_SM_120F_YYYYMMDDHHMMSS.mp4
     * MOV_SM_P120F_YYYYMMDDHHMMSS.mp4
     *
     * @param path Media item fully qualified file path.
     * @return capture rate type name, or null if the path does not match
     */
    public static String getCaptureRateType(String path) {
        String ret = null;
        if (TextUtils.isEmpty(path)) {
            return ret;
        }
        if (isHighFrameRate(path) || isSlowMotion(path)) {
            // For "/dcim/MOV_SM_P120F_20150331012809.mp4" the items end with "SM", "P120F",
            // "20150331012809.mp4", and the second-last is "P120F". Underscores in folder names
            // only add items earlier in the list.
            String[] items = path.split("_", 0);
            if (items.length > 3) {
                ret = items[items.length - 2];
            }
        }
        return ret;
    }
}
