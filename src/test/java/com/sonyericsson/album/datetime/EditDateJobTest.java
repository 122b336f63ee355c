/*
 * Checks the edit-date flow end to end against the phone media store. Two tests pass a photo and a
 * new date to ContentDateTimeWriter through write(). That helper starts the writer, polls until
 * its listener reports a result, then shuts it down; the tests then check the returned status, the
 * file's EXIF tags and the media store row. Two further tests open the edit-date list from a
 * photo's Details dialog through openEditDate() and check which dialog fragments are still present
 * after the Activity is recreated. writeJpeg() gives each test a real JPEG on external storage, so
 * EXIF can be read back.
 */
package com.sonyericsson.album.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.DetailsFragment;
import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.util.MediaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Job 1, edit date: a new date and time for a photo is written into its EXIF and into its media
 * store row by the writer the edit-date dialog uses; the edit-date dialogs close when the screen is
 * recreated, as they cannot be rebuilt without the item they edit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneMediaStore.Scanner.class, PhoneStorageManager.class})
public class EditDateJobTest {

    // Application context, fetched again before each test; every content resolver call in the
    // tests goes through it.
    private Context mContext;

    @Before
    public void setUp() {
        mContext = ApplicationProvider.getApplicationContext();
        PhoneMediaStore.install();
    }

