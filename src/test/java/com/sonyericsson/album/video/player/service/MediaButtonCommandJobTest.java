package com.sonyericsson.album.video.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.video.player.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Job: a playing video is paused and resumed by the headset's play/pause button, which the
 * manifest's media button receiver hands to the player service's controller, and by the player
 * service's pause and play commands.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonCommandJobTest {

    private final MediaPlayer[] mPlayer = new MediaPlayer[1];

    @Test
    public void playPauseButtonTogglesThePlayback() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        Uri uri = Uri.fromFile(video);
        // The platform player knows this clip: 60 s long, ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayer[0] = player;
            }
        });

        VideoPlayerService service = Robolectric.setupService(VideoPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlayerService.class),
                service.onBind(new Intent(app, VideoPlayerService.class)));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
                .setClass(app, PlayerActivity.class);
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, view).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The window hands the video view its surface.
        SurfaceView surface = findSurface(controller.get().getWindow().getDecorView());
        assertNotNull("no video surface", surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }

        waitForState(ShadowMediaPlayer.State.STARTED);

        // A media button broadcast without its key is dropped.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName()));
        pressPlayPause(app);
        waitForState(ShadowMediaPlayer.State.PAUSED);

        pressPlayPause(app);
        waitForState(ShadowMediaPlayer.State.STARTED);

        // The notification's buttons start the service with its pause and play commands.
        service.onStartCommand(new Intent(
                "com.sonyericsson.album.video.player.service.ACTION_PAUSE"), 0, 1);
        waitForState(ShadowMediaPlayer.State.PAUSED);
        service.onStartCommand(new Intent(
                "com.sonyericsson.album.video.player.service.ACTION_PLAY"), 0, 2);
        waitForState(ShadowMediaPlayer.State.STARTED);
        controller.pause().stop().destroy();
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pressPlayPause(Application app) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        }
    }

    private void waitForState(ShadowMediaPlayer.State state) throws InterruptedException {
        ShadowMediaPlayer.State last = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (mPlayer[0] != null) {
                last = shadowOf(mPlayer[0]).getState();
                if (last == state) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        assertNotNull("no media player was made", mPlayer[0]);
        assertEquals(state, last);
    }
}
