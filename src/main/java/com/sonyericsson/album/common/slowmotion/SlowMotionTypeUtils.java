package com.sonyericsson.album.common.slowmotion;

import android.provider.MediaStore.MediaColumns;

import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory of matchers for various types of slow motion recordings.
 */
public class SlowMotionTypeUtils {
    /**
     * The filename identifier used for Super Slow Motion and Slow Motion recordings.
     */
    public static final String FILENAME_ID_SLOW_MOTION = "SM";

    /**
     * The filename identifier used for High Frame Rate recordings.
     */
    public static final String FILENAME_ID_HIGH_FRAME_RATE = "HFR";

    /**
     * Regexp to match recording with capture modulation being either True or False.
     * String format parameters, in order: filename identifier (%s),
     * capture rate prefix (%s), max capture rate (%d).
     */
    /* package */ static final String FILENAME_BASE_REGEXP = ".*\\/MOV_%s_%s%dF_\\d{14}\\.([mM][pP]4)$";

    /**
     * The prefix used for capture rates.
     */
    public static final String PREFIX_CAPTURE_MODULATED = "P";

    /**
     * Filled once when the class loads, with one compiled pattern per constant. HashMap order is
     * unspecified, so each name must match at most one type. The current patterns differ by
     * identifier, prefix or rate.
     */
    private static final Map<SlowMotionType, Pattern> FILENAME_PATTERNS = new HashMap<SlowMotionType, Pattern>();
    static {
        for (SlowMotionType slowMotionType : SlowMotionType.values()) {
            FILENAME_PATTERNS.put(slowMotionType,
                Pattern.compile(slowMotionType.getFilenamePattern(FILENAME_BASE_REGEXP)));
        }
    }

    /**
     * The same pattern text is embedded in SQL between single quotes, so a pattern must not itself
     * contain a single quote.
     */
    private static final String SUPER_SLOW_MOTION_REGEXP = "("
            + MediaColumns.DATA + " REGEXP '"
            + SlowMotionType.SUPER_SLOW_MOTION.getFilenamePattern(FILENAME_BASE_REGEXP) + "')";
    private static final String SUPER_SLOW_MOTION_ONE_SHOT_REGEXP = "("
            + MediaColumns.DATA + " REGEXP '"
            + SlowMotionType.SUPER_SLOW_ONESHOT.getFilenamePattern(FILENAME_BASE_REGEXP) + "')";

    private static final String SLOW_MOTION_REGEXP = "("
            + MediaColumns.DATA + " REGEXP '"
            + SlowMotionType.SLOW_MOTION.getFilenamePattern(FILENAME_BASE_REGEXP) + "')";

    private static final String HIGH_FRAME_RATE_120F_REGEXP = "("
            + MediaColumns.DATA + " REGEXP '"
            + SlowMotionType.HIGH_FRAME_RATE_120F.getFilenamePattern(FILENAME_BASE_REGEXP) + "')";

    /**
     * Starts with " AND ", so the base selection must already be a complete condition for the
     * appended text to form valid SQL.
     */
    private static final String SLOW_MOTION_SELECTION = " AND "
            + "(" + SUPER_SLOW_MOTION_REGEXP
            + " OR " + SUPER_SLOW_MOTION_ONE_SHOT_REGEXP
            + " OR " + SLOW_MOTION_REGEXP
            + " OR " + HIGH_FRAME_RATE_120F_REGEXP + ")";

    /**
     * Gets a MediaStore selection string used to select only slow motion files.
     * @param baseSelection The original selection, selection will be appended to this one.
     * @return The filtered selection to be used in a query, or {@code null} if
     * regexp queries are not supported.
     */
    public static String getSelection(String baseSelection) {
        // Returns null rather than the unfiltered base selection, so callers must handle null.
        if (isSupported()){
            return baseSelection + SLOW_MOTION_SELECTION;
        } else {
            return null;
        }
    }

    /**
     * Get the SOMC file type for the specified filename. The filename has to
     * follow the filename pattern for Slow Motion recordings.
     * @param fileName The file path to get the format for
     * @return the SOMC file type, or 0 if not recognized.
     */
    public static int getSomcFileType(String fileName) {
        // Without SQLite REGEXP support every name yields 0, exactly as an unrecognized name does.
        if (isSupported()) {
            for (Entry<SlowMotionType, Pattern> entry : FILENAME_PATTERNS.entrySet()) {
                // matches() needs the whole path to match, so a "/" must directly precede "MOV_".
                Matcher matcher = entry.getValue().matcher(fileName);
                if (matcher.matches()) {
                    return entry.getKey().getSomcFileType();
                }
            }
        }
        return 0;
    }

    private static boolean isSupported() {
        return DependencyManager.isAvailable(CommonDependency.SQLITE_REGEXP_SUPPORT);
    }

    private SlowMotionTypeUtils() {
        // Do not instantiate
    }
}
