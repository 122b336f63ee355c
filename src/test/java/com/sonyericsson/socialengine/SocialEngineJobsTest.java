/*
 * Runs the social engine's provider and receivers in a plain application, with the package manager
 * shadowed to answer provider queries from the installed packages. The provider tests query the
 * plugins URI for the whole list, for one plugin by authority and for an unknown one. The package
 * test sends removal and addition broadcasts to the shared plugin manager and waits on a content
 * observer before re-reading the list. The receiver tests check which broadcasts start the
 * plugin-change service and which authority its intent data carries.
 */
package com.sonyericsson.socialengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.socialengine.plugins.PluginManager;
import com.sonyericsson.socialengine.plugins.PluginManagerFactory;
import com.sonyericsson.socialengine.plugins.RemotePluginReceiverMapper;
import com.sonyericsson.socialengine.plugins.facebook.AccountsChangedReceiver;
import com.sonyericsson.socialengine.plugins.facebook.FacebookAccountReceiver;
import com.sonyericsson.socialengine.plugins.facebook.FacebookPlugin;
import com.sonyericsson.socialengine.provider.PluginChangeListener;
import com.sonyericsson.socialengine.provider.PluginChangeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The social engine: its provider lists the plugins the manifest declares, and its receivers turn
 * plugin and account events into plugin-change work. The social engine needs nothing of the
 * album's application class, so a plain application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialEngineJobsTest.ShadowProviderQueryingPackageManager.class)
public class SocialEngineJobsTest {

