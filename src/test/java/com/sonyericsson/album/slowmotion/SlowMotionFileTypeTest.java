/*
 * Checks that SlowMotionTypeUtils turns a camera movie's file name into a SomcFileTypes constant,
 * or 0 when the name doesn't match. It also checks that the SQL selection it builds extends the
 * caller's clause.
 */
package com.sonyericsson.album.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.album.mediaprovider.SomcFileTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Slow motion movies are recognised by their camera file names.
 */
@RunWith(RobolectricTestRunner.class)
public class SlowMotionFileTypeTest {

    /**
     * The directory is the same for every case, so the cases differ only in their file names.
     */
    private static final String DIR = "/storage/emulated/0/DCIM/100ANDRO/";

    @Test
    public void eachSlowMotionNameGivesItsFileType() {
        // The part after MOV_SM_ picks the type: 960F gives one-shot, P960F super slow motion and
        // P120F slow motion, while MOV_HFR_120F gives the 120 fps type; upper-case MP4 is also
        // accepted.
        assertEquals(SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT,
                SlowMotionTypeUtils.getSomcFileType(DIR + "MOV_SM_960F_20170101120000.mp4"));
        assertEquals(SomcFileTypes.VIDEO_SUPER_SLOW_MOTION,
                SlowMotionTypeUtils.getSomcFileType(DIR + "MOV_SM_P960F_20170101120000.MP4"));
        assertEquals(SomcFileTypes.VIDEO_SLOW_MOTION,
                SlowMotionTypeUtils.getSomcFileType(DIR + "MOV_SM_P120F_20170101120000.mp4"));
        assertEquals(SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F,
                SlowMotionTypeUtils.getSomcFileType(DIR + "MOV_HFR_120F_20170101120000.mp4"));
    }

    @Test
    public void otherMoviesAreNotSlowMotion() {
        // A name without a slow-motion part gives 0 rather than a type.
        assertEquals(0, SlowMotionTypeUtils.getSomcFileType(DIR + "MOV_0001.mp4"));
        // 13 digits, and a modulated high frame rate name that the camera never writes.
        assertEquals(0, SlowMotionTypeUtils.getSomcFileType(DIR + "MOV_SM_P120F_2017010112000.mp4"));
        assertEquals(0, SlowMotionTypeUtils.getSomcFileType(DIR + "MOV_HFR_P120F_20170101120000.mp4"));
        // The caller's clause comes first, joined with AND to a REGEXP test on the _data path
        // column.
        String selection = SlowMotionTypeUtils.getSelection("media_type=3");
        assertTrue(selection, selection.startsWith("media_type=3 AND ((_data REGEXP '"));
    }
}
