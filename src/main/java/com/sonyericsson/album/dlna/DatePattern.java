/*
 * Each constant pairs a SimpleDateFormat layout with the exact string length it yields and a regex
 * built from DlnaUtils pieces. getDateInMilliseconds tries the constants in declaration order and
 * parses with the first whose length and regex both match.
 */
package com.sonyericsson.album.dlna;

public enum DatePattern {
    //YYYY-MM-DD
    SHORT("yyyy-MM-dd", 10, DlnaUtils.DATE_PATTERN_DATE),
    //YYYY-MM-DDTHH:mm:ss
    LONG0("yyyy-MM-dd'T'HH:mm:ss", 19,
            DlnaUtils.DATE_PATTERN_DATE_AND_TIME),
    //YYYY-MM-DDTHH:mm:ss+hhmm
    //YYYY-MM-DDTHH:mm:ss-hhmm
    LONG1("yyyy-MM-dd'T'HH:mm:ssZ", 24,
            DlnaUtils.DATE_PATTERN_DATE_AND_TIME + DlnaUtils.DATE_PATTERN_TIMEZONE),
    //YYYY-MM-DDTHH:mm:ss[timezone]
    LONG2("yyyy-MM-dd'T'HH:mm:ssz", 22,
            DlnaUtils.DATE_PATTERN_DATE_AND_TIME + DlnaUtils.DATE_PATTERN_CET),
    //YYYY-MM-DDTHH:mm:ss.SSS
    LONG3("yyyy-MM-dd'T'HH:mm:ss.SSS", 23,
            DlnaUtils.DATE_PATTERN_DATE_AND_TIME + DlnaUtils.DATE_PATTERN_MILLISECONDS),
    //YYYY-MM-DDTHH:mm:ss.SSS+hhmm
    //YYYY-MM-DDTHH:mm:ss.SSS-hhmm
    LONG4("yyyy-MM-dd'T'HH:mm:ss.SSSZ", 28,
            DlnaUtils.DATE_PATTERN_DATE_AND_TIME + DlnaUtils.DATE_PATTERN_MILLISECONDS + DlnaUtils.DATE_PATTERN_TIMEZONE),
    //YYYY-MM-DDTHH:mm:ss.SSS[timezone]
    LONG5("yyyy-MM-dd'T'HH:mm:ss.SSSz", 26,
            DlnaUtils.DATE_PATTERN_DATE_AND_TIME + DlnaUtils.DATE_PATTERN_MILLISECONDS + DlnaUtils.DATE_PATTERN_CET);

    /**
     * Checked before the regex, e.g. LONG1 is 19 characters for date and time plus 5 for a +hhmm
     * offset, so a +hh:mm offset must lose its colon first.
     */
    final int mLength;
    final String mFormat;
    /**
     * LONG2 and LONG5 end with the literal CET, so their z layouts only match that zone name
     * (LONG2: 19 + 3 = 22).
     */
    final String mPattern;

    DatePattern(String format, int length, String pattern) {
        mFormat = format;
        mLength = length;
        mPattern = pattern;
    }
}
