package com.sonyericsson.mediaproxy.player;

import java.util.HashMap;
import java.util.Map;

/**
 * ISO639Converter will implement the necessary methods to convert the ISO639-2/B language
 * identifiers into the corresponding ISO-639-2/T identifiers.
 * The conversion will be done with static methods in a map, only those languages
 * which differs between ISO-639-2/B and ISO-639-2/T are included.
 *
 */
public final class ISO639Converter {

    /**
     * Array of the language identifiers that will be used in the
     * conversion from ISO-639-2/B to ISO-639-2/T. The first index will be
     * the identifier used for access periodically. The second index will
     * be the conversion which will be returned to the user.
     */
    private static final String[][] ISO_639_2B_TO_639_2T = {
            { "alb", "sqi" },
            { "arm", "hye" },
            { "baq", "eus" },
            { "bur", "mya" },
            { "chi", "zho" },
            { "cze", "ces" },
            { "dut", "nld" },
            { "fre", "fra" },
            { "geo", "kat" },
            { "ger", "deu" },
            { "gre", "ell" },
            { "ice", "isl" },
            { "mac", "mkd" },
            { "may", "msa" },
            { "mao", "mri" },
            { "per", "fas" },
            { "rum", "ron" },
            { "slo", "slk" },
            { "tib", "bod" },
            { "wel", "cym" }
            };

    /** The map used for the conversion */
    private static final Map<String, String> ISO_639_2B_TO_639_2T_MAP =
            new HashMap<String, String>();

    /* Create the conversion Map when Class is loaded for the first time */
    static {
        // Each row is {2/B code, 2/T code}. A repeated 2/B key would overwrite the earlier row.
        for (String[] conversionArray : ISO_639_2B_TO_639_2T) {
            ISO_639_2B_TO_639_2T_MAP.put(conversionArray[0], conversionArray[1]);
        }
    }

    /**
     * The main method to do the conversion of the language identifier.
     * @param languageCodeType2B The language identifier in ISO-639-2/B we want to convert.
     * @return Will return the converted ISO-639-2/T language identifier as
     * a String if an entry for this identifier exist. If not present in the
     * conversion-map the original string will be returned.
     */
    public static String get2TFrom2B(String languageCodeType2B) {
        // Lookup is exact and case-sensitive against lowercase keys. For example, "ger" gives
        // "deu", while "GER" and "eng" come back unchanged. A null input is not a key, so null is
        // returned.
        if (ISO_639_2B_TO_639_2T_MAP.containsKey(languageCodeType2B)) {
            return ISO_639_2B_TO_639_2T_MAP.get(languageCodeType2B);
        } else {
            return languageCodeType2B;
        }
    }

}
