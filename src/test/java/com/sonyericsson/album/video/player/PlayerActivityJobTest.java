/*
 * Robolectric tests of the video player screen and its helpers. They open PlayerActivity from VIEW
 * intents with the real VideoPlayerService bound through the shadow application. They play a clip
 * whose sidecar .srt cue must appear on the subtitle surface, format a duration of more than a
 * day, keep the details dialog across recreation, close the player when the intent has no video,
 * and remeasure a reparented play/pause button. The service's binder must be registered before the
 * activity is set up. The subtitle test waits for every MediaPlayer it made to be released, so
 * later tests can take a platform player.
 */
package com.sonyericsson.album.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.start.PhoneMediaPlayer;
import com.sonyericsson.album.start.PhoneSurfaceView;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.service.MediaButtonCommandJobTest;
import com.sonyericsson.album.video.player.service.VideoPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * Job: a video is opened in the player (PlayerActivity) from a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {

    @Test
    public void viewIntentOpensThePlayerFragment() throws IOException {
        Application app = ApplicationProvider.getApplicationContext();
        // The grant is made before the activity is built, so the player's permission checks during
        // setup already see both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file sits in the app's private files dir and holds a few bytes, so the VIEW intent
        // points at a real, non-empty file.
        File video = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(video), "video/mp4")
                .setClass(app, PlayerActivity.class);

        // The player binds its service on resume; the real service answers the bind.
        VideoPlayerService service = Robolectric.setupService(VideoPlayerService.class);
        // Registering the binder for this component makes the bind that PlayerActivity issues
        // during setup receive the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlayerService.class),
                service.onBind(new Intent(app, VideoPlayerService.class)));
        // setup() drives the activity through create, start, resume and visible in one call, so
        // the resume-time bind happens here.
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Running the queued main-thread work delivers the service connection and any posted
        // fragment work before the checks.
        ShadowLooper.idleMainLooper();
        PlayerActivity activity = controller.get();

        PlayerFragment fragment = (PlayerFragment) activity.getFragmentManager()
                .findFragmentByTag("PlayerFragment");
        assertNotNull(fragment);
        assertNotNull(activity.findViewById(R.id.player_fragment));
        // A non-null service shows that the bind made on resume was delivered to the activity's
        // connection handler.
        assertNotNull(activity.getServiceConnectionHandler().getService());
        // Until the first frame the player shows its loading indicator.
        TextView loading = (TextView) activity.findViewById(R.id.loading_videos_text);
        // No surface callbacks are fired in this test, so no first frame can arrive and the
        // loading text stays shown.
        assertEquals(app.getString(R.string.video_player_loading_txt), loading.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_videos).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = {PhoneMediaPlayer.class, PhoneSurfaceView.class, PhoneSurfaceView.Gl.class})
    public void clipWithSidecarSrtShowsItsCueOnTheSubtitleSurface() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = new File(app.getFilesDir(), "trip.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // The sidecar shares the video's base name and holds one cue, "Hello", from 1 s to 3 s.
        Files.write(new File(app.getFilesDir(), "trip.srt").toPath(),
                "1\n00:00:01,000 --> 00:00:03,000\nHello\n".getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.fromFile(video);
        // MediaInfo(10000, 0) gives the clip a 10 s duration and no preparation delay, long enough
        // to cover the cue.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        PhoneMediaPlayer.addVideoSize(DataSource.toDataSource(uri.toString()), 1280, 720);
        // The one-element array lets the lambda store the player; the listener runs for each
        // MediaPlayer created, so it keeps the latest one.
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        // buildService().create() keeps the ServiceController, so the test can destroy the service
        // at the end.
        ServiceController<VideoPlayerService> service =
                Robolectric.buildService(VideoPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlayerService.class),
                service.get().onBind(new Intent(app, VideoPlayerService.class)));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(
                PlayerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
                        .setClass(app, PlayerActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        VideoSurfaceView surface =
                (VideoSurfaceView) controller.get().findViewById(R.id.video_surface_view);
        // Robolectric never creates surfaces by itself, so each registered callback is fired by
        // hand, created before changed, at the clip's 1280x720 size.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
        // The loop polls up to 800 times at 25 ms each (about 20 s), idling the main looper each
        // round. The null check comes first so shadowOf is never given a null player.
        for (int i = 0; i < 800 && (player[0] == null
                || shadowOf(player[0]).getState() != ShadowMediaPlayer.State.STARTED); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The loop can also end on its count, so the state is asserted once more after it.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());

        // The subtitle surface is laid over the video in the player page.
        RelativeLayout page = (RelativeLayout) surface.getParent();
        // Every SurfaceView on the page other than the video surface is taken as the subtitle
        // surface; if there are several, the last one wins.
        SurfaceView subtitles = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof SurfaceView && page.getChildAt(i) != surface) {
                subtitles = (SurfaceView) page.getChildAt(i);
            }
        }
        assertNotNull("no subtitle surface", subtitles);
        // The cue is drawn on the subtitle surface while the clip plays through 00:01-00:03.
        PhoneSurfaceView.Holder subtitleHolder = (PhoneSurfaceView.Holder) subtitles.getHolder();
        // The subtitle surface also gets no real surface, so its callbacks are fired the same way
        // before any text can be drawn.
        for (SurfaceHolder.Callback callback : subtitleHolder.getCallbacks()) {
            callback.surfaceCreated(subtitleHolder);
            callback.surfaceChanged(subtitleHolder, PixelFormat.RGBA_8888, 1280, 720);
        }
        // Each round advances the main looper's clock by 100 ms, so 40 rounds move it by up to 4
        // s, past the cue's 1 s start. The loop stops as soon as "Hello" is recorded.
        for (int i = 0; i < 40 && !subtitleHolder.getTexts().contains("Hello"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Comparing with a one-element list also proves that nothing else was drawn on the
        // subtitle surface.
        assertEquals(Collections.singletonList("Hello"), subtitleHolder.getTexts());
        controller.pause().stop().destroy();
        // The service releases the platform player, which the next player needs.
        service.destroy();
        // The wait returns once the release log count matches the creation count.
        MediaButtonCommandJobTest.waitForPlayersReleased();
    }

    /** The details of a video 25 hours long show its whole duration. */
    @Test
    public void detailsShowADurationOfMoreThanADay() {
        Application app = ApplicationProvider.getApplicationContext();
        VideoMetadata metadata = new VideoMetadata();
        // 90,000,000 ms is 90,000 s, which is 25 hours.
        metadata.setDuration(90000000);
        PlayerDetailsManager details = new PlayerDetailsManager(app);
        details.setMetadata(metadata);
        StringBuilder shown = new StringBuilder();
        for (PlayerDetailsItem item : details.getDetails()) {
            shown.append(item.getDetail(app)).append('\n');
        }
        details.destroy();
        // The assertion message is the whole shown text, so a failure prints every row. ":
        // 25:00:00\n" needs the hours to stay at 25 rather than wrap into a day.
        assertTrue(shown.toString(), shown.toString().contains(": 25:00:00\n"));
    }

    /** The details dialog keeps its rows when the screen is recreated, e.g. on rotation. */
    @Test
    public void detailsDialogKeepsItsRowsWhenRecreated() {
        VideoMetadata metadata = new VideoMetadata();
        // 60000 ms is one minute.
        metadata.setDuration(60000);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        PlayerDetailsFragment.newInstance(metadata)
                .show(controller.get().getFragmentManager(), PlayerDetailsFragment.FRAGMENT_ID);
        // Running the pending transactions attaches the dialog before recreate; without it the
        // fragment would not exist to be saved.
        controller.get().getFragmentManager().executePendingTransactions();

        // recreate() destroys the activity and builds a new one from its saved state, which
        // restores the dialog fragment.
        controller.recreate();

        DialogFragment shown = (DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag(PlayerDetailsFragment.FRAGMENT_ID);
        ListView list = shown.getDialog().findViewById(1);
        assertEquals(2, list.getAdapter().getCount()); // date taken and duration
    }

    @Test
    public void intentWithoutVideoClosesThePlayer() {
        Application app = ApplicationProvider.getApplicationContext();
        // The intent has no data URI, so there is no video to open.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, PlayerActivity.class);

        // Only create() is run, because the activity is expected to finish inside onCreate.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent)
                .create().get();

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.video_playback_error_generic_failure_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPauseButtonMovedToAnotherParentIsMeasuredAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        FrameLayout first = new FrameLayout(activity);
        FrameLayout second = new FrameLayout(activity);
        root.addView(first);
        root.addView(second);
        activity.setContentView(root);
        // A null AttributeSet builds the button with its default attributes.
        PlayPauseButton button = new PlayPauseButton(activity, null);
        first.addView(button);

        // The button is detached and re-added under another parent before being measured.
        first.removeView(button);
        second.addView(button);
        // View.MeasureSpec.UNSPECIFIED doubles as a whole spec here: size 0 in unspecified mode,
        // so the button picks its own size.
        button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // A width above zero shows that the button measured itself again in its new parent.
        assertTrue(button.getMeasuredWidth() > 0);
    }
}
