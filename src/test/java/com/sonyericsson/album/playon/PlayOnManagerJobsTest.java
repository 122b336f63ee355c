/*
 * Checks under Robolectric that the play-on manager wrapper binds its service once for two connect
 * calls, keeps that binding through the first disconnect and unbinds on the second. The shadow
 * application is given the binder the service returns, so the bind completes, and idling the main
 * looper delivers the connection callback. Each listener call is appended to a list, so the test
 * can assert both which callbacks ran and their order, including the failure listener firing after
 * the last disconnect.
 */
package com.sonyericsson.album.playon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.AlbumApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The play-on manager service: the application's play-on manager binds it on the first connect of
 * its clients and lets it go on their last disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayOnManagerJobsTest {

    @Test
    public void serviceIsBoundWhileAnyClientIsConnected() {
        AlbumApplication app = ApplicationProvider.getApplicationContext();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName service = new ComponentName(app, PlayOnManagerService.class);
        // Without a registered binder Robolectric passes no binder to the bound client and the
        // connected callback would not run.
        shadowApp.setComponentNameAndServiceForBindService(service, new Binder());
        final List<String> calls = new ArrayList<>();
        PlayOnManagerWrapper manager = new PlayOnManagerWrapper.Builder(app)
                .addConnectionCallbacks(() -> calls.add("connected"))
                .addOnConnectionFailedListener(() -> calls.add("failed"))
                .build();

        manager.connect();
        manager.connect();
        // The connection callback is posted to the main looper and only runs once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Two connect calls must produce a single binding.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        assertTrue(manager.isConnected());
        assertEquals("[connected]", calls.toString());

        // The first disconnect leaves the other client's connection in place.
        manager.disconnect();
        assertTrue(manager.isConnected());
        assertTrue(shadowApp.getUnboundServiceConnections().isEmpty());

        // The second disconnect releases the last client, so the service is unbound exactly once.
        manager.disconnect();
        assertFalse(manager.isConnected());
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        // The failure listener fires on that final disconnect, after the earlier connected
        // callback.
        assertEquals("[connected, failed]", calls.toString());
    }
}
