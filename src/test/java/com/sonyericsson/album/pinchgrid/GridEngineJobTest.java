package com.sonyericsson.album.pinchgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sonyericsson.album.AlbumScenicView;
import com.sonyericsson.album.MainActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.ScrollContainerUiBase;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.start.PhoneGles;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.view.MainView;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.UiBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The main screen's 3D grid as the app builds it: forty photos in the media store, the launcher
 * activity, its GL surface created and sized; the grid engine lays the items out and loads their
 * photos as textures, a drag scrolls them, a flick glides on to the end of the list, a pinch
 * changes the number of columns and a tap on the screen is mapped through the camera's hit ray
 * to the item under it, which the app's own click opens in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneStorageManager.class, PhoneGles.class})
public class GridEngineJobTest {

    private static final int PHOTOS = 40;
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    private ActivityController<MainActivity> mController;
    private AlbumScenicView mView;
    private ScrollUiBase<?> mGrid;
    private UiBase mContainer;
    private Camera mCamera;
    private MainView mMainView;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PhoneMediaStore.class)
                .create(info);
        SomcMediaStoreWrapper.init(app);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        for (int i = 0; i < PHOTOS; i++) {
            addPhoto(new File(dir, "img" + i + ".jpg"), 1700000000L - i * 3600L);
        }

        mController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup();
        MainActivity activity = mController.get();
        mView = (AlbumScenicView) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
        mView.onSurfaceCreated(null, null);
        mView.onSurfaceChanged(null, WIDTH, HEIGHT);
        MainView mainView = (MainView) field(activity, "mMainView");
        mMainView = mainView;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (mainView.getCurrentState() == null
                || mainView.getAdapter().getSize() == 0 || item(9) == null)) {
            frames(1);
            if (mainView.getCurrentState() != null) {
                mGrid = mainView.getCurrentState().getScrollUiBase();
                mContainer = (UiBase) field(mGrid, "mScrollContainer");
            }
        }
        assertNotNull("the grid was not built", mGrid);
        frames(20);
        mCamera = mGrid.getRoot().findCamera();
    }

    /**
     * Pauses the main screen: a banner load still running must not deliver into the next test
     * (a paused screen keeps the result).
     */
    @After
    public void tearDown() {
        mController.pause();
    }

    @Test
    public void gridLaysOutScrollsAndMapsTapToItem() throws Exception {
        // Under the banner and the month divider each position holds its own photo, newest first.
        for (int i = 0; i < PHOTOS; i++) {
            assertTrue((2 + i) + ": " + file(2 + i), file(2 + i).endsWith("/img" + i + ".jpg"));
        }

        // Photos are laid out in rows of four under the date divider: item 10 is right of 9,
        // item 13 one row below it.
        float[] nine = center(item(9));
        float[] ten = center(item(10));
        float[] thirteen = center(item(13));
        assertEquals(nine[1], ten[1], 1f);
        assertTrue(ten[0] > nine[0]);
        assertEquals(nine[0], thirteen[0], 1f);
        float rowPx = thirteen[1] - nine[1];
        assertTrue("row height " + rowPx, rowPx > 200 && rowPx < 300);

        // Each laid-out item had its photo decoded and handed to the engine as a texture.
        TextureRef texture = null;
        long end = System.currentTimeMillis() + 10000;
        while (texture == null && System.currentTimeMillis() < end) {
            frames(1);
            texture = ((GridItem) item(9)).getSharedTexture();
        }
        assertNotNull("no texture for item 9", texture);
        assertEquals(32, texture.get().getWidth());
        assertEquals(24, texture.get().getHeight());
        texture.decRef();

        assertEquals(file(9), tap(nine[0], nine[1]));

        // Drag the content up by one row: the item that was below now lies under the finger.
        drag(nine[0], 1500, 1500 - rowPx);
        assertEquals(file(13), tap(nine[0], nine[1]));
    }

    @Test
    public void tapBetweenItemsOrOnDividerClicksNothing() throws Exception {
        AABB nine = (AABB) item(9).getRoot().getWorldBoundingVolume();
        AABB ten = (AABB) item(10).getRoot().getWorldBoundingVolume();
        float gapX = 0.5f * (nine.getMax().x + ten.getMin().x);
        float[] gap = pixel(gapX, 0.5f * (nine.getMin().y + nine.getMax().y), nine.getMax().z);
        assertNull(tap(gap[0], gap[1]));

        UiItem divider = null;
        for (UiBase child : mContainer.getChildren()) {
            if (child instanceof UiItem && ((UiItem) child).getType() == ItemTypes.DIVIDER) {
                divider = (UiItem) child;
            }
        }
        assertNotNull(divider);
        float[] onDivider = center(divider);
        assertNull(tap(onDivider[0], onDivider[1]));

        // The edge pixels of an item still belong to it.
        float[] corner = pixel(nine.getMin().x + 0.001f, nine.getMax().y - 0.001f, nine.getMax().z);
        assertEquals(file(9), tap(corner[0], corner[1]));
    }

    @Test
    public void scrollStopsAtTheTopAndAtTheEnd() throws Exception {
        float[] nine = center(item(9));
        // Pulling down at the top springs back: the same point still shows item 9.
        drag(nine[0], 600, 1400);
        frames(40);
        assertEquals(file(9), tap(nine[0], nine[1]));

        // Pushing far past the end stops at the last row: the last photo is on screen and the
        // first rows are gone.
        int last = lastIndex();
        for (int i = 0; i < 4; i++) {
            drag(nine[0], 1800, 200);
        }
        frames(40);
        UiItem lastItem = item(last);
        assertNotNull("last item not laid out", lastItem);
        float[] end = center(lastItem);
        assertTrue("last item at " + end[1], end[1] > 0 && end[1] < HEIGHT);
        assertEquals(file(last), tap(end[0], end[1]));
        assertTrue(item(9) == null || center(item(9))[1] < 0);
    }

    @Test
    public void flingKeepsScrollingAfterReleaseAndStopsAtTheEnds() throws Exception {
        ScrollContainerUiBase container = (ScrollContainerUiBase) mContainer;
        float top = container.getScrollPos();
        float[] nine = center(item(9));

        // A quick flick up: the content goes on moving the same way after the finger is lifted.
        fling(nine[0], 1500, 1000);
        float released = container.getScrollPos() - top;
        frames(3);
        float gliding = container.getScrollPos() - top;
        assertTrue(released + " -> " + gliding, Math.signum(gliding) == Math.signum(released)
                && Math.abs(gliding) > Math.abs(released));

        // It comes to rest at the end: the last photo is on screen and a slow drag further up
        // moves nothing.
        frames(120);
        float end = container.getScrollPos();
        frames(10);
        assertEquals(end, container.getScrollPos(), 0f);
        UiItem lastItem = item(lastIndex());
        assertNotNull("last item not laid out", lastItem);
        float[] last = center(lastItem);
        assertTrue("last item at " + last[1], last[1] > 0 && last[1] < HEIGHT);
        drag(nine[0], 1500, 1200);
        frames(40);
        assertEquals(end, container.getScrollPos(), 0.001f);

        // A flick down goes back to the top and stops there.
        fling(nine[0], 500, 1000);
        frames(120);
        assertEquals(top, container.getScrollPos(), 0.001f);
        assertEquals(file(9), tap(nine[0], nine[1]));
    }

    @Test
    public void pinchOutShowsFewerColumnsOfBiggerItems() throws Exception {
        PinchGridUiBase grid = (PinchGridUiBase) mGrid;
        assertEquals(4, grid.getCurrentNbrOfColumnsNormalized());
        float[] nine = center(item(9));
        float[] thirteen = center(item(13));
        float width = width(item(9));

        // Two fingers spread from 300 to 600 pixels apart: half as many columns of items twice
        // as wide, two to a row.
        pinch(540, 900, 300, 600);
        frames(60);
        assertEquals(2, grid.getCurrentNbrOfColumnsNormalized());
        assertEquals(2f, width(item(9)) / width, 0.1f);
        float[] tenNow = center(item(10));
        float[] elevenNow = center(item(11));
        float[] twelveNow = center(item(12));
        assertEquals(tenNow[1], elevenNow[1], 1f);
        assertTrue(elevenNow[0] > tenNow[0]);
        assertEquals(tenNow[0], twelveNow[0], 1f);
        assertTrue(twelveNow[1] > tenNow[1]);
        float[] nineNow = center(item(9));
        assertEquals(file(9), tap(nineNow[0], nineNow[1]));

        // Pinching in again goes back to four columns, 13 right under 9.
        pinch(540, 900, 600, 300);
        frames(60);
        assertEquals(4, grid.getCurrentNbrOfColumnsNormalized());
        float[] nineBack = center(item(9));
        assertEquals(nineBack[0], center(item(13))[0], 1f);
        assertEquals(thirteen[1] - nine[1], center(item(13))[1] - nineBack[1], 1f);
        assertEquals(width, width(item(9)), 1f);
    }

    private int lastIndex() throws Exception {
        return (Integer) field(mContainer, "mNrItems") - 1;
    }

    /** The laid-out item showing the adapter position, or null. */
    private UiItem item(int index) throws Exception {
        if (mContainer == null) {
            return null;
        }
        for (UiBase child : mContainer.getChildren()) {
            if (child instanceof UiItem && ((UiItem) child).getIndex() == index
                    && child.getRoot().getWorldBoundingVolume() != null) {
                return (UiItem) child;
            }
        }
        return null;
    }

    /** The screen pixel at the centre of an item's world bounds. */
    private float[] center(UiItem item) {
        AABB box = (AABB) item.getRoot().getWorldBoundingVolume();
        Vector3 min = new Vector3(box.getMin());
        Vector3 max = new Vector3(box.getMax());
        return pixel(0.5f * (min.x + max.x), 0.5f * (min.y + max.y), max.z);
    }

    /** The width in pixels of an item's world bounds. */
    private float width(UiItem item) {
        AABB box = (AABB) item.getRoot().getWorldBoundingVolume();
        return pixel(box.getMax().x, box.getMax().y, box.getMax().z)[0]
                - pixel(box.getMin().x, box.getMax().y, box.getMax().z)[0];
    }

    /** Projects a world point through the grid's camera (eye at the origin) to a pixel. */
    private float[] pixel(float x, float y, float z) {
        float nearX = x * mCamera.getProjectionNear() / -z;
        float nearY = y * mCamera.getProjectionNear() / -z;
        float left = mCamera.getProjectionLeft();
        float bottom = mCamera.getProjectionBottom();
        return new float[] {
                (nearX - left) / (mCamera.getProjectionRight() - left) * WIDTH,
                HEIGHT - (nearY - bottom) / (mCamera.getProjectionTop() - bottom) * HEIGHT};
    }

    /**
     * Taps the surface view as a finger does. The app's own click opens the viewer on the item
     * under it: returns the file the viewer shows, after going back to the grid, or null if no
     * viewer opened.
     */
    private String tap(float x, float y) throws Exception {
        long time = SystemClock.uptimeMillis();
        touch(time, time, MotionEvent.ACTION_DOWN, x, y);
        touch(time, time + 50, MotionEvent.ACTION_UP, x, y);
        for (int i = 0; i < 40 && !mMainView.isInFullscreen(); i++) {
            frames(1);
        }
        if (!mMainView.isInFullscreen()) {
            return null;
        }
        String shown = mMainView.getSelectedList().get(0).getFileUri();
        // The phone's back key.
        MainActivity activity = mController.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        for (int i = 0; i < 200 && mMainView.isInFullscreen(); i++) {
            frames(1);
        }
        frames(20);
        return shown;
    }

    /** The file of the photo at a grid position. */
    private String file(int index) {
        return ((AlbumItem) mMainView.getAdapter().getItem(index)).getFileUri();
    }

    /** A slow vertical drag (no fling), then frames until the grid is at rest. */
    private void drag(float x, float fromY, float toY) throws Exception {
        long start = SystemClock.uptimeMillis();
        touch(start, start, MotionEvent.ACTION_DOWN, x, fromY);
        int steps = 30;
        long time = start;
        for (int i = 1; i <= steps; i++) {
            time += 40;
            touch(start, time, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / steps);
        }
        time += 300;
        touch(start, time, MotionEvent.ACTION_MOVE, x, toY);
        touch(start, time + 10, MotionEvent.ACTION_UP, x, toY);
        frames(60);
    }

    /**
     * A quick vertical flick: 24 touch samples 8 ms apart (enough to fill the velocity tracker's
     * history with this gesture alone), released while moving.
     */
    private void fling(float x, float fromY, float toY) throws Exception {
        long start = SystemClock.uptimeMillis();
        touch(start, start, MotionEvent.ACTION_DOWN, x, fromY);
        int steps = 24;
        for (int i = 1; i <= steps; i++) {
            touch(start, start + 8 * i, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / steps);
        }
        touch(start, start + 8 * steps + 4, MotionEvent.ACTION_UP, x, toY);
        frames(1);
    }

    /**
     * Two fingers on a vertical line through (x, y) move from one distance apart to the other
     * within 200 ms, then lift.
     */
    private void pinch(float x, float y, float fromSpan, float toSpan) throws Exception {
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(down, down, MotionEvent.ACTION_DOWN, x, y, fromSpan, 1);
        touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y, fromSpan, 2);
        for (int i = 1; i <= 10; i++) {
            touch(down, down + 10 + i * 16, MotionEvent.ACTION_MOVE, x, y,
                    fromSpan + (toSpan - fromSpan) * i / 10, 2);
            frames(1);
        }
        touch(down, down + 200, MotionEvent.ACTION_POINTER_UP | second, x, y, toSpan, 2);
        touch(down, down + 210, MotionEvent.ACTION_UP, x, y, toSpan, 1);
    }

    private void touch(long down, long time, int action, float x, float y, float span,
            int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + (i == 0 ? -span : span) / 2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        mView.onTouch(mView, event);
        event.recycle();
    }

    private void touch(long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        mView.onTouch(mView, event);
        event.recycle();
    }

    /**
     * Runs frames: the GL thread's draw callback (which asks the engine's user thread for the next
     * frame, as after each swap), then the user thread (the main looper) for 20 ms.
     */
    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            Thread.sleep(2);
            if (mView != null) {
                mView.onDrawFrame(null);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void addPhoto(File file, long dateSeconds) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb((int) (dateSeconds % 200), 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.WIDTH, 32);
        values.put(MediaStore.MediaColumns.HEIGHT, 24);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateSeconds);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateSeconds * 1000);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                String.valueOf(file.getParent().toLowerCase().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), values);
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
}
