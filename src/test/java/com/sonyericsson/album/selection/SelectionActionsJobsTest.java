/*
 * Runs the actions of a multiple selection (favourite, hide, delete, share, rate and move) through
 * a UserActionExecutor and checks the media store rows and files they leave behind. Photos are
 * real JPEGs written under external storage by newPhoto and registered with PhoneMediaStore, which
 * setUp installs before building the activity. Actions that finish in the background are followed
 * with waitForMainLooper, which idles the main looper until a Condition holds. Other job tests
 * reuse intColumn, rowCount and the waiting helpers. Each test destroys its executor at the end.
 */
package com.sonyericsson.album.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sonyericsson.album.UserActionExecutor;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.folders.MoveResult;
import com.sonyericsson.album.folders.MoveTask;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.TaskMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The actions of a multiple selection as the select-mode menu runs them through the
 * UserActionExecutor: add to favourites, hide, and delete after the confirmation dialog. Each one
 * ends in the media store rows (and files) of the chosen photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneMediaStore.Scanner.class, PhoneStorageManager.class})
public class SelectionActionsJobsTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        // The fake media store must be in place before the activity exists, so its queries and
        // inserts go to it.
        PhoneMediaStore.install();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void favouriteAndHideAreWrittenToTheMediaStore() throws Exception {
        AlbumItem first = newPhoto("DCIM/Camera/fav1.jpg");
        AlbumItem second = newPhoto("DCIM/Camera/fav2.jpg");
        UserActionExecutor executor = new UserActionExecutor(mActivity);

        // Both items are marked in one call; the condition waits until both rows read 1, since the
        // write ends in the background.
        executor.setFavorite(new ArrayList<AlbumItem>(Arrays.asList(first, second)), true);
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                return intColumn(first, "is_favorite") == 1 && intColumn(second, "is_favorite") == 1;
            }
        });

        // Hiding asks first; OK hides the item.
        executor.hide(new ArrayList<AlbumItem>(Arrays.asList(first)));
        // Idling shows the confirmation dialog, which hide opens before changing anything.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no hide dialog", dialog);
        // Only clicking OK starts the hide; until then the row is unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                return intColumn(first, "isprivate") == 1;
            }
        });
        // The second photo was not part of the hide, so its row must stay visible.
        assertEquals(0, intColumn(second, "isprivate"));
        // Destroyed at the end so its background work does not outlive the test.
        executor.destroy();
    }

    @Test
    public void deleteRemovesTheChosenPhotosAfterConfirmation() throws Exception {
        final AlbumItem gone = newPhoto("DCIM/Camera/del1.jpg");
        AlbumItem kept = newPhoto("DCIM/Camera/del2.jpg");
        UserActionExecutor executor = new UserActionExecutor(mActivity);

        // The second argument is passed as null here.
        executor.delete(new ArrayList<AlbumItem>(Arrays.asList(gone)), null);
        // A one-element array lets the anonymous Condition hand the dialog back, since it cannot
        // assign a local variable.
        final AlertDialog[] shown = new AlertDialog[1];
        // The delete dialog may appear only after background work, so it is polled for instead of
        // read after one idle.
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                shown[0] = (AlertDialog) ShadowDialog.getLatestDialog();
                return shown[0] != null && shown[0].isShowing();
            }
        });
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                // Both the file and its row must be gone; checking only one would pass on a
                // half-done delete.
                return !new File(gone.getFileUri()).exists() && rowCount(gone) == 0;
            }
        });
        assertTrue(new File(kept.getFileUri()).exists());
        // The photo that was not chosen keeps its file and its single row.
        assertEquals(1, rowCount(kept));
        executor.destroy();
    }

    @Test
    public void deleteOfOnlyOnlineItemsAsksNothing() throws Exception {
        // An online item has no local file or media store row.
        AlbumItem online = AlbumItem.newOnlineInstance("https://example.com/p/1.jpg",
                "https://example.com/p/1.jpg", null, "image/jpeg", 0, 0, MediaType.IMAGE, null);
        online.addActionSupport(AlbumItemActions.DELETE);
        UserActionExecutor executor = new UserActionExecutor(mActivity);

        executor.delete(new ArrayList<AlbumItem>(Arrays.asList(online)), null);
        // With no local item there is nothing to confirm, so the test waits only for the
        // executor's task to end.
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                return !TaskMonitor.isRunningTask();
            }
        });
        // No dialog was ever shown during the delete.
        assertNull(ShadowDialog.getLatestDialog());
        executor.destroy();
    }

    @Test
    public void shareOffersTheChosenPhotosToTheSendingApps() throws Exception {
        AlbumItem first = newPhoto("DCIM/Camera/share1.jpg");
        AlbumItem second = newPhoto("DCIM/Camera/share2.jpg");
        UserActionExecutor executor = new UserActionExecutor(mActivity);
        List<AlbumItem> both = new ArrayList<AlbumItem>(Arrays.asList(first, second));

        // A mail app on the phone takes several photos.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        executor.share(both);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Several photos go out as images of any kind.
        assertEquals("image/*", send.getType());
        // The stream list keeps the selection's order: first, then second.
        assertEquals(Arrays.asList(first.getContentUri(), second.getContentUri()),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        executor.destroy();
    }

    @Test
    public void ratingTogglesTheFavouriteOfTheQueriedPhoto() throws Exception {
        final AlbumItem photo = newPhoto("DCIM/Camera/rate1.jpg");
        UserActionExecutor executor = new UserActionExecutor(mActivity);

        // The fullscreen star hands its change to a Rater; the executor looks the photo up in the
        // media store and flips its favourite state.
        Rater rater = new Rater();
        rater.setRating(photo.getContentUri(), Ratings.MID_FAVORITE, MediaType.IMAGE,
                SomcMediaType.NONE);
        executor.rate(rater);
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                return intColumn(photo, "is_favorite") == 1;
            }
        });
        // Once the executor has applied the change, the Rater holds no pending changes.
        assertFalse(rater.hasChanges());

        // Setting the same Rater to non-favourite and rating again flips the row back to 0.
        rater.setRating(photo.getContentUri(), Ratings.NON_FAVORITE, MediaType.IMAGE,
                SomcMediaType.NONE);
        executor.rate(rater);
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                return intColumn(photo, "is_favorite") == 0;
            }
        });
        executor.destroy();
    }

    @Test
    public void moveToAnotherFolderMovesTheFileAndItsRow() throws Exception {
        // An upper-case extension checks below that the moved file keeps its name exactly as
        // written.
        final AlbumItem photo = newPhoto("DCIM/Camera/DSC_0001.JPG");
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Trips");
        // mkdirs returns false when the folder already exists, so an existing directory is also
        // accepted.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        UserActionExecutor executor = new UserActionExecutor(mActivity);
        // The outcome list holds the MoveResult on success, or a string naming cancel or failure
        // with its status code, so a failed move shows up in the assertion message.
        final List<Object> outcome = new ArrayList<Object>();

        // prepareMove takes the selection; moveTo then moves it to the target folder, in that
        // order.
        executor.prepareMove(new ArrayList<AlbumItem>(Arrays.asList(photo)));
        executor.moveTo(folder.getAbsolutePath(), new UserActionExecutor.UserActionListener<MoveResult>() {
            @Override
            public void onActionCompleted(MoveResult result) {
                outcome.add(result);
            }

            @Override
            public void onActionCanceled(MoveResult result) {
                outcome.add("cancelled " + result.getStatusCode());
            }

            @Override
            public void onActionFailed(MoveResult result) {
                outcome.add("failed " + result.getStatusCode());
            }
        });
        waitForMainLooper(new Condition() {
            @Override
            public boolean done() {
                return !outcome.isEmpty();
            }
        });
        assertTrue("move ended with " + outcome.get(0), outcome.get(0) instanceof MoveResult);
        MoveResult result = (MoveResult) outcome.get(0);
        assertEquals(MoveTask.StatusCode.COMPLETED, result.getStatusCode());
        assertEquals(1, result.getCompletedCount());
        // The folder name is the last path component of the target, here Trips.
        assertEquals("Trips", result.getFolderName());
        assertFalse(new File(photo.getFileUri()).exists());
        // The name keeps its extension as written.
        File moved = new File(folder, "DSC_0001.JPG");
        assertTrue(moved.exists());
        // The old row is gone and the scanned one keeps the photo's place in the media store.
        assertEquals(0, rowCount(photo));
        // The moved file gets its own row, found by querying the files table for the new absolute
        // path.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {"_id"},
                MediaStore.MediaColumns.DATA + " = ?", new String[] {moved.getAbsolutePath()},
                null)) {
            assertEquals(1, c.getCount());
        }
        executor.destroy();
    }

    /**
     * Writes a small JPEG under external storage, inserts its media store row and returns the
     * item as the local grid builds it.
     */
    public static AlbumItem newPhoto(String relativePath) throws IOException {
        // Creates any missing parent folders, then writes a 32 by 24 solid-colour JPEG at quality
        // 90 and registers it.
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        // Accepts a parent folder that already exists, since mkdirs returns false then.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        // Registers the file with the fake media store and keeps the content uri it returns as the
        // item's row.
        Uri uri = PhoneMediaStore.add(file);
        // lastModified is in milliseconds; the instance gets it in seconds (5,432 ms becomes 5)
        // while setDateTaken keeps milliseconds.
        long dateTaken = file.lastModified();
        AlbumItem item = AlbumItem.newLocalInstance(file.getAbsolutePath(), "image/jpeg",
                dateTaken / 1000, 32, 24, 0, MediaType.IMAGE);
        item.setContentUri(uri);
        item.setDateTaken(dateTaken);
        item.setFileSize(file.length());
        // The bucket id is the hashCode of the lower-cased parent path, so photos in the same
        // folder share one bucket.
        item.setBucketId(String.valueOf(file.getParent().toLowerCase().hashCode()));
        // Items built by hand carry no action supports, so the ones that the selection actions
        // check for are added here.
        for (AlbumItemActions action : new AlbumItemActions[] {AlbumItemActions.DELETE,
                AlbumItemActions.HIDE, AlbumItemActions.SHARE, AlbumItemActions.RATE}) {
            item.addActionSupport(action);
        }
        return item;
    }

    /** Reads an int column of the item's row. */
    public static int intColumn(AlbumItem item, String column) {
        // Returns -1 when there is no cursor or no row, so a deleted row reads -1 rather than 0.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(item.getContentUri(), new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Counts the rows of the item's uri. */
    public static int rowCount(AlbumItem item) {
        // A null cursor counts as no rows, so a removed item reads 0.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(item.getContentUri(), null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** A condition waited for while the main looper runs the tasks' results. */
    public interface Condition {
        /** True when reached. */
        boolean done();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void waitForMainLooper(Condition condition) throws InterruptedException {
        // Tries up to 200 rounds 25 ms apart, about five seconds in all, then checks once more and
        // fails if the condition still does not hold.
        for (int i = 0; i < 200; i++) {
            // Idling runs the results that background tasks have posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.done()) {
                return;
            }
            // The sleep gives background threads time to post before the next idle.
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.done());
    }
}
