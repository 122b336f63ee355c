/*
 * Runs the play-on flow against the phone services that PhoneProviders installs. A renderer is
 * added to the DLNA service's table, and the renderer wrapper reports the count. A
 * PlayOnController then picks that renderer from a picker result, starts a JPEG written to the
 * app's files, and finishes. Listener callbacks are logged as strings, so their order can be
 * asserted. The chosen output is read through the static PlayOnController.getOutput(), and each
 * test ends by passing a null pick result, which puts the output back on the phone before the next
 * test.
 */
package com.sonyericsson.album.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.start.PhoneProviders;
import com.sonyericsson.album.util.ErrorInfo;
import com.sonyericsson.dlna.pushplayer2.service.PushServiceImpl;
import com.sonyericsson.mediaproxy.playerservice.PlayerCallbacks;
import com.sonyericsson.mediaproxy.playerservice.PlayerStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play-on job over DLNA: the renderer table of the DLNA service is read, one renderer is picked,
 * and a photo is opened on it through the DLNA push player service, then finished.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayOnJobsTest {

    /**
     * The same id goes into the renderer table, the picker's result extra and the push service
     * lookups, so all three refer to one renderer.
     */
    private static final String UDN = "uuid:renderer-1";

    @Test
    public void photoIsShownOnThePickedRendererAndReleasedOnFinish() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The DLNA service with one renderer in its table, and its push player service.
        PushServiceImpl pushService = PhoneProviders.installDlnaService(context);
        PhoneProviders.addRenderer(context, UDN, "TV", -1);
        final List<Integer> counts = new ArrayList<>();
        // The listener is handed the renderer count; after the looper runs, it has been told
        // exactly once, with 1.
        DlnaRendererManagerWrapper renderers = new DlnaRendererManagerWrapper(context,
                numOfRenderers -> counts.add(numOfRenderers));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", counts.toString());

        ShadowApplication shadowApp = shadowOf((android.app.Application) context);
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
        // isPlaying follows the chosen output here: it is true as soon as a renderer is picked,
        // before any photo starts, and it is false again after the null pick near the end.
        assertTrue(controller.setOutputByDlnaPickResult(picked));
        assertTrue(controller.isPlaying());

        Uri photo = Uri.fromFile(writePhoto(context));
        controller.start(photo, 0, true);
        // Loading stays true from start until the renderer reports the item shown, which is
        // checked false further down.
        assertTrue(controller.isLoadnig());
        // The renderer answers after a network round trip.
        for (int i = 0; i < 3000 && !events.contains("shown"); i++) {
            // The wait stops as soon as "shown" is logged and is bounded at 3000 passes of 10 ms,
            // about 30 seconds; each pass runs main-looper work, where the callbacks arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The push service records the item it shows for each renderer, so the photo URI can be
        // checked under this UDN.
        assertEquals(photo, pushService.getShownItem(UDN));
        assertEquals(PlayerStates.PLAYING, pushService.getRendererState(UDN));
        assertEquals("[start, shown]", events.toString());
        assertFalse(controller.isLoadnig());

        // Another player's state is not this controller's.
        context.sendBroadcast(new Intent(PlayerCallbacks.ACTION_PLAYER_STATE)
                .putExtra(PlayerCallbacks.EXTRA_PLAYER_ID, "other")
                .putExtra(PlayerCallbacks.EXTRA_STATE, PlayerCallbacks.STATE_ERROR));
        // After this foreign broadcast the log must still hold exactly two entries, so an error
        // from a player with another id is not reported to this controller.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, shown]", events.toString());

        controller.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerStates.RELEASED, pushService.getRendererState(UDN));
        assertNull(pushService.getShownItem(UDN));
        // One unbound connection shows that finish let go of the push player service it had bound.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        // (Robolectric still hands the receiver the released state sent before it unregistered.)
        assertEquals("[start, shown, finish]", events.subList(0, 3).toString());

        // No pick result: the output is the phone again (the output is shared by all controllers).
        assertTrue(controller.setOutputByDlnaPickResult(null));
        // With the output back on the phone, isPlaying reads false again.
        assertFalse(controller.isPlaying());
        // The wrapper was only needed for the count report and is released here.
        renderers.destroy();
    }

    @Test
    public void rendererPickedAfterAResultWithoutADeviceChangesTheOutput() {
        Context context = ApplicationProvider.getApplicationContext();
        PlayOnController controller = new PlayOnController(context, null);
        // Starts from the phone output, so a renderer choice left over from an earlier test cannot
        // hide whether the picks below change anything.
        controller.setOutputByDlnaPickResult(null);
        // The picker hands back extras without a renderer, then the user picks one.
        Intent noDevice = new Intent().putExtra("other", "x");
        // A result without the UDN extra still returns true; the pick that follows must then
        // replace the output, which the getDeviceUdn assertion checks.
        assertTrue(controller.setOutputByDlnaPickResult(noDevice));
        Intent picked = new Intent().putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", UDN);
        assertTrue(controller.setOutputByDlnaPickResult(picked));
        assertEquals(UDN, PlayOnController.getOutput().getDeviceUdn());

        // The same when the renderer is named by its UDN.
        assertTrue(controller.setOutputByDlnaPickResult(noDevice));
        // Choosing by UDN directly must end in the same output as a picker result that names the
        // renderer.
        assertTrue(controller.setOutputByDeviceUdn(UDN));
        assertEquals(UDN, PlayOnController.getOutput().getDeviceUdn());
        controller.setOutputByDlnaPickResult(null);
    }

    @Test
    public void startAfterThePlayerServiceDisconnectedBindsANewPlayer() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        PhoneProviders.installDlnaService(context);
        PhoneProviders.addRenderer(context, UDN, "TV", -1);
        ShadowApplication shadowApp = shadowOf((android.app.Application) context);
        PlayOnController controller = new PlayOnController(context, null);
        controller.setOutputByDlnaPickResult(
                new Intent().putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN", UDN));
        Uri photo = Uri.fromFile(writePhoto(context));
        controller.start(photo, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The player service's process dies; the controller lets that player go.
        shadowApp.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals(0, shadowApp.getBoundServiceConnections().size());

        controller.start(photo, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken before finish, because finish unbinds; exactly one connection shows
        // that the second start bound a new player.
        int bound = shadowApp.getBoundServiceConnections().size();
        controller.finish();
        controller.setOutputByDlnaPickResult(null);
        assertEquals(1, bound);
    }

    private static File writePhoto(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "photo.jpg");
        // A 32 by 24 bitmap of a single colour, compressed as JPEG at quality 90, gives a real
        // photo file that can be handed to the push service.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff228844);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
