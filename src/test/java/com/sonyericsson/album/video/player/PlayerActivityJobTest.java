package com.sonyericsson.album.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.player.service.VideoPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Job: a video is opened in the player (PlayerActivity) from a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {

    @Test
    public void viewIntentOpensThePlayerFragment() throws IOException {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File video = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(video), "video/mp4")
                .setClass(app, PlayerActivity.class);

        // The player binds its service on resume; the real service answers the bind.
        VideoPlayerService service = Robolectric.setupService(VideoPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlayerService.class),
                service.onBind(new Intent(app, VideoPlayerService.class)));
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        PlayerActivity activity = controller.get();

        PlayerFragment fragment = (PlayerFragment) activity.getFragmentManager()
                .findFragmentByTag("PlayerFragment");
        assertNotNull(fragment);
        assertNotNull(activity.findViewById(R.id.player_fragment));
        assertNotNull(activity.getServiceConnectionHandler().getService());
        // Until the first frame the player shows its loading indicator.
        TextView loading = (TextView) activity.findViewById(R.id.loading_videos_text);
        assertEquals(app.getString(R.string.video_player_loading_txt), loading.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_videos).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void intentWithoutVideoClosesThePlayer() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, PlayerActivity.class);

        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent)
                .create().get();

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.video_playback_error_generic_failure_txt),
                ShadowToast.getTextOfLatestToast());
    }
}
