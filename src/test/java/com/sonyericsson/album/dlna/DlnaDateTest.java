package com.sonyericsson.album.dlna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The date a DLNA server gives an item, as the browse grid reads it for the item's date taken.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaDateTest {

    @Test
    public void noonIsReadAsNoon() {
        // 2012-05-01 12:30 UTC.
        assertEquals(1335875400000L, DlnaUtils.getDateInMilliseconds("2012-05-01T12:30:00+00:00"));
    }
}
