package com.sonyericsson.album.online.socialcloud.provider;

/**
 * A helper class for handling path objects.
 */
public final class PathHelper {

    private static final String EMPTY = "";
    private static final String COMMA = ",";

    private PathHelper() {
    }

    /**
     * Converts and returns an array as a comma separated string.
     * @param arr an array with an arbitrary number of strings. If the array is
     *  null, or empty, an empty string will be returned
     * @return Permissions string as comma separated string.
     */
    public static String convertToCommaSeparatedString(String[] arr) {
        StringBuilder sb = new StringBuilder(EMPTY);
        if (arr != null) {
            String comma = EMPTY;
            for (String str : arr) {
                // {"a", "b"} gives "a,b". Elements that contain commas will not split back into
                // the same array.
                sb.append(comma).append(str);
                comma = COMMA;
            }
        }
        return sb.toString();
    }

    /**
     * Method for converting a comma separated string to an array. This is used
     * in conjunction with the permissions column in the database table
     * <code>Paths</code>
     * @param str comma separated string, may be null
     * @return array of strings or null if str is null, and empty string (EMPTY)
     *  will result in an array with a single empty element
     */
    public static String[] convertToArray(String str) {
        // A limit of -1 keeps trailing empty elements, so "a,,b," gives ["a", "", "b", ""]. An
        // empty array converts to "", which comes back as [""], not an empty array.
        return str == null ? null : str.split(COMMA, -1);
    }
}
