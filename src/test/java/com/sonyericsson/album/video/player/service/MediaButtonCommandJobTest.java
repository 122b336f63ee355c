package com.sonyericsson.album.video.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.player.PlayerActivity;
import com.sonyericsson.album.video.settings.SettingsActivity;
import com.sonyericsson.album.video.settings.SettingsTransitionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Jobs: a playing video is paused and resumed by the headset's play/pause button, which the
 * manifest's media button receiver hands to the player service's controller, and by the player
 * service's pause and play commands; it is seeked through the controls' seek bar, which show its
 * title; background play changed on the video settings screen reaches the player service.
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
        SurfaceView surface =
                findView(controller.get().getWindow().getDecorView(), SurfaceView.class);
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

        // Dragging the controls' seek bar to 30 s seeks the video there.
        SeekBar seekBar = findView(controller.get().getWindow().getDecorView(), SeekBar.class);
        assertNotNull("no seek bar", seekBar);
        assertEquals(60000, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        drag.onProgressChanged(seekBar, 30000, true);
        drag.onStopTrackingTouch(seekBar);
        for (int i = 0; i < 200 && shadowOf(mPlayer[0]).getCurrentPositionRaw() < 30000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(shadowOf(mPlayer[0]).getCurrentPositionRaw() >= 30000);
        // The controls show the video's title.
        TextView title = (TextView) controller.get().findViewById(R.id.video_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("clip", title.getText().toString());
        // and the time played over the clip's length.
        TextView time = (TextView) controller.get().findViewById(R.id.video_timing_info);
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:3\\d / 01:00"));

        // Background play turned on and off on the video settings screen: the service reads
        // the new setting and pauses the playing video.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(SettingsTransitionManager.ACTION_SHOW_SETTINGS)
                        .setClass(app, SettingsActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag("SettingsFragment");
        TwoStatePreference backgroundPlay = (TwoStatePreference) fragment.findPreference(
                app.getString(R.string.pref_key_background_play));
        assertFalse(backgroundPlay.isChecked());
        ListView list = findView(settings.getWindow().getDecorView(), ListView.class);
        for (boolean on : new boolean[] {true, false}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == backgroundPlay) {
                    list.performItemClick(null, i, i);
                }
            }
            assertEquals(on, backgroundPlay.isChecked());
            assertEquals(on, UserSetting.getInstance(app).isBackgroundPlay());
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitForState(ShadowMediaPlayer.State.PAUSED);
        controller.pause().stop().destroy();
        waitForPlayersReleased();
    }

    /**
     * Lets the main looper run until each player the app made in this test is released on its
     * player thread, which gives back the engine's player locks (as on a phone before the next
     * screen takes the player); Robolectric drops a release still queued when the test ends.
     */
    public static void waitForPlayersReleased() throws InterruptedException {
        for (int i = 0; i < 800
                && count("Releasing MediaPlayer") < count("Creating MediaPlayer"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("players released", count("Creating MediaPlayer"),
                count("Releasing MediaPlayer"));
    }

    private static long count(String logged) {
        return ShadowLog.getLogsForTag(Logger.TAG).stream()
                .filter(item -> item.msg.startsWith(logged)).count();
    }

    /** The first view of the type in the tree under the view. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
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
