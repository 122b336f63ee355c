package com.sonyericsson.album.faceeditor.util;

import android.content.Context;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some utility functions.
 */
public class Utils {

    /**
     * One shared toast, built from the application context. Each new message replaces this toast's
     * text instead of queuing another toast.
     */
    private static Toast sToast;

    /**
     * Take off the characters from string.
     *
     * @param value the source string
     * @param match the character to be took off
     * @return the string just like source but without tail character.
     */
    public static String cutEndString(String value, String match) {
        if (value == null || value.length() == 0) {
            return value;
        }
        if (match == null || match.length() == 0) {
            return value;
        }
        int len = value.length();
        // match is a set of characters, not a suffix. Every trailing character found anywhere in
        // match is removed, e.g. cutEndString("ab, ,", ", ") returns "ab". If every character
        // matches, the result is "".
        for (; (len != 0) && (0 <= match.indexOf(value.charAt(len - 1))); len--) {
        }
        return value.substring(0, len);
    }

    /**
     * Take off the characters from string.
     *
     * @param value the source string
     * @param match the character to be took off
     * @return the string just like source but without head character.
     */
    public static String cutTopString(String value, String match) {
        if (value == null || value.length() == 0) {
            return value;
        }
        if (match == null || match.length() == 0) {
            return value;
        }
        int start = 0;
        int len = value.length();
        // Mirror image of cutEndString from the front, e.g. cutTopString("  ab", " ") returns
        // "ab".
        for (; (start != len) && (0 <= match.indexOf(value.charAt(start))); start++) {
        }
        return value.substring(start);
    }

    /**
     * Check whether the first bytes array is a prefix of the second one.
     *
     * @param target the first bytes array
     * @param lookfor the second bytes array
     * @return true if matched
     */
    public static boolean match(byte[] target, byte[] lookfor) {
        // Only one trailing zero is dropped. For example, target {1, 2, 0} matches lookfor {1, 2,
        // 3}, and an empty target matches anything.
        int length = target.length;
        // a trailing zero byte of target is ignored
        if (length > 0 && target[length - 1] == 0) {
            length--;
        }
        for (int i = 0; i < length; i++) {
            if (i >= lookfor.length || target[i] != lookfor[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parse a interger
     *
     * @param value The initial string representation of the number to be parsed.
     * @return The parsed number, or -1 if it can not be parsed
     */
    public static int parseInt(String value) {
        int i;
        try {
            if (value == null) {
                i = -1;
            } else {
                // An input of "-1" also returns -1, so callers cannot tell it apart from a parse
                // failure.
                i = Integer.parseInt(value);
            }
        } catch (NumberFormatException nfe) {
            i = -1;
        }
        return i;
    }

    /**
     * Replace sql invalid character signs in the name.
     *
     * @param name The original name string.
     * @return The new string.
     */
    public static String replaceInvalidSign(String name) {
        final String invalidSign = "'";
        String regex = "[" + invalidSign + "]+";
        Pattern pt = Pattern.compile(regex);
        Matcher matcher = pt.matcher(name);
        // Each run of apostrophes becomes a single "' AND '", e.g. "a''b" gives "a' AND 'b".
        return matcher.replaceAll("' AND '");
    }

    /**
     * Show a long toast message.
     *
     * @param context the context
     * @param resourceId the message id
     */
    public static void showLongToastMessage(Context context, int resourceId) {
        showToastMessage(context, resourceId, true);
    }

    /**
     * Show a long toast message with message directly.
     *
     * @param context the context
     * @param messageString the message
     */
    public static void showLongToastMessage(Context context, String messageString) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (sToast == null) {
            // The duration is fixed when sToast is first created, and later calls keep it.
            sToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG);
        }
        sToast.setText(messageString);
        sToast.show();
    }

    /**
     * Show a toast message with message id.
     *
     * @param context the context
     * @param resourceId the message id
     * @param flag the message length
     */
    private static void showToastMessage(Context context, int resourceId, boolean flag) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (sToast == null) {
            // flag only matters when no toast exists yet. A cached toast keeps its first duration.
            if (flag) {
                sToast =
                        Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG);
            } else {
                sToast =
                        Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
            }
        }
        sToast.setText(resourceId);
        sToast.show();
    }

    /**
     * Get display orientation is landscape or portrait.
     * @param context The context
     * @return Configuration#ORIENTATION_LANDSCAPE or Configuration#ORIENTATION_PORTRAIT
     */
    public static int getDisplayOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Change list to comma separated string.
     * @param list The list to be changed
     * @return comma separated string of the list
     */
    public static String listToCommaSeparatedString(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            int size = list.size();
            int maxIndex = size - 1;
            // The separator goes only between elements, e.g. [1, 2, 3] gives "1, 2, 3". A null or
            // empty list gives "", and a null element is written as "null".
            for (int i = 0; i < size; i++) {
                sb.append(list.get(i));
                if (i != maxIndex) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Change array to comma separated string.
     * @param array The array to be changed
     * @return comma separated string of the array
     */
    public static String arrayToCommaSeparatedString(int[] array) {
        StringBuilder sb = new StringBuilder();
        if (array != null) {
            int size = array.length;
            int maxIndex = size - 1;
            // Same format as the list version. A null or empty array gives "".
            for (int i = 0; i < size; i++) {
                sb.append(array[i]);
                if (i != maxIndex) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Describe the array order into the sql format.
     * @param array The array to be changed.
     * @return the " WHEN id THEN position" clauses for the array.
     */
    public static String arraySpecifiedOrder(int[] array) {
        StringBuilder sb = new StringBuilder();
        if (array != null) {
            int order = 0;
            for (int id: array) {
                sb.append(" WHEN ");
                sb.append(id);
                sb.append(" THEN ");
                // Positions start at 1, e.g. {7, 3} gives " WHEN 7 THEN 1 WHEN 3 THEN 2". For a
                // duplicate id, a SQL CASE uses the first matching WHEN.
                sb.append(++order);
            }
        }
        return sb.toString();
    }
}
