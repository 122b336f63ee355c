package com.sonyericsson.scenic.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.sonyericsson.album.start.PhoneGles;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.animation.EaseInOutPath;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.system.helpers.ScenicEGLConfigChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The engine library's live wallpaper base as a wallpaper built on it uses it: a small
 * wallpaper (test code) whose app builds a scene of the engine's own classes, a camera and a
 * node that glides up. The wallpaper framework's calls are made on the engine the service
 * creates; the phone's GL thread is played by hand (no GPU here), as the grid's test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGles.class)
public class ScenicWallpaperJobTest {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    /** A wallpaper on the engine's base: 8-bit colour, a depth buffer, the scene below. */
    public static class SkyWallpaper extends ScenicWallpaper {

        /** The app of the engine created last. */
        Sky mSky;

        @Override
        protected ScenicEGLConfigChooser createEGLConfigChooser() {
            return new ScenicEGLConfigChooser(8, 8, 8, 0, 16, 0, 0, 0);
        }

        @Override
        protected ScenicApp createScenicApplication(ScenicGLSurfaceView scenicView) {
            mSky = new Sky(scenicView);
            return mSky;
        }
    }

    /**
     * The wallpaper's scene: a camera that pans with the home screen's page offset and a sun
     * that rises in one second.
     */
    static class Sky implements ScenicWallpaperApp {
        final ScenicGLSurfaceView mView;
        ScenicEngine mEngine;
        Camera mCamera;
        SceneNode mSun;
        int mInits;
        int mFrames;
        boolean mVisible;
        float mXOffset = -1;

        Sky(ScenicGLSurfaceView view) {
            mView = view;
        }

        @Override
        public void init(ScenicEngine engine) {
            mInits++;
            mEngine = engine;
            mCamera = new Camera(engine.getSurfaceWidth(), engine.getSurfaceHeight(), true);
            mCamera.setPerspectiveProjection(1, 100, -1, 1, -1, 1);
            mCamera.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);
            RendererNode root = new RendererNode("Sky");
            DefaultRenderer renderer = new DefaultRenderer();
            renderer.setCamera(mCamera);
            root.setRenderer(renderer);
            mSun = new SceneNode("Sun");
            AnimationPathController controller = new AnimationPathController();
            EaseInOutPath rise = new EaseInOutPath("rise", 1000,
                    new Vector3(0, -1, -5), new Vector3(0, 1, -5));
            controller.addAnimationPath(rise);
            mSun.addController(controller);
            root.addChild(mSun);
            engine.getRoot().addChild(root);
            rise.startAnimation();
        }

        @Override
        public void reinit(boolean withLoad) {
        }

        @Override
        public void update(long time, float deltaStep) {
            mFrames++;
        }

        @Override
        public void destroy() {
        }

        @Override
        public void onResume() {
            mVisible = true;
        }

        @Override
        public void onPause() {
            mVisible = false;
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
            Bundle result = new Bundle();
            result.putString("action", action);
            return result;
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            mXOffset = xOffset;
            // Two home screen pages apart span the camera one unit.
            mCamera.setLookAt(xOffset - 0.5f, 0, 0, xOffset - 0.5f, 0, -1, 0, 1, 0);
        }

        float sunY() {
            return mSun.getWorldTransform().getMatrix().get(1, 3);
        }
    }

    @Test
    public void engineIsCreatedAndRunsItsScene() throws Exception {
        SkyWallpaper wallpaper = Robolectric.buildService(SkyWallpaper.class).create().get();
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        assertNotSame(engine, wallpaper.onCreateEngine());
        SurfaceHolder holder = engine.getSurfaceHolder();

        // What the wallpaper framework does when the wallpaper is shown.
        engine.onCreate(holder);
        Sky sky = wallpaper.mSky;
        // There is no EGL display here: the view's GL thread is stopped (as Robolectric does
        // after each test) and the test plays its part below.
        ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(sky.mView, "mGLThread"), "requestExitAndWait");
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
        // What the GL thread does once EGL has the window's surface.
        sky.mView.onSurfaceCreated(null, null);
        sky.mView.onSurfaceChanged(null, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        frames(sky, 1);

        assertEquals(1, sky.mInits);
        assertTrue(sky.mVisible);
        assertEquals(WIDTH, sky.mEngine.getSurfaceWidth());
        assertSame(sky.mCamera, sky.mEngine.getRoot().getChild(0).findCamera());

        // The sun rises in one second of frames and then stays up.
        float start = sky.sunY();
        frames(sky, 20);
        float midway = sky.sunY();
        assertTrue(start + " -> " + midway, midway > start && midway < 1);
        frames(sky, 60);
        assertEquals(1, sky.sunY(), 0.001f);
        assertTrue("frames " + sky.mFrames, sky.mFrames >= 60);

        // The launcher scrolls to its last page: the camera pans with it.
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -1080, 0);
        frames(sky, 1);
        assertEquals(1f, sky.mXOffset, 0f);
        assertEquals(0.5f, sky.mCamera.getPosition().x, 0.001f);
        assertEquals("ping", engine.onCommand("ping", 0, 0, 0, null, true).getString("action"));

        // Hidden (an app in front), the wallpaper pauses and runs no frames until shown again.
        engine.onVisibilityChanged(false);
        int frames = sky.mFrames;
        frames(sky, 10);
        assertFalse(sky.mVisible);
        assertEquals(frames, sky.mFrames);
        engine.onVisibilityChanged(true);
        frames(sky, 10);
        assertTrue(sky.mVisible);
        assertTrue(sky.mFrames > frames);
    }

    /**
     * Runs frames: the GL thread's draw callback (which asks the engine's user thread for the
     * next frame, as after each swap), then the user thread (the main looper) for 20 ms.
     */
    private static void frames(Sky sky, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            Thread.sleep(2);
            sky.mView.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
