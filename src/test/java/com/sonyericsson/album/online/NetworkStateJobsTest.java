package com.sonyericsson.album.online;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shared network watch of the online parts: listeners registered with the
 * NetworkStateManager hear about lost connectivity through one receiver, until the last of them
 * leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateJobsTest {

    /** Records the calls it gets. */
    private static class RecordingListener implements NetworkStateManager.NetworkStateListener {
        final List<String> mCalls = new ArrayList<>();

        @Override
        public void onNetworkRestored(boolean roaming, boolean mobile, boolean wifi) {
            mCalls.add("restored");
        }

        @Override
        public void onNetworkLost() {
            mCalls.add("lost");
        }
    }

    private static void sendNoConnectivity(Context context) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredListenersHearOfLostNetworkUntilTheyLeave() {
        Context context = ApplicationProvider.getApplicationContext();
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();

        NetworkStateManager.INSTANCE.register(context, first);
        NetworkStateManager.INSTANCE.register(context, second);
        shadowOf(Looper.getMainLooper()).idle();
        first.mCalls.clear();
        second.mCalls.clear();

        sendNoConnectivity(context);
        assertEquals(1, first.mCalls.size());
        assertEquals("lost", first.mCalls.get(0));
        assertEquals(1, second.mCalls.size());

        // The first listener leaves; the receiver stays for the second.
        NetworkStateManager.INSTANCE.unregister(context, first);
        sendNoConnectivity(context);
        assertEquals(1, first.mCalls.size());
        assertEquals(2, second.mCalls.size());

        // The last listener leaves; the receiver is gone.
        NetworkStateManager.INSTANCE.unregister(context, second);
        sendNoConnectivity(context);
        assertEquals(2, second.mCalls.size());
    }
}
