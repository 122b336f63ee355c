/*
 * Tests DefaultPlayerImpl on top of Robolectric's ShadowMediaPlayer. setUp writes a small stub
 * file into the cache directory and registers media info for its URI, which lets the shadow player
 * prepare it with a 10000 ms duration. Each test builds its own player, sets that data source and
 * releases the player at the end. Seeks complete through the main looper, so tests idle it before
 * reading a position. The last test checks the State and Method rule table directly as well as
 * through the player.
 */
package com.sonyericsson.mediaproxy.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.State;
import com.sonyericsson.mediaproxy.player.defaultplayer.DefaultPlayerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The media proxy's default player on the platform player: its state rules, play, pause and seek.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPlayerTest {

    private Context mContext;
    private Uri mUri;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        File video = new File(mContext.getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(video);
        // The shadow player takes its duration from the registered MediaInfo, so these eight bytes
        // are only a stub so that the file exists.
        out.write(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
        out.close();
        mUri = Uri.fromFile(video);
        // MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay, so prepare()
        // returns with the player ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, mUri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Test
    public void playsPausesAndSeeksAPreparedVideo() throws Exception {
        DefaultPlayerImpl player = new DefaultPlayerImpl();
        player.setDataSource(mContext, mUri);
        // For these two selections no track comes back, as the first assert checks.
        SelectedTrack[] selected = player.prepare(new SelectedTrack(-1), new SelectedTrack("OFF"));
        assertEquals(0, selected.length);
        assertEquals(10000, player.getDuration());
        player.start();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        player.seekTo(4000);
        // The seek's result is delivered on the main looper; idling it first lets the position
        // read 4000.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, player.getCurrentPosition());
        player.stop();
        player.release();
    }

    @Test
    public void rewindingToTheStartDoesNotCompletePlayback() throws Exception {
        DefaultPlayerImpl player = new DefaultPlayerImpl();
        player.setDataSource(mContext, mUri);
        player.prepare(new SelectedTrack(-1), new SelectedTrack("OFF"));
        boolean[] completed = new boolean[1];
        player.setOnCompletionListener((mp, errorDetails) -> completed[0] = true);
        player.start();
        player.seekTo(1000);
        // The seek to 1000 must finish before winding starts from that position.
        shadowOf(Looper.getMainLooper()).idle();
        // The winding timer seeks every 800 ms; the first step already reaches the start.
        player.setPlaySpeed(-16f);
        // Two seconds of real time let the 800 ms winding timer fire about twice before the looper
        // is idled to run its posted results.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(completed[0]);
        assertTrue(player.isPlaying());
        player.release();
    }

    @Test
    public void callsOutsideTheirStatesAreRefused() throws Exception {
        DefaultPlayerImpl player = new DefaultPlayerImpl();
        try {
            // A new player has no data source yet, so start() must throw.
            player.start();
            fail("start() before prepare must be refused");
        } catch (IllegalStateException expected) {
            // The idle player has no data source.
        }
        player.setDataSource(mContext, mUri);
        try {
            player.seekTo(1000);
            fail("seekTo() before prepare must be refused");
        } catch (IllegalStateException expected) {
            // Initialized is not prepared yet.
        }
        // The rule table is also checked on its own: prepare is allowed after stop but not after
        // completion.
        assertTrue(State.Stopped.isValid(Method.Prepare));
        assertFalse(State.PlaybackCompleted.isValid(Method.Prepare));
        assertTrue(State.Error.isValid(Method.GetErrorDetail));
        assertFalse(State.End.isValid(Method.Reset));
        player.release();
    }
}
