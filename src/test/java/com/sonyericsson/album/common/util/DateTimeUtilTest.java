/*
 * Checks two cases of DateTimeUtil.convertTimeOffsetStringToMillis: a string without the colon
 * gives INVALID_OFFSET, and "-00:30" gives minus thirty minutes.
 */
package com.sonyericsson.album.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * EXIF offset strings such as "+05:30" turned into milliseconds.
 */
public class DateTimeUtilTest {

    @Test
    public void offsetWithoutColonIsInvalid() {
        assertEquals(DateTimeUtil.INVALID_OFFSET,
                DateTimeUtil.convertTimeOffsetStringToMillis("0530"));
    }

    @Test
    public void negativeOffsetBelowOneHourKeepsItsSign() {
        // Zero hours carries no sign of its own, so the minus must reach the minutes as well: -30
        // × 60 × 1000 = -1,800,000 ms.
        assertEquals(-30 * 60 * 1000L, DateTimeUtil.convertTimeOffsetStringToMillis("-00:30"));
    }
}