    @Test
    public void newDateIsWrittenIntoExifAndMediaStore() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(),
                "DCIM/Camera/IMG_20200115_123045.jpg");
        writeJpeg(photo);
        // The row starts with DATE_TAKEN 1000, so reading utc back later proves the writer
        // replaced that value instead of leaving it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, 1000L);
        Uri uri = mContext.getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // clear() resets every field, milliseconds included, so utc below is exactly 17:05:09.000
        // on 4 March 2018 in the default zone, with nothing left over from the current moment.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.clear();
        calendar.set(2018, Calendar.MARCH, 4, 17, 5, 9);
        long utc = calendar.getTimeInMillis();
        // Offset of the default zone at that instant, daylight saving included; it is passed with
        // utc so the writer gets both the instant and the local shift.
        long offset = TimeZone.getDefault().getOffset(utc);

        // This target carries the row uri returned by insert; the failing test below builds its
        // target without one.
        WriteOutcome outcome = write(new TargetFileMetadata(uri, photo.getAbsolutePath(),
                "bucket", 1000L, TargetFileMetadata.Type.IMAGE),
                new DateTimeMetadata(DateType.OTHER, utc, offset));

        assertNotNull("no result", outcome.mResult);
        assertEquals(DateTimeWriteStatus.SUCCESS, outcome.mResult.getStatus());
        assertEquals(photo.getAbsolutePath(), outcome.mResult.getFilePath());
        assertEquals(utc, outcome.mResult.getUtc());

        // EXIF keeps local wall-clock time as "yyyy:MM:dd HH:mm:ss" with no zone, so all three
        // tags must read 17:05:09 whatever the default zone is, matching the calendar set above.
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        assertEquals("2018:03:04 17:05:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("2018:03:04 17:05:09", exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals("2018:03:04 17:05:09",
                exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
        // Reads the row back through the same uri; DATE_TAKEN must now equal utc instead of 1000.
        try (Cursor cursor = mContext.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATE_TAKEN}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(utc, cursor.getLong(0));
        }
        // No temporary copy is left beside the photo.
        assertEquals(1, photo.getParentFile().list().length);
    }

    @Test
    public void photoWithoutMediaStoreRowFailsRetryableAndKeepsItsDate() throws Exception {
        // No insert is made for this file, so the media store holds no row for it.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Lost/lost.jpg");
        writeJpeg(photo);
        long before = photo.length();

        // This constructor takes no uri, so the target names only a path and the writer finds no
        // row to update.
        WriteOutcome outcome = write(new TargetFileMetadata(photo.getAbsolutePath(), "bucket",
                1000L, TargetFileMetadata.Type.IMAGE),
                new DateTimeMetadata(DateType.OTHER, 1520000000000L, 0L));

        assertNotNull("no result", outcome.mResult);
        assertEquals(DateTimeWriteStatus.FAILED_RETRYABLE, outcome.mResult.getStatus());
        // The unchanged length and the missing DATETIME_ORIGINAL show the file is still as
        // writeJpeg left it; the directory count shows no extra file remains.
        assertEquals(before, photo.length());
        assertEquals(null, new ExifInterface(photo.getAbsolutePath())
                .getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals(1, photo.getParentFile().list().length);
    }

    @Test
    public void editDateListIsClosedWhenTheScreenIsRecreated() throws Exception {
        ActivityController<Activity> controller = openEditDate();

        // recreate() destroys and rebuilds the Activity from its saved fragment state; idling the
        // main looper lets pending fragment transactions finish before the lookup.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager()
                .findFragmentByTag("edit_datetime_fragment_id"));
    }

    @Test
    public void customDateIsClosedWhenTheScreenIsRecreated() throws Exception {
        ActivityController<Activity> controller = openEditDate();
        // The list dialog belongs to the DialogFragment under the tag that openEditDate() waited
        // for.
        AlertDialog list = (AlertDialog) ((DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("edit_datetime_fragment_id")).getDialog();
        ListView rows = (ListView) list.findViewById(R.id.datetime_list);
        // The last row is "Customize".
        rows.setItemChecked(rows.getCount() - 1, true);
        // The positive button confirms the checked Customize row, which opens the custom date and
        // time dialog under its own tag; the assert checks it appeared before the recreation.
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getFragmentManager()
                .findFragmentByTag("custom_date_time_fragment_id"));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager()
                .findFragmentByTag("custom_date_time_fragment_id"));
    }

    /** Opens a photo's Details and taps its date, which lists the dates found for the photo. */
    private ActivityController<Activity> openEditDate() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(),
                "DCIM/Turned/IMG_20190704_081500.jpg");
        writeJpeg(photo);
        // setup() takes the plain Activity through create, start and resume, so dialog fragments
        // can be shown on it straight away.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FragmentManager fm = controller.get().getFragmentManager();
        DetailsFragment.newInstance(AlbumItem.newLocalInstance(photo.getAbsolutePath(),
                "image/jpeg", 0, 32, 24, 0, MediaType.IMAGE)).show(fm, "details");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("details"))
                .getDialog();
        // The first row is the date taken, with its edit icon.
        ((ListView) shadowOf(details).getView()).performItemClick(null, 0, 0);
        // The edit-date list appears asynchronously after the tap. The loop polls up to 200 times
        // at 50 ms, about 10 seconds in all, idling the main looper on each pass so posted work
        // runs, and stops once the fragment is found; the assert below fails if it never is.
        for (int i = 0; i < 200 && fm.findFragmentByTag("edit_datetime_fragment_id") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(fm.findFragmentByTag("edit_datetime_fragment_id"));
        return controller;
    }

    // Runs one write and blocks the test thread until a result arrives or the wait runs out.
    private WriteOutcome write(TargetFileMetadata target, DateTimeMetadata metadata)
            throws InterruptedException {
        final WriteOutcome outcome = new WriteOutcome();
        // Completion and failure both store the result in outcome, so callers tell them apart only
        // by its status; progress reports are ignored.
        ContentDateTimeWriter writer = new ContentDateTimeWriter(
                new ContentDateTimeWriter.DateTimeWriterListener() {
                    @Override
                    public void onWriteCompleted(ContentDateTimeWriter.WriteResult result) {
                        outcome.mResult = result;
                    }

                    @Override
                    public void onWriteFailed(ContentDateTimeWriter.WriteResult result) {
                        outcome.mResult = result;
                    }

                    @Override
                    public void onWriteProgress(float progress) {
                    }
                });
        writer.writeDateTime(mContext, target, metadata);
        // Same polling as openEditDate(): at most 200 passes of 50 ms, idling the main looper so
        // callbacks posted there can run. If no result comes, mResult stays null and the caller's
        // assertNotNull reports it.
        for (int i = 0; i < 200 && outcome.mResult == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // shutdown() runs after the wait whether or not a result came.
        writer.shutdown();
        return outcome;
    }

    private static void writeJpeg(File file) throws IOException {
        // mkdirs() returns false when the folder already exists, so the isDirectory() check lets
        // both a new folder and an existing one pass.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        // A 32 × 24 bitmap filled with one colour and compressed at quality 90 gives a small real
        // JPEG that ExifInterface and the writer can open.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
    }

    // Holder shared between the listener in write() and its polling loop.
    private static final class WriteOutcome {
        /**
         * Volatile because the listener may set it from a different thread than the one polling,
         * and volatile makes that write visible to the loop.
         */
        volatile ContentDateTimeWriter.WriteResult mResult;
    }
}
