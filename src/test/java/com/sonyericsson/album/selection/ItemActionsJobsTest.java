/*
 * Runs the single-item actions of rotate, set as and show details through a UserActionExecutor on
 * a plain activity. In most tests the items come from itemsOfTheGrid, which builds the app's grid
 * adapter over rows inserted with BrowseJobsTest's helpers. The actions finish on background work
 * that posts back to the main looper, so the checks poll with
 * SelectionActionsJobsTest.waitForMainLooper until the media store row or the dialog shows the
 * result. tearDown destroys the executor, closes any grid still open and drops the cached
 * aggregator, so the next test reads its rows afresh.
 */
package com.sonyericsson.album.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.UserActionExecutor;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.selection.idd.IddActionRotateEvent;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.view.BrowseJobsTest;

import org.junit.After;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The single-item actions of the action layer, run through the UserActionExecutor on items as
 * the app's grid builds them from the media store: rotate, set as, and show details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneStorageManager.class)
public class ItemActionsJobsTest {

    /**
     * A bare activity built through its full lifecycle, which the executor starts chooser intents
     * and dialogs from.
     */
    private Activity mActivity;
    private UserActionExecutor mExecutor;
    /**
     * Set by itemsOfTheGrid and closed in tearDown; it stays null in tests that build their item
     * by hand.
     */
    private Adapter mGrid;

    @Before
    public void setUp() throws Exception {
        // Sets up the shared media store before the activity is built, so every query in the test
        // sees it.
        BrowseJobsTest.installMediaStore();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mExecutor = new UserActionExecutor(mActivity);
    }

    @After
    public void tearDown() throws Exception {
        mExecutor.destroy();
        if (mGrid != null) {
            mGrid.close();
        }
        BrowseJobsTest.forgetCachedAggregator();
    }

    @Test
    public void rotateRightTurnsThePhotoInItsExifAndMediaStoreRow() throws Exception {
        BrowseJobsTest.insert("DCIM/Camera/turn.jpg", BrowseJobsTest.date(2024, Calendar.MAY, 2),
                false);
        // Index 0 is the one row inserted above.
        final AlbumItem photo = itemsOfTheGrid().get(0);
        assertTrue(photo.hasActionSupport(AlbumItemActions.ROTATE));
        assertEquals(0, photo.getRotation());

        // The rotate popup's "rotate right" entry.
        mExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_RIGHT,
                new ArrayList<AlbumItem>(Arrays.asList(photo)));
        // The rotation finishes in the background, so the row's orientation column is polled until
        // it reads 90 degrees.
        SelectionActionsJobsTest.waitForMainLooper(new SelectionActionsJobsTest.Condition() {
            @Override
            public boolean done() {
                return SelectionActionsJobsTest.intColumn(photo, "orientation") == 90;
            }
        });
        // The file's own EXIF tag is rewritten too, not only the media store column.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photo.getFileUri())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
        // The row is no longer pending and its size is the rewritten file's.
        assertEquals(0, SelectionActionsJobsTest.intColumn(photo, "is_pending"));
        // The row's _size must match the file as it is on disk after the EXIF rewrite.
        assertEquals(new File(photo.getFileUri()).length(),
                SelectionActionsJobsTest.intColumn(photo, "_size"));

