package com.sonyericsson.album.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The play-on job over DLNA: the renderer table of the DLNA service is read, one renderer is picked,
 * and a photo is opened on it through the DLNA push player service, then finished.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayOnJobsTest {

    private static final String PREFIX = "com.sonyericsson.mediaproxy.playerservice.playercallbacks.";
    private static final String UDN = "uuid:renderer-1";

    /** The DLNA push player service of the phone, recording the commands it gets. */
    private static class RecordingPlayer extends IPlayerService.Stub {
        final List<String> mCalls = new ArrayList<>();
        String mId;

        @Override public void init() { mCalls.add("init"); }
        @Override public String getPlayerId() { return mId; }
        @Override public void setPlayerId(String id) { mId = id; }
        @Override public void release() { mCalls.add("release"); }
        @Override public void open(Uri uri, int type, int index, boolean start, Bundle extras) {
            mCalls.add("open " + uri + " " + index + " " + start + " "
                    + extras.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN"));
        }
        @Override public void play() { mCalls.add("play"); }
        @Override public void pause() { mCalls.add("pause"); }
        @Override public void next() { }
        @Override public void previous() { }
        @Override public void playQueueUpdated(int state) { }
        @Override public void setPlaybackPosition(int position) { }
        @Override public void setPlayQueuePosition(int position, boolean play) { }
        @Override public int getState() { return 0; }
        @Override public int getDuration() { return 0; }
        @Override public int getPlaybackPosition() { return 0; }
        @Override public int getPlayQueuePosition() { return 0; }
        @Override public int getRepeatMode() { return 0; }
        @Override public Uri getTrackUri() { return null; }
        @Override public void setRepeatMode(int mode) { }
        @Override public void startWinding(boolean forward) { }
        @Override public void stopWinding() { }
    }

    @Test
    public void photoIsShownOnThePickedRendererAndReleasedOnFinish() {
        Context context = ApplicationProvider.getApplicationContext();
        // One renderer in the DLNA service's table.
        DlnaRendererJobsTest.RendererTableProvider.sRenderers = 1;
        Robolectric.buildContentProvider(DlnaRendererJobsTest.RendererTableProvider.class)
                .create("com.velnenor.dlna.provider.dmr");
        final List<Integer> counts = new ArrayList<>();
        DlnaRendererManagerWrapper renderers = new DlnaRendererManagerWrapper(context,
                numOfRenderers -> counts.add(numOfRenderers));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", counts.toString());

        RecordingPlayer player = new RecordingPlayer();
        ShadowApplication shadowApp = shadowOf((android.app.Application) context);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName("com.sonyericsson.dlna",
                "com.sonyericsson.dlna.pushplayer2.service.PushServiceImpl"), player);
        final List<String> events = new ArrayList<>();
        PlayOnController controller = new PlayOnController(context, new PlayOnListener() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onFinish() { events.add("finish"); }
            @Override public void onShown() { events.add("shown"); }
            @Override public void onReleased() { events.add("released"); }
            @Override public void onError(ErrorInfo errInfo) { events.add("error"); }
        });

        // The picker hands back the chosen renderer.
        Intent picked = new Intent().putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", UDN);
        assertTrue(controller.setOutputByDlnaPickResult(picked));
        assertTrue(controller.isPlaying());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        controller.start(photo, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[open " + photo + " 0 true " + UDN + "]", player.mCalls.toString());
        assertTrue(controller.isLoadnig());

        // The renderer reports playing for this player only; another player's state is ignored.
        context.sendBroadcast(new Intent(PREFIX + "ACTION_PLAYER_STATE")
                .putExtra(PREFIX + "EXTRA_PLAYER_ID", "other")
                .putExtra(PREFIX + "EXTRA_STATE", PREFIX + "STATE_PLAYING"));
        context.sendBroadcast(new Intent(PREFIX + "ACTION_PLAYER_STATE")
                .putExtra(PREFIX + "EXTRA_PLAYER_ID", player.mId)
                .putExtra(PREFIX + "EXTRA_STATE", PREFIX + "STATE_PLAYING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, shown]", events.toString());
        assertFalse(controller.isLoadnig());

        controller.finish();
        assertEquals("release", player.mCalls.get(player.mCalls.size() - 1));
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        assertEquals("[start, shown, finish]", events.toString());
        renderers.destroy();
    }
}
