package com.sonyericsson.album.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.Formatter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.AlbumItemAdapter;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.animatedimage.gif.GifFramesTest;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.start.PhoneGles;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.texturesource.VideoTextureSource;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.view3d.SurfaceTextureHelper;
import com.sonyericsson.album.viewer.ui.FullscreenScenicView;
import com.sonyericsson.scenic.SceneNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fullscreen viewer opened with a VIEW intent on a photo of the media store that has two
 * more photos beside it: paging to the next photo, zoom and the details of the shown photo.
 * The 3D engine has no GPU here, so the test plays the surface host: it hands the engine a
 * surface and runs the app's frame updates, but nothing is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneGles.class, PhoneStorageManager.class})
public class FullscreenBrowseJobTest {

    private Uri mNewest;
    private Uri mMiddle;
    private Uri mOldest;

    private FullscreenActivity mActivity;
    private FullscreenScenicView mScenic;
    private FullscreenViewer mViewer;
    private long mFrameTime;

    @Before
    public void setUp() throws Exception {
        // The graphics runtime sets up its java.nio class references on first use; done here
        // once on this thread, before the viewer's decoder threads use it at the same time.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(ByteBuffer.allocateDirect(4));
        PhoneMediaStore.install();
        mNewest = newPhoto("DCIM/Trip/lake.jpg", 20);
        mMiddle = newPhoto("DCIM/Trip/hill.jpg", 19);
        mOldest = newPhoto("DCIM/Trip/road.jpg", 18);
    }

    @Test
    public void swipeToTheLeftShowsTheNextPhoto() throws Exception {
        open(mNewest);
        assertEquals(file(mNewest), file(mViewer.getAlbumItem()));

        swipe(900, 100);

        assertEquals(file(mMiddle), file(mViewer.getAlbumItem()));
    }

    /** Keys page like swipes; the last photo has no next one and the first no previous one. */
    @Test
    public void pagingStopsAtTheFirstAndTheLastPhoto() throws Exception {
        open(mMiddle);
        int middle = mViewer.getCurrentItemIndex();

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(file(mOldest), file(mViewer.getAlbumItem()));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(file(mOldest), file(mViewer.getAlbumItem()));
        assertEquals(middle + 1, mViewer.getCurrentItemIndex());

        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(file(mNewest), file(mViewer.getAlbumItem()));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(file(mNewest), file(mViewer.getAlbumItem()));
        assertEquals(middle - 1, mViewer.getCurrentItemIndex());
    }

    /** The view of selected photos pages like the viewer: left to the previous, right on. */
    @Test
    public void selectedImageViewPagesLikeTheViewer() throws Exception {
        open(mNewest);
        List<AlbumItem> items = new ArrayList<AlbumItem>();
        items.add(mViewer.getAlbumItem());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        items.add(mViewer.getAlbumItem());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        items.add(mViewer.getAlbumItem());
        Object presentations = ReflectionHelpers.getField(
                ReflectionHelpers.getField(mViewer, "mFullScreenSceneNode"), "mPresentationManager");
        ReflectionHelpers.callInstanceMethod(presentations, "startSelectedImageViewMode",
                ReflectionHelpers.ClassParameter.from(ItemAdapter.class, new AlbumItemAdapter(items)),
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        frames(30);
        assertEquals(file(mMiddle), file(mViewer.getAlbumItem()));

        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(file(mNewest), file(mViewer.getAlbumItem()));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(file(mOldest), file(mViewer.getAlbumItem()));
    }

    @Test
    public void doubleTapZoomsInAndASecondOneZoomsOut() throws Exception {
        open(mNewest);
        assertEquals(1.0f, currentNode().getState().mScale, 0.001f);

        doubleTap(540, 960);
        float zoomed = currentNode().getState().mScale;

        doubleTap(540, 960);
        assertEquals(2.0f, zoomed, 0.001f);
        assertEquals(1.0f, currentNode().getState().mScale, 0.001f);
    }

    /**
     * A pinch may overshoot, but on release the photo settles at twice its double-tap zoom; a
     * pinch out of the unzoomed photo closes the viewer.
     */
    @Test
    public void pinchZoomIsLimitedAndPinchingOutClosesTheViewer() throws Exception {
        open(mNewest);

        pinch(300, 1800);
        pinch(300, 1800);
        assertEquals(4.0f, currentNode().getState().mScale, 0.001f);

        doubleTap(540, 960);
        assertEquals(1.0f, currentNode().getState().mScale, 0.001f);
        pinch(1200, 300);
        assertEquals(1.0f, currentNode().getState().mScale, 0.001f);
        assertTrue(mActivity.isFinishing());
    }

    /** Each photo's details list its own name, EXIF date, file size and pixel size. */
    @Test
    public void detailsOfTheShownPhotoListItsNameDateSizeAndResolution() throws Exception {
        open(mMiddle);
        assertDetails("hill.jpg", 19);

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertDetails("road.jpg", 18);
    }

    private void assertDetails(String name, int day) {
        assertTrue(mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.option_details)));
        ShadowLooper.idleMainLooper();