    /**
     * Robolectric's package manager answers no provider query; this one answers as the phone's
     * does, with the providers the installed apps declare (the app's own manifest and the other
     * apps installed on the phone).
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowProviderQueryingPackageManager
            extends ShadowApplicationPackageManager {

        /**
         * Answers every query with all providers of all installed packages; processName and uid
         * are ignored.
         */
        @Implementation
        @Override
        protected List<ProviderInfo> queryContentProviders(String processName, int uid,
                int flags) {
            List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
            // The app's own package and the other apps installed on the phone.
            for (PackageInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                    .getInstalledPackages(PackageManager.GET_PROVIDERS | flags)) {
                if (info.providers != null) {
                    providers.addAll(Arrays.asList(info.providers));
                }
            }
            return providers;
        }
    }

    /**
     * Authority of the plugin the tests look for. It is also the path segment that selects this
     * plugin and the authority that the change intents carry.
     */
    private static final String FLICKR = "com.sonyericsson.album.online.plugins.flickr";

    /**
     * Base URI of the provider's plugin list; appending a plugin authority as a path segment
     * selects that one plugin.
     */
    private static final Uri PLUGINS =
            Uri.parse("content://com.sonyericsson.socialengine.album/plugins");

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Sends Android log output to standard out so that logging from the provider and the
        // manager shows in the test output.
        ShadowLog.stream = System.out;
    }

    @Test
    public void providerListsThePluginsDeclaredInTheManifest() {
        Cursor cursor = mApp.getContentResolver().query(PLUGINS, null, null, null, null);
        assertNotNull(cursor);
        try {
            boolean foundFlickr = false;
            while (cursor.moveToNext()) {
                // The _id column holds the plugin's authority, which is compared with FLICKR; name
                // and enabled are only printed.
                String authority = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                System.out.println("plugin " + authority + " name="
                        + cursor.getString(cursor.getColumnIndexOrThrow("name")) + " enabled="
                        + cursor.getInt(cursor.getColumnIndexOrThrow("enabled")));
                // The |= keeps the flag set once a matching row is seen, whatever rows follow.
                foundFlickr |= FLICKR.equals(authority);
            }
            assertTrue("flickr plugin listed", foundFlickr);
        } finally {
            // Closed in finally so that a failed assertion still releases the cursor.
            cursor.close();
        }
        Cursor single = mApp.getContentResolver().query(
                PLUGINS.buildUpon().appendPath(FLICKR).build(), null, null, null, null);
        // A known authority as the last path segment gives exactly one row.
        assertEquals(1, single.getCount());
        single.close();
        // For an unknown authority the provider returns null rather than an empty cursor.
        assertNull("an unknown plugin gives no cursor", mApp.getContentResolver().query(
                PLUGINS.buildUpon().appendPath("no.such.plugin").build(), null, null, null, null));
    }

    @Test
    public void packageRemovedAndAddedTakeTheAppsPluginOutOfTheListAndBackIn() throws Exception {
        // Without the plugin listed at the start, its absence after removal would prove nothing.
        assertTrue("flickr listed at start", listedPlugins().contains(FLICKR));
        // The provider's manager is the engine's one plugin manager; it receives the package
        // broadcasts and does the work on its own worker thread.
        PluginManager manager = PluginManagerFactory.getOrCreateManager(mApp);
        // A package URI naming the test app's own package, whose manifest declares the plugin.
        Uri packageUri = Uri.parse("package:" + mApp.getPackageName());

        // The observer is registered before the broadcast so that a notification from the worker
        // thread cannot come before anyone listens; await then blocks for up to 10 seconds.
        CountDownLatch removed = observePlugins();
        manager.onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_REMOVED, packageUri));
        assertTrue("removal notified", removed.await(10, TimeUnit.SECONDS));
        // The list is re-read only after the notification, because the removal happens on the
        // worker thread.
        assertFalse("flickr gone with its package", listedPlugins().contains(FLICKR));
        assertNull(mApp.getContentResolver().query(
                PLUGINS.buildUpon().appendPath(FLICKR).build(), null, null, null, null));

        // A fresh latch is needed because the removal's latch is already at zero; the earlier
        // observer stays registered and counts down again without effect.
        CountDownLatch added = observePlugins();
        manager.onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_ADDED, packageUri));
        assertTrue("addition notified", added.await(10, TimeUnit.SECONDS));
        assertTrue("flickr back with its package", listedPlugins().contains(FLICKR));
    }

    /**
     * Collects the _id, which is the authority, of every listed plugin and closes the cursor even
     * if reading fails.
     */
    private List<String> listedPlugins() {
        List<String> authorities = new ArrayList<String>();
        Cursor cursor = mApp.getContentResolver().query(PLUGINS, null, null, null, null);
        assertNotNull(cursor);
        try {
            while (cursor.moveToNext()) {
                authorities.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            }
        } finally {
            cursor.close();
        }
        return authorities;
    }

    /**
     * Registers an observer on the plugins URI, descendants included, and returns a latch of one.
     * The latch opens only when the changed URI equals FLICKR's single-plugin URI, so changes to
     * the base URI or to other plugins leave it shut.
     */
    private CountDownLatch observePlugins() {
        final CountDownLatch latch = new CountDownLatch(1);
        mApp.getContentResolver().registerContentObserver(PLUGINS, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        if (PLUGINS.buildUpon().appendPath(FLICKR).build().equals(uri)) {
                            latch.countDown();
                        }
                    }
                });
        return latch;
    }

    @Test
    public void pluginChangedBroadcastStartsThePluginChangeService() {
        // The intent carries the plugin as the authority of a content URI, and the service intent
        // is expected to carry the same authority.
        Intent changed = new Intent("com.sonyericsson.socialengine.PLUGIN_CHANGED",
                Uri.parse("content://" + FLICKR));
        new PluginChangeListener().onReceive(mApp, changed);
        // getNextStartedService removes the oldest recorded start, so each check consumes its
        // intent and a later null means no new start.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertNotNull(started);
        assertEquals(new ComponentName(mApp, PluginChangeService.class), started.getComponent());
        assertEquals(FLICKR, started.getData().getAuthority());

        // Any other action must leave the queue of started services empty.
        new PluginChangeListener().onReceive(mApp, new Intent("some.other.ACTION"));
        assertNull("other actions start nothing", shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void facebookReceiversNotifyOnlyThePluginsRegisteredForTheEvent() {
        // Registers one remote authority for two actions; only broadcasts with one of these
        // actions should start work for it.
        RemotePluginReceiverMapper.getInstance().register("com.example.remote.facebook",
                Arrays.asList("com.velnenor.facebook.intent.action.CLEAR_DATA",
                        "social:core-lib:account_added"));

        new FacebookAccountReceiver().onReceive(mApp,
                new Intent("com.velnenor.facebook.intent.action.CLEAR_DATA"));
        // The clear-data action is one of the registered ones, so a PLUGIN_CHANGED start for the
        // registered authority follows.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.example.remote.facebook", started.getData().getAuthority());
        assertEquals("com.sonyericsson.socialengine.PLUGIN_CHANGED", started.getAction());

        // UNREGISTERED is not among the registered actions, so nothing starts.
        new FacebookAccountReceiver().onReceive(mApp,
                new Intent("com.sonyericsson.facebook.intent.action.UNREGISTERED"));
        assertNull(shadowOf(mApp).getNextStartedService());

        // A proxy account appearing is an account_added event; the same state again is no event.
        shadowOf(AccountManager.get(mApp)).addAccount(
                new Account("me@example.com", FacebookPlugin.PROXY_ACCOUNT));
        // The first accounts-changed broadcast after the proxy account appears counts as
        // account_added, an event the remote authority registered for.
        new AccountsChangedReceiver().onReceive(mApp,
                new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        started = shadowOf(mApp).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.example.remote.facebook", started.getData().getAuthority());
        // A new receiver instance with the same accounts must start nothing, so the record of the
        // accounts last seen has to outlive a single receiver object.
        new AccountsChangedReceiver().onReceive(mApp,
                new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
