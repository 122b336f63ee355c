/*
 * Tests play-on over DLNA end to end. setUp installs the phone's DLNA service from PhoneProviders,
 * builds CastControllerService and registers its binder so the app's bind reaches it, and clears
 * the process-wide play-on manager and the dependency cache; tearDown clears them again. Each test
 * adds renderer rows, starts PlayOnManagerService, waits for MediaRouter to list the renderer as a
 * route and selects it through choose. It then polls the push service's renderer state, the shown
 * item and the controller listener with waitUntil, which pumps the main looper for up to 30
 * seconds. The tests cover a photo and a video played, paused, resumed and stopped, a renderer
 * that leaves, a remembered renderer chosen again when it returns, and a video refused by a
 * photo-only renderer.
 */
package com.sonyericsson.album.playon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.AlbumApplication;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.playon.cast.CastPrefs;
import com.sonyericsson.album.playon.dlnacast.DlnaCastSelector;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.start.PhoneProviders;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.video.player.PlayerActivity;
import com.sonyericsson.album.video.player.service.MediaButtonCommandJobTest;
import com.sonyericsson.album.video.player.service.VideoPlayerService;
import com.sonyericsson.dlna.pushplayer2.service.PushServiceImpl;
import com.sonyericsson.mediaproxy.playerservice.PlayerStates;
import com.velnenor.dlna.provider.DmrDevicesProvider;
import com.velnenor.somcmediarouter.provider.utils.IdCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Play on over DLNA, from the play-on manager service to the renderer: the renderers of the
 * phone's DLNA service are listed as media routes, one is chosen, and a photo or video is sent to it
 * through the cast controller service and the DLNA player (a video by the video player, which
 * chooses its player), then played, paused and stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayOnDlnaJobsTest {

    /**
     * The renderer's device id. It keys the renderer row, the push service's lookups and, through
     * IdCreator, the remembered route id.
     */
    private static final String UDN = "uuid:renderer-tv-1";

    /** The controller states (PlayOnControllerInterface.Listener) as the app's wrapper hears them. */
    private static class RecordingListener implements PlayOnControllerInterface.Listener {
        final List<Integer> mStates = new ArrayList<>();
        final List<String> mErrors = new ArrayList<>();
        final List<Integer> mDurations = new ArrayList<>();

        @Override
        public synchronized void onStateChange(int state, Bundle extras) {
            mStates.add(state);
        }

        @Override
        public void onSeekComplete() {
        }

        @Override
        public synchronized void onError(int code, String description, String uuid) {
            mErrors.add(code + " " + uuid);
        }

        @Override
        public synchronized void onDurationChanged(int duration) {
            mDurations.add(duration);
        }

        @Override
        public void onHandleOpened(Uri handle) {
        }

        synchronized int mark() {
            return mStates.size();
        }

        /** @return true if the state was heard since the mark */
        synchronized boolean heardSince(int mark, int state) {
            // Only states recorded after the mark count. For example, with mark 3 and states [1,
            // 2, 2, 3], just the entry 3 is searched.
            return mStates.subList(mark, mStates.size()).contains(state);
        }
    }

    private AlbumApplication mApp;
    private PushServiceImpl mPushService;
    private ServiceController<CastControllerService> mCastService;
    private ServiceController<PlayOnManagerService> mPlayOnService;

    @Before
    public void setUp() throws Exception {
        mApp = ApplicationProvider.getApplicationContext();
        // Clears the play-on manager singleton an earlier test may have left.
        setPlayOnManager(null);
        DependencyManager.clearCache();
        // Turns on the app's own Wi-Fi and mobile data permission setting before anything tries to
        // connect.
        AppPermissionSettings.setAppPermission(mApp, Permission.WIFI_MOBILE_DATA, true);

        // The phone's DLNA service: its content directory (what the DLNA cast dependency looks
        // for), its renderer table and its push player service.
        mPushService = PhoneProviders.installDlnaService(mApp);

        // The app's own cast controller service, reached by binding.
        mCastService = Robolectric.buildService(CastControllerService.class).create();
        Intent bindCast = new Intent(mApp, CastControllerService.class);
        // Robolectric does not start services on bind, so bindService for this exact intent is
        // mapped to the already created service and the binder it returned.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bindCast,
                new ComponentName(mApp, CastControllerService.class),
                mCastService.get().onBind(bindCast));
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test never started play-on.
        if (mPlayOnService != null) {
            mPlayOnService.destroy();
        }
        mCastService.destroy();
        // Five rounds let the destroy work run before the singleton and cache are cleared.
        idle(5);
        setPlayOnManager(null);
        DependencyManager.clearCache();
    }

    @Test
    public void photoAndVideoArePlayedPausedAndStoppedOnTheChosenRenderer() throws Exception {
        addRenderer(UDN, "Living room TV", -1);
        PlayOnManagerInterface manager = startPlayOn();
        MediaRouter router = MediaRouter.getInstance(mApp);

        // The renderer is listed as a DLNA route; choosing it connects the cast controller.
        MediaRouter.RouteInfo tv = waitForRoute(router, "Living room TV");
        // The route must be recognised by the DLNA cast selector, not merely listed.
        assertTrue(new DlnaCastSelector().matches(tv));
        PlayOnControllerInterface controller = choose(manager, tv);
        RecordingListener listener = new RecordingListener();
        controller.registerListener(listener);

        // A photo is shown on the renderer.
        File photo = writePhoto();
        // lastModified is in milliseconds, so dividing by 1000 gives seconds. 64 and 48 match the
        // bitmap writePhoto encodes.
        AlbumItem item = AlbumItem.newLocalInstance(photo.getPath(), "image/jpeg",
                photo.lastModified() / 1000, 64, 48, 0, MediaType.IMAGE);
        // The photo must support the THROW action.
        item.addActionSupport(AlbumItemActions.THROW);
        manager.show(item);
        // Controller states: 2 playing, 3 paused.
        waitUntil("photo playing on the renderer", () -> mPushService.getShownItem(UDN) != null
                && photo.getPath().equals(mPushService.getShownItem(UDN).getPath())
                && mPushService.getRendererState(UDN) == PlayerStates.PLAYING
                && listener.heardSince(0, 2));

        // The video player, opened on a clip, finds the chosen renderer and plays the clip there
        // in the photo's place; its service's pause and play commands reach the renderer.
        File clip = new File(mApp.getFilesDir(), "clip.mp4");
        // Only a short stub file. The duration the player reads comes from the retriever shadow
        // below.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Uri video = Uri.fromFile(clip);
        // The metadata retriever will report a 12000 ms duration for this path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The video player service is created by hand, and any bind to its component returns the
        // binder its onBind gave.
        ServiceController<VideoPlayerService> player =
                Robolectric.buildService(VideoPlayerService.class).create();
        VideoPlayerService service = player.get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, VideoPlayerService.class),
                service.onBind(new Intent(mApp, VideoPlayerService.class)));
        // The mark is taken before the player screen opens, so the photo's earlier PLAYING state
        // cannot satisfy the video wait.
        int mark = listener.mark();
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4")
                        .setClass(mApp, PlayerActivity.class)).setup();
        idle(2);
        // The window hands the video view its surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.get()
                .findViewById(R.id.video_surface_view)).getFakeSurfaceHolder();
        // Robolectric creates no surface, so the view's registered callbacks are called by hand
        // with a 1280 by 720 RGBA surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
        // The shown item is compared here by equality with the video uri, while the photo above
        // was compared by path.
        waitUntil("video playing", () -> video.equals(mPushService.getShownItem(UDN))
                && mPushService.getRendererState(UDN) == PlayerStates.PLAYING
                && listener.heardSince(mark, 2));

        int beforePause = listener.mark();
        // The player service gets its pause and play commands through onStartCommand with start
        // ids 1 and 2, as the system would deliver them.
        service.onStartCommand(new Intent(
                "com.sonyericsson.album.video.player.service.ACTION_PAUSE"), 0, 1);
        waitUntil("video paused", () -> mPushService.getRendererState(UDN) == PlayerStates.PAUSED
                && listener.heardSince(beforePause, 3));

        int beforeResume = listener.mark();
        service.onStartCommand(new Intent(
                "com.sonyericsson.album.video.player.service.ACTION_PLAY"), 0, 2);
        waitUntil("video resumed", () -> mPushService.getRendererState(UDN) == PlayerStates.PLAYING
                && listener.heardSince(beforeResume, 2));
        assertEquals(video, mPushService.getShownItem(UDN));
        // The player's thread asks the renderer for the position through the main thread; a
        // request still queued at the renderer when the route goes is never answered (and holds
        // that thread). With the main thread still, the renderer's thread answers those sent.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DlnaMediaRouteController")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }

        // Stopping the cast releases the renderer and the controller.
        router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        // Releasing the renderer must also clear the shown item, the controller, the remembered
        // device and the connected flag, without reporting any error.
        waitUntil("renderer released", () -> mPushService.getRendererState(UDN)
                == PlayerStates.RELEASED);
        assertNull(mPushService.getShownItem(UDN));
        assertNull(manager.getController());
        assertNull(CastPrefs.getSelectedDevice(mApp));
        assertFalse(manager.isConnectedToDlnaOrCastDevice());
        assertTrue(listener.mErrors.isEmpty());
        // The player screen is taken down in lifecycle order before its service is destroyed; then
        // the test waits for the players to be released.
        screen.pause().stop().destroy();
        player.destroy();
        MediaButtonCommandJobTest.waitForPlayersReleased();
    }

    @Test
    public void lostRendererDropsTheCast() throws Exception {
        addRenderer(UDN, "Living room TV", -1);
        PlayOnManagerInterface manager = startPlayOn();
        MediaRouter router = MediaRouter.getInstance(mApp);
        MediaRouter.RouteInfo tv = waitForRoute(router, "Living room TV");
        choose(manager, tv);
        final List<PlayOnDeviceState> states = new ArrayList<>();
        // Added after the route was chosen, yet the final check expects this listener to have
        // heard CONNECTED_DLNACAST as well.
        manager.addStateListener(new PlayOnStateListener() {
            @Override
            public void onDeviceStateChange(PlayOnManagerInterface m, PlayOnDeviceState state) {
                states.add(state);
            }

            @Override
            public void onMediaStateChange(PlayOnManagerInterface m, PlayOnMediaState state) {
            }

            @Override
            public void onOutputStateChange(PlayOnManagerInterface m, PlayOnOutputState state) {
            }
        });

        // The renderer leaves the network: its route goes and the cast ends.
        mApp.getContentResolver().delete(DmrDevicesProvider.CONTENT_URI, "device_id = ?",
                new String[] {UDN});
        // Deleting the renderer's row is the only trigger; the wait ends once the controller is
        // gone and NOT_AVAILABLE has been heard.
        waitUntil("cast dropped", () -> manager.getController() == null
                && states.contains(PlayOnDeviceState.NOT_AVAILABLE));
        // Only the default route is left, and it is the selected one.
        assertEquals(1, router.getRoutes().size());
        assertTrue(router.getSelectedRoute().isDefault());
        assertNull(CastPrefs.getSelectedDevice(mApp));
        // Exactly these two device states, in this order.
        assertEquals("[CONNECTED_DLNACAST, NOT_AVAILABLE]", states.toString());
    }

    @Test
    public void rendererChosenBeforeIsChosenAgainWhenItComesBack() throws Exception {
        // The cast settings keep the renderer chosen last time; it is not on the network yet.
        CastPrefs.setSelectedDevice(mApp, IdCreator.createRouteId(UDN));
        // Started after the preference is written, so the manager sees a remembered renderer that
        // is not yet on the network.
        PlayOnManagerInterface manager = startPlayOn();
        MediaRouter router = MediaRouter.getInstance(mApp);
        // Half a second of looper time to show that nothing is chosen while the renderer is
        // absent.
        idle(5);
        assertTrue(router.getSelectedRoute().isDefault());
        assertNull(manager.getController());

        addRenderer(UDN, "Living room TV", -1);
        // Adding the row alone must bring the route back and reselect it, with no call to choose.
        waitUntil("renderer chosen again", () -> manager.getController() != null
                && manager.isConnectedToDlnaOrCastDevice());
        assertEquals("Living room TV", router.getSelectedRoute().getName());
    }

    @Test
    public void videoOnAPhotoOnlyRendererIsNotSupported() throws Exception {
        // Capabilities 1: the renderer shows photos only.
        addRenderer(UDN, "Photo frame", 1);
        // The capabilities argument here is 1, while the other tests pass -1.
        PlayOnManagerInterface manager = startPlayOn();
        MediaRouter.RouteInfo frame = waitForRoute(MediaRouter.getInstance(mApp), "Photo frame");
        PlayOnControllerInterface controller = choose(manager, frame);
        RecordingListener listener = new RecordingListener();
        controller.registerListener(listener);

        controller.open(Uri.fromFile(new File(mApp.getFilesDir(), "clip.mp4")), "video/mp4", 0,
                true);
        // Only the error is waited for; no state is asserted.
        waitUntil("error reported", () -> !listener.mErrors.isEmpty());

        // The listener records the code and onError's last argument. Here that argument carries
        // the app's not-supported message, under code 101.
        assertEquals("[101 " + mApp.getString(R.string.album_msg_not_supported_message_txt) + "]",
                listener.mErrors.toString());
        assertNull(mPushService.getShownItem(UDN));
        // This error keeps the renderer chosen.
        assertEquals(frame.getId(), CastPrefs.getSelectedDevice(mApp));
        assertTrue(manager.isConnectedToDlnaOrCastDevice());
    }

    /**
     * Builds the play-on manager service the app's manager would bind, then returns the app's
     * manager instance.
     */
    private PlayOnManagerInterface startPlayOn() {
        // The system creates the play-on manager service when the app's manager binds it.
        mPlayOnService = Robolectric.buildService(PlayOnManagerService.class).create();
        return mApp.getPlayOnManager();
    }

    /**
     * Selects the route and waits until the manager holds a connected cast controller wrapper,
     * reports a DLNA or cast connection, and the service has broadcast state 1. It then checks
     * that the cast settings remember this route.
     */
    private PlayOnControllerInterface choose(PlayOnManagerInterface manager, MediaRouter.RouteInfo route)
            throws InterruptedException {
        // The cast controller service reports state 1 once its DLNA controller is set up.
        final List<Integer> serviceStates = new ArrayList<>();
        CastControllerService.PlayOnControllerListener setup =
                new CastControllerService.PlayOnControllerListener() {
            @Override
            public void onStateChange(int state, Bundle extras) {
                serviceStates.add(state);
            }

            @Override
            public void onSeekComplete() {
            }

            @Override
            public void onError(int code, String description, String uuid) {
            }

            @Override
            public void onDurationChanged(int duration) {
            }

            @Override
            public void onHandleOpened(Uri handle) {
            }
        };
        // The receiver is registered before select, so the state 1 broadcast cannot be missed.
        mApp.registerReceiver(setup, setup.getIntentFilter());
        route.select();
        waitUntil("controller connected", () -> manager.getController() != null
                && ((CastControllerWrapper) manager.getController()).isConnected()
                && manager.isConnectedToDlnaOrCastDevice() && serviceStates.contains(1));
        mApp.unregisterReceiver(setup);
        assertEquals(route.getId(), CastPrefs.getSelectedDevice(mApp));
        return manager.getController();
    }

    private void addRenderer(String udn, String name, int capabilities) {
        PhoneProviders.addRenderer(mApp, udn, name, capabilities);
    }

    /**
     * A 64 by 48 solid-colour JPEG at quality 90. try-with-resources closes the stream even if
     * compress throws.
     */
    private File writePhoto() throws Exception {
        File file = new File(mApp.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Returns the first route whose name matches. A one-element array carries the match out of the
     * lambda, which cannot assign a local.
     */
    private static MediaRouter.RouteInfo waitForRoute(MediaRouter router, String name)
            throws InterruptedException {
        final MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        waitUntil("route " + name, () -> {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (name.equals(route.getName())) {
                    found[0] = route;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    private static void waitUntil(String what, BooleanSupplier condition)
            throws InterruptedException {
        // A 30 second real-time deadline measured with nanoTime. Each round advances the main
        // looper's clock 100 ms, tests the condition, then sleeps 10 ms so worker threads can run.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is tested only after an idle, so at least one round of main looper
            // work always runs first.
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reaching the deadline fails the test and names what was awaited.
        fail("timed out waiting for " + what);
    }

    /**
     * Each round is 100 ms of main looper time plus 10 ms of real sleep, for example 5 rounds give
     * 500 ms of looper time.
     */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The play-on manager is a process-wide singleton; each test starts from none. */
    private static void setPlayOnManager(PlayOnManager manager) throws Exception {
        // Reflection on the private static field sPlayOnManager; passing null as the target is how
        // a static field is set.
        Field field = PlayOnManager.class.getDeclaredField("sPlayOnManager");
        field.setAccessible(true);
        field.set(null, manager);
    }
}
