/*
 * Checks that a folder named with COVER higher up the path does not stop isManualBurstFileUri from
 * recognising a burst file whose folder and file digits agree.
 */
package com.sonyericsson.album.common.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Manual burst files recognised by their folder and file names.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualBurstUtilTest {

    @Test
    public void burstFileUnderAFolderNamedCoverIsRecognised() {
        assertTrue(ManualBurstUtil.isManualBurstFileUri("/storage/MY_COVER/DCIM/XPERIA/BURST/"
                + "DSC_20120208184234590/DSC_0001_BURST20120208184234590.jpg"));
    }
}
