package com.sonyericsson.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.sync.OnlineSyncService;
import com.sonyericsson.album.util.OnlineUtils;
import com.sonyericsson.socialengine.SocialEngineJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A changed social engine plugin: the album announces it and syncs it only when the user has sync
 * on for it and the social engine reports it enabled; otherwise the album disconnects from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialEngineJobsTest.ShadowProviderQueryingPackageManager.class)
public class PluginChangedServiceTest {

    private static final String FLICKR = "com.sonyericsson.album.online.plugins.flickr";

    private Application mApp;
    private final List<Intent> mAnnounced = new ArrayList<Intent>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAnnounced.add(intent);
            }
        }, new IntentFilter("com.sonyericsson.album.PLUGIN_ENABLED"));
    }

    @Test
    public void pluginTheEngineReportsOffIsDisconnectedDespiteSyncOn() {
        // Flickr is listed by the engine but not turned on (no account), so the album stops
        // syncing it.
        OnlineUtils.enableSync(FLICKR, mApp);

        handle(FLICKR);

        assertTrue(mAnnounced.isEmpty());
        assertNull(shadowOf(mApp).getNextStartedService());
        assertFalse(OnlineUtils.isSyncEnabled(FLICKR, mApp));
    }

    @Test
    public void pluginSignedInWithSyncOnIsAnnouncedAndSyncedAtOnce() {
        // The user is signed in to Flickr (the plugin reports itself enabled) and has sync on.
        AccountManager accounts = AccountManager.get(mApp);
        shadowOf(accounts).addAccount(new Account("ann", FlickrUtils.getAccountType(mApp)));
        OnlineUtils.enableSync(FLICKR, mApp);

        handle(FLICKR);

        assertEquals(1, mAnnounced.size());
        assertTrue(OnlineUtils.isSyncEnabled(FLICKR, mApp));
        // The sync of that plugin is started at once and forced, whatever the automatic sync
        // setting is.
        Intent sync = shadowOf(mApp).getNextStartedService();
        assertNotNull(sync);
        assertEquals(OnlineSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("com.sonyericsson.album.online.sync.SYNCHRONIZE", sync.getAction());
        assertEquals(pluginUri(FLICKR), sync.getParcelableExtra("sync_plugins_uri"));
        assertEquals(FLICKR, sync.getStringExtra("sync_plugins_id"));
        assertTrue(sync.getBooleanExtra("force_online_sync", false));
        // The manifest declares the sync service for that action.
        assertNotNull(mApp.getPackageManager().resolveService(new Intent(sync.getAction(),
                pluginUri(FLICKR)).setPackage(mApp.getPackageName()), 0));
    }

    private static Uri pluginUri(String pluginId) {
        return Uri.parse("content://com.sonyericsson.socialengine.album/plugins/" + pluginId);
    }

    private void handle(String pluginId) {
        Intent changed = new Intent("com.sonyericsson.album.PLUGIN_CHANGED", pluginUri(pluginId));
        PluginChangedService service =
                Robolectric.buildService(PluginChangedService.class, changed).create().get();
        service.onHandleIntent(changed);
        // Local broadcasts are delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
