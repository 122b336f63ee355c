package com.sonyericsson.album.video.common;

import com.sonyericsson.mediaproxy.player.ISO639Converter;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Language codes and names of the player (ISO 639-2 three-letter codes).
 */
public final class Language {

    private Language() {
    }

    /**
     * Returns the three-letter code of the user's current language.
     *
     * @return the ISO 639-2 code, or an empty string if the language has none
     */
    public static String getISO3Code() {
        try {
            return Locale.getDefault().getISO3Language();
        } catch (MissingResourceException e) {
            Logger.w("No ISO 639-2 code for " + Locale.getDefault());
            return "";
        }
    }

    /**
     * Converts a three-letter language code to the language's name in the user's language.
     *
     * @param iso3 the ISO 639-2 code, e.g. "swe"
     * @return the language name, or the code itself if it is unknown; null for null
     */
    public static String convertToLanguageNameFromIso3(String iso3) {
        if (iso3 == null) {
            return null;
        }
        for (String code : Locale.getISOLanguages()) {
            Locale locale = new Locale(code);
            try {
                if (iso3.equalsIgnoreCase(locale.getISO3Language())) {
                    return locale.getDisplayLanguage(Locale.getDefault());
                }
            } catch (MissingResourceException e) {
                // This language has no three-letter code; go on with the next.
            }
        }
        // ISO 639-2/B codes (e.g. "ger", "fre") differ from the /T codes Locale knows.
        String terminology = ISO639Converter.get2TFrom2B(iso3);
        if (terminology != null && !terminology.equalsIgnoreCase(iso3)) {
            return convertToLanguageNameFromIso3(terminology);
        }
        return iso3;
    }
}
