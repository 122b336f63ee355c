/*
 * Checks that ManualBurstUtil accepts a file as part of a manual burst set only when the file sits
 * in a burst folder, the folder's digit string equals the one after BURST in the file name, and
 * the extension is .jpg or .JPEG. It also checks that getDateString takes the 17-digit string from
 * such a path and otherwise builds one from the given modified time.
 */
package com.sonyericsson.album.burst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recognising the files of a manual burst set by their folder and file names.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualBurstRecognitionTest {

    /**
     * Burst folder whose trailing digits must match the digits after BURST in each file name
     * below.
     */
    private static final String FOLDER = "/storage/emulated/0/DCIM/XPERIA/BURST/DSC_20120208184234590";

    @Test
    public void burstFileIsRecognisedOnlyWhenFolderAndFileDatesAgree() {
        assertTrue(ManualBurstUtil.isManualBurstFileUri(FOLDER + "/DSC_0001_BURST20120208184234590.jpg"));
        assertTrue(ManualBurstUtil.isManualBurstFileUri(FOLDER + "/DSC_0002_BURST20120208184234590.JPEG"));
        // Same file name inside another burst set's folder.
        assertFalse(ManualBurstUtil.isManualBurstFileUri(
                "/storage/emulated/0/DCIM/XPERIA/BURST/DSC_20120208184234591/DSC_0001_BURST20120208184234590.jpg"));
        // A plain camera photo and a non-JPEG in the burst folder.
        assertFalse(ManualBurstUtil.isManualBurstFileUri("/storage/emulated/0/DCIM/100ANDRO/DSC_0001.JPG"));
        assertFalse(ManualBurstUtil.isManualBurstFileUri(FOLDER + "/DSC_0001_BURST20120208184234590.png"));
        assertFalse(ManualBurstUtil.isManualBurstFileUri(null));
    }

    @Test
    public void dateStringComesFromTheFolderElseFromTheModifiedTime() {
        assertEquals("20120208184234590",
                ManualBurstUtil.getDateString(FOLDER + "/DSC_0001_BURST20120208184234590.jpg", 0L));
        // No burst folder in this path, so the string is built from the millisecond time passed
        // in; only its length, its digits and its first seven characters are checked.
        String fallback = ManualBurstUtil.getDateString("/storage/emulated/0/DCIM/100ANDRO/DSC_0001.JPG",
                1_000_000_000_000L);
        assertEquals(17, fallback.length());
        assertTrue(fallback, fallback.matches("\\d{17}"));
        assertTrue(fallback, fallback.startsWith("2001090"));
    }
}