        // The grid reads the new orientation back; turning left from there brings it upright.
        mGrid.close();
        // Nulled so tearDown does not close the same grid a second time.
        mGrid = null;
        // Dropping the cached aggregator makes the rebuilt grid read the row again, so the new
        // item carries the stored 90 degrees instead of the old 0.
        BrowseJobsTest.forgetCachedAggregator();
        final AlbumItem turned = itemsOfTheGrid().get(0);
        assertEquals(90, turned.getRotation());
        // Rotating left by 90 from 90 gives 0, which the EXIF tag stores as ORIENTATION_NORMAL.
        mExecutor.rotateAction(IddActionRotateEvent.Rotation.ROTATE_LEFT,
                new ArrayList<AlbumItem>(Arrays.asList(turned)));
        SelectionActionsJobsTest.waitForMainLooper(new SelectionActionsJobsTest.Condition() {
            @Override
            public boolean done() {
                return SelectionActionsJobsTest.intColumn(turned, "orientation") == 0;
            }
        });
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(turned.getFileUri())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
    }

    @Test
    public void setAsOffersThePhotoToTheAttachingAppsButNotAVideo() throws Exception {
        Uri photoRow = BrowseJobsTest.insert("DCIM/Camera/wall.jpg",
                BrowseJobsTest.date(2024, Calendar.MAY, 2), false);
        // The video is dated a day earlier, so in the newest-first grid the photo is item 0 and
        // the video item 1.
        BrowseJobsTest.insert("DCIM/Camera/clip.mp4", BrowseJobsTest.date(2024, Calendar.MAY, 1),
                true);
        List<AlbumItem> items = itemsOfTheGrid();
        AlbumItem photo = items.get(0);
        AlbumItem video = items.get(1);

        mExecutor.useAs(photo);
        // useAs starts a chooser that wraps the ATTACH_DATA intent, which is carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(photo.getContentUri(), attach.getData());
        // The shared uri ends in the id of the row that was inserted, which ties it to that media
        // store row.
        assertEquals(photoRow.getLastPathSegment(), attach.getData().getLastPathSegment());
        assertEquals("image/jpeg", attach.getType());
        assertEquals("image/jpeg", attach.getStringExtra("mimeType"));
        // The attaching app needs the read grant to open the content uri.
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A video cannot be set as a wallpaper or contact photo: nothing is offered.
        mExecutor.useAs(video);
        // No activity was started for the video, so the next started activity is null.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void setAsOffersAPhotoOpenedFromAFileUriWithASpaceInItsName() throws Exception {
        // The viewer keeps the file uri of a VIEW intent as the item's content uri.
        File file = new File(mActivity.getFilesDir(), "my photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
        // Built by hand rather than from the grid, so the ATTACH support the grid would add is
        // added explicitly below.
        AlbumItem photo = AlbumItem.newLocalInstance(file.getPath(), "image/jpeg", 0, 32, 24, 0,
                MediaType.IMAGE);
        photo.setContentUri(Uri.fromFile(file));
        photo.addActionSupport(AlbumItemActions.ATTACH);

        mExecutor.useAs(photo);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The attaching app reads the photo's own bytes through the shared uri.
        InputStream in = mActivity.getContentResolver().openInputStream(attach.getData());
        // Three bytes were written, so an 8-byte read returns 3.
        assertEquals(3, in.read(new byte[8]));
        in.close();
    }

    @Test
    public void detailsShowTheItemsNameSizeAndPath() throws Exception {
        BrowseJobsTest.insert("Pictures/Trips/harbour.jpg",
                BrowseJobsTest.date(2024, Calendar.MAY, 2), false);
        AlbumItem photo = itemsOfTheGrid().get(0);

        mExecutor.showDetails(photo);
        // Idling the main looper lets the fragment transaction commit and the dialog appear before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mActivity.getFragmentManager().findFragmentByTag("details_fragment"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The details list sits somewhere inside the dialog's view tree, so it is searched for
        // rather than looked up by id.
        final ListView list = findList(dialog.getWindow().getDecorView());
        assertNotNull("no details list", list);
        // The rows are loaded after the dialog opens, so the adapter is polled until it has at
        // least one entry.
        SelectionActionsJobsTest.waitForMainLooper(new SelectionActionsJobsTest.Condition() {
            @Override
            public boolean done() {
                return list.getAdapter().getCount() > 0;
            }
        });
        StringBuilder shown = new StringBuilder();
        ListAdapter details = list.getAdapter();
        for (int i = 0; i < details.getCount(); i++) {
            // Each row view is expected to be a TextView; its text is joined into one string for
            // substring checks.
            shown.append(((TextView) details.getView(i, null, list)).getText()).append('\n');
        }
        String text = shown.toString();
        assertTrue(text, text.contains(photo.getFileUri()));
        assertTrue(text, text.contains("Pictures/Trips/harbour.jpg"));
        // These are substring checks, so any row that contains the digits passes, not only a width
        // or height row.
        assertTrue(text, text.contains("32"));
        assertTrue(text, text.contains("24"));
        assertTrue(text, text.contains("2024"));
    }

    /** The items of the app's grid over all public photos and videos, newest first. */
    private List<AlbumItem> itemsOfTheGrid() throws Exception {
        // The adapter is kept in mGrid so tearDown, or a test that rebuilds the grid, can close
        // it.
        mGrid = GridAdapterFactory.createAdapter(RuntimeEnvironment.getApplication(),
                PropertiesCreator.getAllPublicProperties(RuntimeEnvironment.getApplication()));
        // resume starts the load, and BrowseJobsTest.waitFor returns once the adapter holds its
        // items.
        mGrid.resume();
        BrowseJobsTest.waitFor(mGrid);
        List<AlbumItem> items = new ArrayList<AlbumItem>();
        for (int i = 0; i < mGrid.getSize(); i++) {
            // Every grid item here is an AlbumItem, so the cast holds for the rows these tests
            // insert.
            items.add((AlbumItem) mGrid.getItem(i));
        }
        return items;
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null when the
     * tree has none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
