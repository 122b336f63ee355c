/*
 * Tests CastControllerService from both ends. A client binder is taken from onBind and wrapped
 * with the AIDL stub's asInterface, then driven while the device's own route is selected, so every
 * command must leave duration, position and playing at their idle values. In the other direction,
 * broadcasts with the service's action names are sent to a registered PlayOnControllerListener and
 * must come back as callbacks in sending order, with the documented fallbacks for missing extras.
 * The main looper is idled explicitly so that posted work and broadcasts are delivered.
 */
package com.sonyericsson.album.playon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast controller service: clients bind to it and drive the cast through its binder; the
 * controller's events come back to them as broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class CastControllerJobsTest {

    /**
     * Action names are the service's class name, then ".action.", then the event, for example
     * ...CastControllerService.action.ERROR.
     */
    private static final String ACTION_PREFIX = CastControllerService.class.getName() + ".action.";

    /** Records the callbacks the broadcasts turn into. */
    private static class RecordingListener extends CastControllerService.PlayOnControllerListener {
        final List<String> mCalls = new ArrayList<>();
        Uri mOpened = Uri.EMPTY;

        @Override
        public void onStateChange(int state, Bundle extras) {
            mCalls.add("state " + state);
        }

        @Override
        public void onSeekComplete() {
            mCalls.add("seek");
        }

        @Override
        public void onError(int code, String description, String uuid) {
            mCalls.add("error " + code + " " + description + " " + uuid);
        }

        @Override
        public void onDurationChanged(int duration) {
            mCalls.add("duration " + duration);
        }

        @Override
        public void onHandleOpened(Uri handle) {
            mCalls.add("opened");
            mOpened = handle;
        }
    }

    /**
     * Twenty rounds of idling and 25 ms sleeps (about half a second) give the worker thread time
     * to post its lookups. The last idle runs anything posted during the final sleep.
     */
    private static void idleWhileWorkerRuns() throws InterruptedException {
        // The service's worker thread hands route lookups to the main thread and waits for them.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boundServiceWithoutCastRouteIgnoresCommands() throws Exception {
        ServiceController<CastControllerService> controller =
                Robolectric.buildService(CastControllerService.class).create();
        // onBind is called directly rather than through bindService; asInterface wraps the
        // returned binder in the client interface.
        IBinder binder = controller.get().onBind(new Intent(
                ApplicationProvider.getApplicationContext(), CastControllerService.class));
        ICastControllerService service = ICastControllerService.Stub.asInterface(binder);

        // The device's own route is selected: no cast controller is set up.
        service.setup();
        idleWhileWorkerRuns();
        // Open, start and seek are all sent while no controller exists; none of them may change
        // the values read below.
        service.open(Uri.parse("content://media/external/video/media/1"), "video/mp4", 0, true);
        service.start();
        service.seekTo(1000);
        // The pending open request is retried for a while and then dropped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        // With no controller, duration and position stay 0 and nothing plays.
        assertEquals(0, service.getDuration());
        assertEquals(0, service.getCurrentPosition());
        assertFalse(service.isPlaying());

        // The extra idling after destroy lets the service's teardown work finish inside this test.
        controller.destroy();
        idleWhileWorkerRuns();
    }

    @Test
    public void serviceBroadcastsTurnBackIntoListenerCalls() throws RemoteException {
        Context context = ApplicationProvider.getApplicationContext();
        RecordingListener listener = new RecordingListener();
        // Registered with the listener's own filter, so only the service's actions reach it.
        context.registerReceiver(listener, listener.getIntentFilter());

        // The extra keys error_code, error_title and error_message become onError's code,
        // description and third argument, in that order, as the expected string shows.
        Intent error = new Intent(ACTION_PREFIX + "ERROR");
        error.putExtra("error_code", 7);
        error.putExtra("error_title", "Cast failed");
        error.putExtra("error_message", "No receiver");
        context.sendBroadcast(error);
        // Missing extras fall back: state 1, duration -1, and an empty uri means none.
        context.sendBroadcast(new Intent(ACTION_PREFIX + "STATE_CHANGE"));
        context.sendBroadcast(new Intent(ACTION_PREFIX + "DURATION_CHANGE"));
        context.sendBroadcast(new Intent(ACTION_PREFIX + "HANDLE_OPENED").putExtra("uri", ""));
        context.sendBroadcast(new Intent(ACTION_PREFIX + "SEEK_COMPLETE"));
        // Broadcasts are delivered only when the main looper idles, and in the order they were
        // sent, which the index checks below rely on.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, listener.mCalls.size());
        assertEquals("error 7 Cast failed No receiver", listener.mCalls.get(0));
        assertEquals("state 1", listener.mCalls.get(1));
        assertEquals("duration -1", listener.mCalls.get(2));
        assertEquals("opened", listener.mCalls.get(3));
        // An empty uri string is delivered as a null handle.
        assertNull(listener.mOpened);
        assertEquals("seek", listener.mCalls.get(4));

        context.unregisterReceiver(listener);
    }
}
