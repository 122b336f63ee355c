/*
 * Holds a fixed table, built once when the class loads, from lower-case ISO 639-2 codes to ordered
 * arrays of charset names. Related languages share one array object, so one edit to a group's
 * array changes the candidates of every language in that group. Lookups are plain case-sensitive
 * HashMap gets, so a code that is not listed, or is written in upper case, yields null.
 */
package com.sonyericsson.album.video.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The legacy text encodings commonly used for subtitle files written in a language, keyed by the
 * language's ISO 639-2 three-letter code. {@link FileDecoder} tries them in order when the
 * encoding of a file cannot be detected.
 */
final class CharsetLocaleMap {

    /** Language code to candidate charsets, most common first. */
    static final Map<String, String[]> LOCALE_MAP;

    static {
        // Filled through a mutable map first; only the wrapped view below is published.
        Map<String, String[]> map = new HashMap<String, String[]>();
        map.put("jpn", new String[] {"Shift_JIS", "EUC-JP", "ISO-2022-JP"});
        map.put("kor", new String[] {"EUC-KR", "ISO-2022-KR"});
        map.put("zho", new String[] {"GBK", "Big5", "GB18030"});
        map.put("tha", new String[] {"TIS-620", "windows-874"});
        map.put("vie", new String[] {"windows-1258"});
        map.put("rus", new String[] {"windows-1251", "KOI8-R", "ISO-8859-5"});
        map.put("ukr", new String[] {"windows-1251", "KOI8-U"});
        map.put("bel", new String[] {"windows-1251"});
        map.put("bul", new String[] {"windows-1251", "ISO-8859-5"});
        map.put("srp", new String[] {"windows-1251", "ISO-8859-5"});
        map.put("mkd", new String[] {"windows-1251"});
        map.put("kaz", new String[] {"windows-1251"});
        map.put("ell", new String[] {"windows-1253", "ISO-8859-7"});
        map.put("tur", new String[] {"windows-1254", "ISO-8859-9"});
        map.put("heb", new String[] {"windows-1255", "ISO-8859-8"});
        map.put("ara", new String[] {"windows-1256", "ISO-8859-6"});
        map.put("fas", new String[] {"windows-1256"});
        map.put("est", new String[] {"windows-1257", "ISO-8859-13"});
        map.put("lav", new String[] {"windows-1257", "ISO-8859-13"});
        map.put("lit", new String[] {"windows-1257", "ISO-8859-13"});
        // One array object is kept under the seven keys that follow.
        String[] centralEuropean = {"windows-1250", "ISO-8859-2"};
        map.put("pol", centralEuropean);
        map.put("ces", centralEuropean);
        map.put("slk", centralEuropean);
        map.put("hun", centralEuropean);
        map.put("slv", centralEuropean);
        map.put("hrv", centralEuropean);
        map.put("ron", centralEuropean);
        // One array object is kept under the fourteen keys that follow; for each, windows-1252 is
        // tried before the two ISO sets.
        String[] westernEuropean = {"windows-1252", "ISO-8859-15", "ISO-8859-1"};
        map.put("eng", westernEuropean);
        map.put("fra", westernEuropean);
        map.put("deu", westernEuropean);
        map.put("ita", westernEuropean);
        map.put("spa", westernEuropean);
        map.put("por", westernEuropean);
        map.put("nld", westernEuropean);
        map.put("swe", westernEuropean);
        map.put("nor", westernEuropean);
        map.put("nob", westernEuropean);
        map.put("dan", westernEuropean);
        map.put("fin", westernEuropean);
        map.put("isl", westernEuropean);
        map.put("cat", westernEuropean);
        // The unmodifiable view makes put, remove and clear on LOCALE_MAP throw
        // UnsupportedOperationException, so the table stays as built here.
        LOCALE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Private so that the class holds only the static table and is never instantiated.
     */
    private CharsetLocaleMap() {
    }
}
