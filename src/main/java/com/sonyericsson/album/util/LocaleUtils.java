package com.sonyericsson.album.util;

import java.util.Locale;

/**
 * A class with utility methods for Locale dependent things.
 */
public final class LocaleUtils {

    /**
     * The Unicode for a character ','.
     */
    private static final char COMMA = ',';

    /**
     * The Unicode for the Arabic comma, "U+060C".
     */
    private static final char UNICODE_CHAR_ARABIC_COMMA = '\u060C';

    /**
     * The ISO code for Arabic.
     */
    private static final String LOCALE_ARABIC = "ar";

    /**
     * Default constructor.
     */
    private LocaleUtils() {
    }

    /**
     * Returns the comma character based upon the current language / Locale.
     *
     * @return The comma character for the currently active Locale.
     */
    public static char getComma() {
        return getComma(Locale.getDefault());
    }

    /**
     * Returns the comma character based upon the current language / Locale.
     *
     * @param locale The locale to retrieve the comma character for.
     * @return The comma character for the currently active Locale.
     * @exception NullPointerException If locale is null.
     */
    public static char getComma(Locale locale) {
        Preconditions.checkNotNull(locale);
        // Matches on the locale's string form, so "ar" and "ar_EG" both give the Arabic comma. A
        // null locale throws in the check above.
        if (locale.toString().startsWith(LOCALE_ARABIC)) {
            return UNICODE_CHAR_ARABIC_COMMA;
        } else {
            return COMMA;
        }
    }

    /**
     * @return true if device is using Japanese else false.
     */
    public static boolean isJapanese() {
        // Compares ISO 3 language codes only, so every Japanese country variant counts.
        return Locale.JAPANESE.getISO3Language()
                .equals(Locale.getDefault().getISO3Language());
    }
}