        DialogFragment details = (DialogFragment)mActivity.getFragmentManager()
                .findFragmentByTag("details_fragment");
        assertNotNull(details);
        ListView rows = find(details.getDialog().getWindow().getDecorView(), ListView.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            text.append(((TextView)rows.getAdapter().getView(i, null, rows)).getText()).append('\n');
        }
        details.dismiss();
        ShadowLooper.idleMainLooper();
        String shown = text.toString();
        assertTrue(shown, shown.contains("/DCIM/Trip/" + name));
        assertTrue(shown, shown.contains("Date taken: May " + day + ", 2024"));
        assertTrue(shown, shown.contains("Size: " + Formatter.formatFileSize(mActivity,
                new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/" + name).length())));
        assertTrue(shown, shown.contains("Width: " + 16 * day));
        assertTrue(shown, shown.contains("Height: " + 12 * day));
    }

    /** A clip that another app opens by its file is shown as a video. */
    @Test
    public void clipOpenedByItsFileIsAVideo() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        assertTrue(clip.getParentFile().mkdirs() && clip.createNewFile());
        open(Uri.fromFile(clip), "video/mp4");

        assertEquals(MediaType.VIDEO, mViewer.getAlbumItem().getMediaType());
    }

    /** A clip that another app opens by its web address is shown as a video too. */
    @Test
    public void clipOpenedByItsWebAddressIsAVideo() throws Exception {
        open(Uri.parse("http://example.com/walk.mp4"), "video/mp4");

        assertEquals(MediaType.VIDEO, mViewer.getAlbumItem().getMediaType());
    }

    /**
     * A video preview's source plays on when it is started again after a stop: only the first
     * frame after loading holds the video still. (No decoder draws here, so the test hands the
     * source each new frame as the surface texture would; the legacy graphics mode gives the
     * player a valid surface without a GPU.)
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void videoSourceStartedAgainAfterStopPlaysOn() throws Exception {
        open(mNewest);
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        assertTrue(clip.getParentFile().mkdirs() && clip.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        DefaultStuff defaults = ReflectionHelpers.getField(mScenic.getApp(), "mDefaultStuff");
        VideoTextureSource source = new VideoTextureSource(AlbumItem.newLocalInstance(
                clip.getPath(), "video/mp4", 0, 320, 240, 0, MediaType.VIDEO), defaults);
        TextureRef[] shown = new TextureRef[1];
        source.load((textureSource, texture) -> shown[0] = texture);

        assertEquals(ShadowMediaPlayer.State.PAUSED, firstFrame(source));
        assertNotNull(shown[0]);
        source.start();
        source.stop();
        source.start();
        assertEquals(ShadowMediaPlayer.State.STARTED, firstFrame(source));
        source.cancel();
    }

    /**
     * Waits for the source's new player to play, hands the source a frame through its surface
     * texture's listener and gives the player's state once the source has handled it.
     */
    private static ShadowMediaPlayer.State firstFrame(VideoTextureSource source) throws Exception {
        Object wrapper = ReflectionHelpers.getField(
                ReflectionHelpers.getField(source, "mMediaPlayerHelper"), "mMediaPlayer");
        MediaPlayer player = null;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (player == null || !player.isPlaying())) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            player = ReflectionHelpers.getField(wrapper, "mPlayer");
        }
        assertTrue(player.isPlaying());
        SurfaceTextureHelper surface = ReflectionHelpers.getField(source, "mSurfaceTextureHelper");
        ((SurfaceTextureHelper.Listener) ReflectionHelpers.getField(source, "mHandler"))
                .onSurfaceTextureLoaded(surface.getTexture());
        ShadowLooper.idleMainLooper();
        // The player's tasks run in order, so once a position is back every earlier one is done.
        boolean[] done = new boolean[1];
        source.getPosition((mediaPlayerHelper, position) -> done[0] = true);
        end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !done[0]) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
        return Shadows.shadowOf(player).getState();
    }

    /**
     * An animated GIF plays in the viewer: the engine loads the texture of its first frame, and
     * once that is loaded the animation goes on to the next frame.
     */
    @Test
    public void animatedGifGoesOnToItsNextFrame() throws Exception {
        File gif = new File(Environment.getExternalStorageDirectory(), "Pictures/wave.gif");
        assertTrue(gif.getParentFile().mkdirs());
        Files.write(gif.toPath(), GifFramesTest.twoFrameGif());
        open(RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Files.getContentUri("external"), PhoneMediaStore.rowFor(gif.getPath())),
                "image/gif");

        Object animator = null;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (animator == null
                || ReflectionHelpers.<Integer>getField(animator, "mCurrentFrame") != 1)) {
            Thread.sleep(10);
            frames(1);
            animator = ReflectionHelpers.getField(currentNode(), "mTextureAnimator");
        }
        assertNotNull("the GIF is not animated", animator);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(animator, "mCurrentFrame"));
    }

    // ---- the surface host and the user's hand ----

    private void open(Uri photo) throws Exception {
        open(photo, "image/jpeg");
    }

    private void open(Uri photo, String type) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(photo, type)
                .setClass(RuntimeEnvironment.getApplication(), FullscreenActivity.class);
        mActivity = Robolectric.buildActivity(FullscreenActivity.class, view).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (mActivity.findViewById(R.id.currentscenicview) == null && !mActivity.isFinishing()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(mActivity.isFinishing());
        mScenic = (FullscreenScenicView)mActivity.findViewById(R.id.currentscenicview);
        // What the GL thread does once the window has a surface.
        mScenic.onSurfaceCreated(null, null);
        mScenic.getEngine().onSurfaceChanged(1080, 1920);
        mScenic.getApp().init(mScenic.getEngine());
        end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            mViewer = mScenic.getFullscreenViewer();
            if (mViewer != null && mViewer.isAttached()) {
                break;
            }
        }
        assertTrue(mViewer.isAttached());
        frames(20);
    }

    /**
     * Runs the app's and the scene's frame updates, the scene's draw and the GL thread's frame
     * (which loads the textures) for this many frames of 33 ms; the main looper's clock moves on
     * with them.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            mFrameTime += 33;
            mScenic.getApp().update(mFrameTime, 0.033f);
            mScenic.getEngine().nativeUpdateScene(mFrameTime, 0.033f);
            mScenic.getEngine().updateScene(mFrameTime, 0.033f);
            mScenic.getEngine().render();
            mScenic.getEngine().getBackend().runFrame();
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
        }
    }

    private void key(int keyCode) {
        assertTrue(mScenic.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        frames(30);
    }

    private void swipe(float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = 960;
        touch(down, down, MotionEvent.ACTION_DOWN, fromX, y);
        for (int i = 1; i <= 5; i++) {
            touch(down, down + i * 16, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y);
        }
        touch(down, down + 96, MotionEvent.ACTION_UP, toX, y);
        frames(30);
    }

    private void doubleTap(float x, float y) {
        long first = SystemClock.uptimeMillis();
        touch(first, first, MotionEvent.ACTION_DOWN, x, y);
        touch(first, first + 40, MotionEvent.ACTION_UP, x, y);
        long second = first + 120;
        touch(second, second, MotionEvent.ACTION_DOWN, x, y);
        touch(second, second + 40, MotionEvent.ACTION_UP, x, y);
        frames(30);
    }

    /** Two fingers on the vertical middle line move from one distance to the other. */
    private void pinch(float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(down, down, MotionEvent.ACTION_DOWN, fromSpan);
        touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << shift), fromSpan);
        for (int i = 1; i <= 10; i++) {
            touch(down, down + 10 + i * 16, MotionEvent.ACTION_MOVE,
                    fromSpan + (toSpan - fromSpan) * i / 10);
        }
        touch(down, down + 200, MotionEvent.ACTION_POINTER_UP | (1 << shift), toSpan);
        touch(down, down + 210, MotionEvent.ACTION_UP, toSpan);
        frames(30);
    }

    private void touch(long downTime, long time, int action, float span) {
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 540;
            coords[i].y = 960 + (i == 0 ? -span : span) / 2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        mScenic.dispatchTouchEvent(event);
        event.recycle();
    }

    private void touch(long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        mScenic.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The image node of the shown photo, found in the scene graph. */
    private ImageNode currentNode() {
        ImageNode node = find(mScenic.getEngine().getRoot(), mViewer.getAlbumItem());
        assertNotNull(node);
        return node;
    }

    private static ImageNode find(SceneNode node, AlbumItem item) {
        if (node instanceof ImageNode && ((ImageNode)node).getItem() == item) {
            return (ImageNode)node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            ImageNode found = find(node.getChild(i), item);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                T found = find(((ViewGroup)view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String file(AlbumItem item) {
        return new File(item.getFileUri()).getName();
    }

    private static String file(Uri photo) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(photo,
                new String[] {"_display_name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** Noon of a day in May 2024, local time. */
    private static long date(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MAY, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes a JPEG under external storage, 16 by 12 pixels times the day, taken at noon of that day
     * of May 2024 (its EXIF date), and adds its row to the media store.
     */
    private static Uri newPhoto(String relativePath, int day) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Bitmap bitmap = Bitmap.createBitmap(16 * day, 12 * day, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:" + day + " 12:00:00");
        exif.saveAttributes();
        ContentValues values = PhoneMediaStore.rowFor(file.getAbsolutePath());
        values.put("date_modified", date(day) / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Files.getContentUri("external"), values);
    }
}
