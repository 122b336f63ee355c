package com.sonyericsson.album.slowmotion;

import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Utilities for filtering Slow motion movies.
 */
public class SlowMotionTypeUtils {

    public static final String FILENAME_ID_HIGH_FRAME_RATE = "HFR";
    public static final String FILENAME_ID_SLOW_MOTION = "SM";
    public static final String PREFIX_CAPTURE_MODULATED = "P";

    /**
     * Three format specifiers in order: type identifier, capture rate prefix, rate. The name must
     * end in 14 digits and an mp4 extension in any letter case.
     */
    static final String FILENAME_BASE_REGEXP =
            ".*\\/MOV_%s_%s%dF_\\d{14}\\.([mM][pP]4)$";

    /**
     * Each fragment quotes the pattern in single quotes for SQLite's REGEXP operator on the _data
     * column. It is only usable when SQLITE_REGEXP_SUPPORT is available.
     */
    private static final String SUPER_SLOW_MOTION_REGEXP =
            "(_data REGEXP '"
                    + SlowMotionType.SUPER_SLOW_MOTION.getFilenamePattern(FILENAME_BASE_REGEXP)
                    + "')";

    private static final String SUPER_SLOW_MOTION_ONE_SHOT_REGEXP =
            "(_data REGEXP '"
                    + SlowMotionType.SUPER_SLOW_ONESHOT.getFilenamePattern(FILENAME_BASE_REGEXP)
                    + "')";

    private static final String SLOW_MOTION_REGEXP =
            "(_data REGEXP '"
                    + SlowMotionType.SLOW_MOTION.getFilenamePattern(FILENAME_BASE_REGEXP)
                    + "')";

    private static final String HIGH_FRAME_RATE_120F_REGEXP =
            "(_data REGEXP '"
                    + SlowMotionType.HIGH_FRAME_RATE_120F.getFilenamePattern(FILENAME_BASE_REGEXP)
                    + "')";

    /**
     * This starts with " AND (" so it can be appended to an existing clause. The outer parentheses
     * keep the ORs from binding to the caller's conditions.
     */
    private static final String SLOW_MOTION_SELECTION =
            " AND ("
                    + SUPER_SLOW_MOTION_REGEXP + " OR "
                    + SUPER_SLOW_MOTION_ONE_SHOT_REGEXP + " OR "
                    + SLOW_MOTION_REGEXP + " OR "
                    + HIGH_FRAME_RATE_120F_REGEXP
            + ")";

    /**
     * The constants used by SlowMotionType are compile-time String constants and are inlined. So
     * building these patterns during class initialization does not depend on the initialization
     * order of the two classes.
     */
    private static final Map<SlowMotionType, Pattern> FILENAME_PATTERNS =
            new HashMap<SlowMotionType, Pattern>();
    static {
        for (SlowMotionType type : SlowMotionType.values()) {
            String filenamePattern = type.getFilenamePattern(FILENAME_BASE_REGEXP);
            FILENAME_PATTERNS.put(type, Pattern.compile(filenamePattern));
        }
    }

    private SlowMotionTypeUtils() {
    }

    /**
     * Get the file type.
     *
     * <p>
     * Values:
     * <ul>
     * <li>1100 for {@link SlowMotionType#SUPER_SLOW_ONESHOT}</li>
     * <li>1101 for {@link SlowMotionType#SUPER_SLOW_MOTION}</li>
     * <li>1102 for {@link SlowMotionType#SLOW_MOTION}</li>
     * <li>1103 for {@link SlowMotionType#HIGH_FRAME_RATE_120F}</li>
     * <li>0 (when the file name match none of them or regexps are not supported)</li>
     * </ul>
     * </p>
     *
     * @param absoluteFilePath the path of the file.
     * @return the file type
     */
    public static int getSomcFileType(String absoluteFilePath) {
        int somcFileType = SomcFileTypes.NONE;
        if (isSupported()) {
            // Each pattern fixes the whole file name after the last slash, so at most one can
            // match. The unspecified HashMap order therefore does not change the result.
            for (Map.Entry<SlowMotionType, Pattern> entry: FILENAME_PATTERNS.entrySet()) {
                Pattern pattern = entry.getValue();
                if (pattern.matcher(absoluteFilePath).matches()) {
                    SlowMotionType slowMotionType = entry.getKey();
                    somcFileType = slowMotionType.getSomcFileType();
                    break;
                }
            }
        }
        return somcFileType;
    }

    /**
     * Get the selection clause with slow motion selection or {@code null} if regexp
     * is not supported.
     *
     * @param videoSelection the base video selection clause.
     * @return the extended selection clause (including slow motion selection)
     *  or {@code null} if regexp is not supported.
     */
    public static String getSelection(String videoSelection) {
        // When regexps are unsupported, the result is null rather than videoSelection, so callers
        // must handle null.
        String selection = null;
        if (isSupported()) {
            selection = videoSelection + SLOW_MOTION_SELECTION;
        }
        return selection;
    }

    /**
     * Tells whether regular expressions are supported or not.
     *
     * @return {@code true} if regexps are supported, {@code false} if not.
     */
    private static boolean isSupported() {
        return DependencyManager.isAvailable(Dependency.SQLITE_REGEXP_SUPPORT);
    }
}
