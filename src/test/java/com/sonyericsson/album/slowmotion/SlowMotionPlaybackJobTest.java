/*
 * Follows a camera slow-motion movie from opening to usage logging. It writes a small file,
 * registers its duration with the shadow media player, and opens it through
 * IntentHelper.startViewVideo from a plain activity. PlayerActivity then starts from the recorded
 * intent and binds to a VideoPlayerService created by hand. The test gives the video surface to
 * the view's callbacks and polls until the captured MediaPlayer reaches STARTED. Finally it checks
 * the Idd usage logs and tears down the activity and then the service, ending with the player
 * released.
 */
package com.sonyericsson.album.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.video.player.PlayerActivity;
import com.sonyericsson.album.video.player.service.MediaButtonCommandJobTest;
import com.sonyericsson.album.video.player.service.VideoPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job: a slow motion movie from the camera is opened the way the album opens every video (the
 * player addressed by class with a VIEW intent), starts playing, and its playback is counted as
 * slow motion with the capture rate read from its file name.
 */
@RunWith(RobolectricTestRunner.class)
public class SlowMotionPlaybackJobTest {

    /**
     * This one-element array lets the anonymous create listener hand over the player that the app
     * creates; the polling loop and the final checks read it.
     */
    private final MediaPlayer[] mPlayer = new MediaPlayer[1];

    @Test
    public void slowMotionMovieStartsInThePlayer() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Storage permissions are granted up front, as a user would already have done.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder mirrors the camera's DCIM/100ANDRO folder. mkdirs returns false when the
        // folder already exists, hence the isDirectory check.
        File dir = new File(app.getFilesDir(), "DCIM/100ANDRO");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // The name carries P120F, which the usage log check at the end expects as
        // capture_rate_type.
        File movie = new File(dir, "MOV_SM_P120F_20170101120000.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            // The file holds only a few header bytes. The clip's 10 s duration comes from the
            // media info registered below.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // This one uri string keys the shadow's media info and is later compared with the player's
        // data source, so both must come from it.
        Uri uri = Uri.fromFile(movie);
        // The platform player knows this clip: 10 s long, ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Without this listener the test has no handle on the MediaPlayer created inside the
        // player code.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayer[0] = player;
            }
        });
        // DataSenderManager is set up with the application before any playback starts.
        DataSenderManager.getInstance().init(app);

        // The album's screen opens the movie.
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric only records the started intent on the shadow activity, so the next line
        // reads it back instead of the player opening.
        IntentHelper.startViewVideo(album, uri, "video/mp4");
        Intent started = shadowOf(album).getNextStartedActivity();
        // The intent must name PlayerActivity explicitly and carry the movie uri as its data.
        assertEquals(new ComponentName(app, PlayerActivity.class), started.getComponent());
        assertEquals(uri, started.getData());

        // The service is created and its binder registered before the activity is built, so the
        // activity's bindService gets this instance.
        ServiceController<VideoPlayerService> serviceController =
                Robolectric.buildService(VideoPlayerService.class).create();
        VideoPlayerService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlayerService.class),
                service.onBind(new Intent(app, VideoPlayerService.class)));
        // The activity is built from the recorded intent, so it sees the same data uri.
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, started).setup();
        // Idling runs posted main-thread work, so the views exist before the surface is searched
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        // A helper from MediaButtonCommandJobTest looks up the SurfaceView in the decor view.
        SurfaceView surface =
                MediaButtonCommandJobTest.findView(controller.get().getWindow().getDecorView(), SurfaceView.class);
        assertNotNull("no video surface", surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // No real surface is ever created here. Each registered callback therefore gets
        // surfaceCreated and then surfaceChanged at 1280 by 720, in the order the platform uses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }

        // The loop polls at most 200 times, 25 ms apart (about 5 s), idling the main looper each
        // time. It stops as soon as STARTED is seen.
        ShadowMediaPlayer.State last = null;
        for (int i = 0; i < 200 && last != ShadowMediaPlayer.State.STARTED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // mPlayer stays null until the create listener has fired.
            if (mPlayer[0] != null) {
                last = shadowOf(mPlayer[0]).getState();
            }
            Thread.sleep(25);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, last);
        // The player must have been given the movie's own uri as its data source.
        assertEquals(DataSource.toDataSource(uri.toString()), shadowOf(mPlayer[0]).getDataSource());

        // The playback is counted as slow motion at its capture rate.
        assertTrue(waitForUsageLog("\"content_type\":\"slow_motion\""));
        // Each part is searched for separately, so the two parts may be found in different
        // matching log lines.
        assertTrue(waitForUsageLog("\"capture_rate_type\":\"P120F\""));
        // The activity goes through pause, stop and destroy before the service is destroyed.
        controller.pause().stop().destroy();
        // The service releases the platform player, which the next player needs.
        serviceController.destroy();
        MediaButtonCommandJobTest.waitForPlayersReleased();
        // END is the shadow player's state once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayer[0]).getState());
    }

    /**
     * Scans the logs Robolectric captured under tag Idd for an AlbumVideoPlayback message
     * containing part. It rechecks up to 100 times, 50 ms apart (about 5 s), and returns false on
     * timeout instead of failing itself.
     */
    private static boolean waitForUsageLog(String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Idd")) {
                if (item.msg.contains("AlbumVideoPlayback") && item.msg.contains(part)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
