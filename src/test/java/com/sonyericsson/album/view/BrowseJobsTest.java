package com.sonyericsson.album.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.AlbumScenicView;
import com.sonyericsson.album.MainActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.GridAdapter;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.divider.DividerHandler;
import com.sonyericsson.album.drawer.DrawerItem;
import com.sonyericsson.album.drawer.DrawerType;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.start.PhoneGles;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.Calendar;

/**
 * Browsing: the launcher's main screen lists the media store's photos and videos newest first in
 * month groups, and a tap on the drawer's folders or videos entry switches the main grid to that
 * album, listing its content. The tests read the grid's adapters, which the engine's scene shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneStorageManager.class, PhoneGles.class})
public class BrowseJobsTest {

    /** The launched main screen, paused after each test (see tearDown). */
    private static ActivityController<MainActivity> sLaunched;

    private AlbumScenicView mSurface;
    private Bitmap mScreen;

    @Before
    public void setUp() throws Exception {
        installMediaStore();
    }

    /**
     * Installs the phone's media store and clears the grid's cached aggregator of an earlier
     * media store.
     */
    public static void installMediaStore() throws Exception {
        PhoneMediaStore.install();
        forgetCachedAggregator();
    }

    @After
    public void tearDown() throws Exception {
        // A banner load still running when a test ends must not deliver into the next test: a
        // paused screen keeps the result instead.
        if (sLaunched != null) {
            sLaunched.pause();
            sLaunched = null;
        }
        forgetCachedAggregator();
    }

    @Test
    public void mainScreenListsPhotosAndVideosByDateInMonthGroups() throws Exception {
        // Twelve photos and a video in May make a month of their own; February holds the rest.
        Uri mayVideo = insert("DCIM/Camera/may.mp4", date(2024, Calendar.MAY, 25), true);
        for (int i = 0; i < 12; i++) {
            insert("DCIM/Camera/may" + i + ".jpg", date(2024, Calendar.MAY, 20 - i), false);
        }
        insert("Pictures/Trips/feb.jpg", date(2024, Calendar.FEBRUARY, 3), false);
        Uri febVideo = insert("Movies/feb.mp4", date(2024, Calendar.FEBRUARY, 10), true);

        MainView mainView = startGrid(launch(), 13);
        Adapter grid = mainView.getAdapter();

        // Banner first, then the May header, the May items, the February header and its items.
        assertEquals(1 + 2 + 15, grid.getSize());
        assertEquals(ItemTypes.BANNER, grid.getItemType(0));
        assertArrayEquals(new int[] {1, 15}, grid.getDividerPositions());
        DividerHandler groups = (DividerHandler) field(field(grid, "mAdapter"), "mDividerHandler");
        // The handler counts without the banner.
        assertEquals("May 2024", groups.getDivider(0).getTitle());
        assertEquals("February 2024", groups.getDivider(14).getTitle());

        AlbumItem newest = (AlbumItem) grid.getItem(2);
        assertEquals(ContentUris.parseId(mayVideo), ContentUris.parseId(newest.getContentUri()));
        assertEquals(MediaType.VIDEO, newest.getMediaType());
        long previous = Long.MAX_VALUE;
        for (int position = 2; position < grid.getSize(); position++) {
            if (position == 15) {
                continue;
            }
            AlbumItem item = (AlbumItem) grid.getItem(position);
            assertTrue("not newest first at " + position, item.getDateTaken() <= previous);
            previous = item.getDateTaken();
        }
        AlbumItem febFirst = (AlbumItem) grid.getItem(16);
        assertEquals(ContentUris.parseId(febVideo), ContentUris.parseId(febFirst.getContentUri()));
        assertEquals(MediaType.VIDEO, febFirst.getMediaType());
        assertEquals(MediaType.IMAGE, ((AlbumItem) grid.getItem(17)).getMediaType());
        assertTrue(((AlbumItem) grid.getItem(17)).getFileUri().endsWith("Pictures/Trips/feb.jpg"));
    }

    @Test
    public void drawerTapOnFoldersOrVideosSwitchesTheMainGridToThatAlbum() throws Exception {
        insert("DCIM/Camera/one.jpg", date(2024, Calendar.MAY, 2), false);
        insert("DCIM/Camera/two.mp4", date(2024, Calendar.MAY, 3), true);
        insert("Pictures/Trips/three.jpg", date(2024, Calendar.APRIL, 9), false);

        MainActivity activity = launch();
        MainView mainView = startGrid(activity, 3);
        // The main grid (no album) lists all three.
        assertEquals(3, items(mainView.getAdapter()));
        assertEquals(null, mainView.getCurrentAlbum());
        Adapter grid = mainView.getAdapter();

        // The folders entry: one entry a folder, named after it, with its item count.
        tapDrawerEntry(activity, "Folders", DrawerType.FOLDERS);
        Adapter folderList = showsAlbum(mainView, ContentTypes.LOCAL_ALL, grid);
        assertEquals(2, folderList.getSize());
        Album camera = (Album) folderList.getItem(0);
        Album trips = (Album) folderList.getItem(1);
        assertEquals("Camera", camera.getTitle());
        assertEquals(2, camera.getSize());
        assertEquals("Trips", trips.getTitle());
        assertEquals(1, trips.getSize());

        // The videos entry: its month header and the one video, no photos.
        tapDrawerEntry(activity, "Videos", DrawerType.VIDEOS);
        Adapter videoGrid = showsAlbum(mainView, ContentTypes.VIDEOS, folderList);
        assertEquals(2, videoGrid.getSize());
        assertEquals(ItemTypes.DIVIDER, videoGrid.getItemType(0));
        AlbumItem video = (AlbumItem) videoGrid.getItem(1);
        assertEquals(MediaType.VIDEO, video.getMediaType());
        assertTrue(video.getFileUri().endsWith("DCIM/Camera/two.mp4"));
    }

    /**
     * The GL thread's part: the surface is created and sized, the grid engine starts and builds
     * the main grid (the drawer answers taps from then on); frames run until it holds the items.
     */
    private MainView startGrid(MainActivity activity, int count) throws Exception {
        MainView mainView = (MainView) field(activity, "mMainView");
        mSurface = (AlbumScenicView) ((ViewGroup) activity.findViewById(R.id.content))
                .getChildAt(0);
        mSurface.onSurfaceCreated(null, null);
        mSurface.onSurfaceChanged(null, 1080, 1920);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (mainView.getCurrentState() == null
                || items(mainView.getAdapter()) < count)) {
            frames(1);
        }
        return mainView;
    }

    /**
     * Opens the drawer with the toolbar's navigation button and taps the row that reads the title,
     * as a finger on the drawer's list does; the row is the entry of the type.
     */
    private void tapDrawerEntry(MainActivity activity, String title, DrawerType type)
            throws Exception {
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        assertNotNull("no toolbar", toolbar);
        View navigation = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription() != null
                    && toolbar.getNavigationContentDescription().equals(
                            child.getContentDescription())) {
                navigation = child;
            }
        }
        assertNotNull("no drawer button", navigation);
        assertTrue(navigation.performClick());
        frames(20);
        View drawerPanel = activity.findViewById(R.id.drawer_relative_layout);
        assertTrue("drawer not open",
                ((DrawerLayout) drawerPanel.getParent()).isDrawerOpen(drawerPanel));

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer loads its entries a moment after the screen resumes.
        View row = null;
        for (int i = 0; i < 200 && row == null; i++) {
            frames(1);
            for (int c = 0; c < drawer.getChildCount() && row == null; c++) {
                if (shows(drawer.getChildAt(c), title)) {
                    row = drawer.getChildAt(c);
                }
            }
        }
        assertNotNull("no row reads " + title, row);
        int position = drawer.getPositionForView(row);
        assertEquals(type, ((DrawerItem) drawer.getAdapter().getItem(position)).getType());
        assertTrue(drawer.performItemClick(row, position, drawer.getItemIdAtPosition(position)));
        frames(20);
        assertTrue("drawer not closed",
                !((DrawerLayout) drawerPanel.getParent()).isDrawerVisible(drawerPanel));
    }

    /**
     * Runs frames until the main view has left the shown adapter for the album of the type and
     * that has loaded; returns its adapter.
     */
    private Adapter showsAlbum(MainView mainView, ContentTypes type, Adapter shown)
            throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (mainView.getCurrentState() == null
                || mainView.getAdapter() == shown || mainView.getAdapter().getSize() <= 0)) {
            frames(1);
        }
        assertNotNull("no album shown", mainView.getCurrentAlbum());
        assertEquals(type, mainView.getCurrentAlbum().getType());
        assertTrue("the grid still shows the previous content", mainView.getAdapter() != shown);
        frames(10);
        return mainView.getAdapter();
    }

    private static int items(Adapter grid) {
        int items = 0;
        for (int i = 0; i < grid.getSize(); i++) {
            if (grid.getItem(i) instanceof AlbumItem) {
                items++;
            }
        }
        return items;
    }

    /** Whether the view or one inside it shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs frames: the GL thread's draw callback (which asks the engine's user thread for the next
     * frame), the window's views drawn (which moves their animations, e.g. the drawer's slide),
     * then the user thread (the main looper) for 20 ms.
     */
    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            Thread.sleep(2);
            if (mSurface != null) {
                mSurface.onDrawFrame(null);
                View window = mSurface.getRootView();
                if (mScreen == null && window.getWidth() > 0 && window.getHeight() > 0) {
                    mScreen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                            Bitmap.Config.ARGB_8888);
                }
                if (mScreen != null) {
                    window.draw(new Canvas(mScreen));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        sLaunched = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return sLaunched.get();
    }

    /** Runs the main looper until the adapter has loaded (its loads post back to it). */
    public static void waitFor(Adapter adapter) throws InterruptedException {
        for (int i = 0; i < 400 && adapter.getSize() <= 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("nothing loaded", adapter.getSize() > 0);
    }

    /**
     * The grid keeps its last aggregator in a process-wide cache that only a change of the media
     * store it watches clears; each test has a media store of its own.
     */
    public static void forgetCachedAggregator() throws Exception {
        Field cache = GridAdapter.class.getDeclaredField("mAggregatorCache");
        cache.setAccessible(true);
        ((AtomicReference<?>) cache.get(null)).set(null);
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Noon of the given day in the phone's time zone, in milliseconds. */
    public static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0);
        return c.getTimeInMillis();
    }

    /** Writes a small photo or video file and inserts its media store row. */
    public static Uri insert(String relativePath, long dateTaken, boolean video) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        if (video) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            }
        } else {
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40, 120, 200));
            try (FileOutputStream out = new FileOutputStream(file)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
            }
        }
        ContentValues values = PhoneMediaStore.rowFor(file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.WIDTH, 32);
        values.put(MediaStore.MediaColumns.HEIGHT, 24);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"),
                values);
    }
}
