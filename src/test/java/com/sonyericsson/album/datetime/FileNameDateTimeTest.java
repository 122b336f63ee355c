/*
 * Checks FileNameDateTimeReader, which turns a date embedded in a file name into a list of
 * DateTimeMetadata of type FILE_NAME. Expected times are built by local() in the default zone,
 * because a name gives no zone. Names without a valid date give an empty list, not null, and so
 * does a null file.
 */
package com.sonyericsson.album.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.album.datetime.reader.FileNameDateTimeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The edit-date list offers the date a camera wrote into the file name; these are the rules of
 * reading it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileNameDateTimeTest {

    /**
     * Epoch milliseconds of a wall-clock time in the default zone. The month is 1-based, hence
     * month - 1 for Calendar, and clear() zeroes the milliseconds so values compare exactly;
     * local(2020, 1, 15, 12, 30, 45) is 15 January 2020 12:30:45.000 local time.
     */
    private static long local(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    @Test
    public void cameraAndScreenshotNamesGiveTheirDate() {
        FileNameDateTimeReader reader = new FileNameDateTimeReader();

        List<DateTimeMetadata> photo =
                reader.readDateTime(new File("/sdcard/DCIM/Camera/IMG_20200115_123045.jpg"));
        assertEquals(1, photo.size());
        assertEquals(DateType.FILE_NAME, photo.get(0).getDateType());
        assertEquals(local(2020, 1, 15, 12, 30, 45), photo.get(0).getUtcTime());
        // A name tells no zone.
        assertEquals(DateTimeMetadata.INVALID_OFFSET_TIME, photo.get(0).getTimeOffset());

        List<DateTimeMetadata> shot = reader.readDateTime(
                new File("/sdcard/Pictures/Screenshots/Screenshot_2019-12-31-23-59-58.png"));
        // The dashed screenshot layout 2019-12-31-23-59-58 reads the same way as the compact
        // camera layout.
        assertEquals(local(2019, 12, 31, 23, 59, 58), shot.get(0).getUtcTime());

        // Milliseconds after the seconds do not hide the date.
        List<DateTimeMetadata> video =
                reader.readDateTime(new File("/sdcard/DCIM/VID_20210704_080910123.mp4"));
        // The digits 080910123 read as 08:09:10; the trailing 123 is dropped, and local() gives
        // .000 to match.
        assertEquals(local(2021, 7, 4, 8, 9, 10), video.get(0).getUtcTime());
    }

    @Test
    public void namesWithoutAValidDateGiveNothing() {
        FileNameDateTimeReader reader = new FileNameDateTimeReader();
        assertTrue(reader.readDateTime(new File("/sdcard/DCIM/holiday.jpg")).isEmpty());
        // 30 February and hour 25 are no dates.
        assertTrue(reader.readDateTime(new File("/sdcard/IMG_20190230_101010.jpg")).isEmpty());
        assertTrue(reader.readDateTime(new File("/sdcard/IMG_20190101_251010.jpg")).isEmpty());
        assertTrue(reader.readDateTime(null).isEmpty());
    }

    @Test
    public void fileNameDateWinsOverFolderDate() {
        FileNameDateTimeReader reader = new FileNameDateTimeReader();
        // Both the folder and the file name carry a date; the first result is the file's own.
        List<DateTimeMetadata> result = reader.readDateTime(
                new File("/sdcard/Backup_20180101_000000/IMG_20200202_020202.jpg"));
        assertEquals(local(2020, 2, 2, 2, 2, 2), result.get(0).getUtcTime());
    }
}
