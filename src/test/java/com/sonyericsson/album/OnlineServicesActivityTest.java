/*
 * Drives the online services screen under Robolectric, with the package manager shadow from
 * SocialEngineJobsTest installed for every test. It checks how the plugin rows and the OK button
 * affect sign-in accounts, plugin state and sync services. Each test first adds a Flickr account
 * so that plugin starts switched on. Where a test needs the online albums plugin, PhonePlugins
 * installs it and removes it again before the final checks. Rows, broadcasts and account removals
 * arrive later, so the tests poll: they idle the main looper and sleep in 50 ms steps for up to
 * about 10 seconds. rowOf does this polling for rows.
 */
package com.sonyericsson.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.sync.OnlineSyncService;
import com.sonyericsson.album.start.PhonePlugins;
import com.sonyericsson.socialengine.SocialEngineJobsTest;
import com.sonyericsson.socialengine.api.PluginProviderApi;
import com.sonyericsson.socialengine.provider.PluginChangeListener;
import com.sonyericsson.socialengine.provider.PluginChangeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The online services screen lists the album plugins the social engine knows; leaving it with OK
 * syncs each plugin that is switched on (Flickr is on once its account is signed in, which the
 * refusing sign-in stand-in never does, so the test adds the account). Switching one off is kept by
 * its plugin: Flickr signs out, the photo-service plugin stores the state and announces it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialEngineJobsTest.ShadowProviderQueryingPackageManager.class)
public class OnlineServicesActivityTest {

    @Test
    public void pluginSwitchedOnIsSyncedOnLeavingWithOk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(
                new Account("someone", FlickrUtils.getAccountType(app)));
        ActivityController<OnlineServicesActivity> controller =
                Robolectric.buildActivity(OnlineServicesActivity.class).setup();
        OnlineServicesActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.online_services_list);
        // Positions below the header count are headers, so the first plugin row is at this index;
        // the wait ends once the list holds more than the headers.
        int row = list.getHeaderViewsCount();
        long end = System.currentTimeMillis() + 10000;
        // Idling runs work posted to the main thread, and sleeping gives background work time to
        // finish; the loop gives up after 10 seconds.
        while (list.getCount() <= row && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // getView with no convert view builds a fresh row; this row is Flickr and checked only
        // because of the account added above.
        CheckedTextView flickr = (CheckedTextView) list.getAdapter().getView(row, null, list);
        assertEquals("Flickr", flickr.getText().toString());
        assertTrue(flickr.isChecked());
        // The list's own header is the one description on the screen.
        ArrayList<View> descriptions = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(descriptions,
                activity.getString(R.string.album_online_photos_description_txt),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, descriptions.size());

        // OK finishes the activity; the sync requests are started as services and are read back
        // from the shadow application after the lifecycle has ended.
        activity.findViewById(R.id.confirm_online_services).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // The first started service must be the sync service, with Flickr's plugin id in the
        // sync_plugins_id extra.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, OnlineSyncService.class), sync.getComponent());
        assertEquals("com.sonyericsson.album.online.plugins.flickr",
                sync.getStringExtra("sync_plugins_id"));
    }

    @Test
    public void pluginSwitchedOffIsUncheckedAndNotSyncedOnLeaving() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(
                new Account("someone", FlickrUtils.getAccountType(app)));
        // Installs the online albums plugin so its row appears; it is removed again before the
        // sync requests are checked.
        PhonePlugins.install(app);
        ActivityController<OnlineServicesActivity> controller =
                Robolectric.buildActivity(OnlineServicesActivity.class).setup();
        OnlineServicesActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.online_services_list);
        // Waits until online albums is shown checked, then clicks that row to switch it off.
        int position = rowOf(list, "Online albums", true);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        // The plugin announces its change; the phone hands it to the social engine's receiver.
        Intent changed = null;
        // Up to 200 rounds of 50 ms; the whole broadcast list is scanned each round, so the last
        // PLUGIN_CHANGED intent in it is kept.
        for (int i = 0; i < 200 && changed == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (PluginProviderApi.PLUGIN_CHANGED.equals(sent.getAction())) {
                    changed = sent;
                }
            }
        }
        assertNotNull("the plugin announces its change", changed);
        // The change broadcast is handed to the receiver by hand, and the service it starts is run
        // with create and one startCommand, so the change reaches the social engine before the row
        // is checked again.
        new PluginChangeListener().onReceive(app, changed);
        Robolectric.buildService(PluginChangeService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The return value is unused; the call only waits until the row shows unchecked, and
        // throws if it never does.
        rowOf(list, "Online albums", false);

        activity.findViewById(R.id.confirm_online_services).performClick();
        controller.pause().stop().destroy();
        PhonePlugins.uninstall(app);
        // Only Flickr, still switched on, is synced.
        assertEquals("com.sonyericsson.album.online.plugins.flickr",
                shadowOf(app).getNextStartedService().getStringExtra("sync_plugins_id"));
        // No further started service means the switched-off plugin was not synced.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void flickrSwitchedOffSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("someone", FlickrUtils.getAccountType(app)));
        ListView list = (ListView) Robolectric.buildActivity(OnlineServicesActivity.class).setup()
                .get().findViewById(R.id.online_services_list);
        int position = rowOf(list, "Flickr", true);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Signing out is not immediate, so the loop waits up to 10 seconds for the account count
        // to reach zero.
        for (int i = 0; i < 200
                && accounts.getAccountsByType(FlickrUtils.getAccountType(app)).length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, accounts.getAccountsByType(FlickrUtils.getAccountType(app)).length);
    }

    /** A row view the list reuses for another plugin toggles the plugin it shows now. */
    @Test
    public void reusedRowTogglesThePluginItShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("someone", FlickrUtils.getAccountType(app)));
        PhonePlugins.install(app);
        ListView list = (ListView) Robolectric.buildActivity(OnlineServicesActivity.class).setup()
                .get().findViewById(R.id.online_services_list);
        // Both rows must first be shown checked before the reused view is set up.
        int flickr = rowOf(list, "Flickr", true);
        int albums = rowOf(list, "Online albums", true);
        // The Flickr row view is passed as the convert view for the online albums position, as a
        // scrolling ListView would reuse it; clicking the result must toggle online albums.
        View row = list.getAdapter().getView(albums,
                list.getAdapter().getView(flickr, null, list), list);
        list.performItemClick(row, albums, albums);

        Intent changed = null;
        for (int i = 0; i < 200 && changed == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (PluginProviderApi.PLUGIN_CHANGED.equals(sent.getAction())) {
                    changed = sent;
                }
            }
        }
        PhonePlugins.uninstall(app);
        assertNotNull("Online albums announces its change", changed);
        // The Flickr account is still present, so the click did not act on the plugin the reused
        // view showed before.
        assertEquals(1, accounts.getAccountsByType(FlickrUtils.getAccountType(app)).length);
    }

    /** Waits until the list shows the service with that checked state; returns its position. */
    private static int rowOf(ListView list, String name, boolean checked) throws Exception {
        // Each round idles the main looper, rebuilds every non-header row with a fresh view, and
        // compares its text and checked state. After 200 rounds of 50 ms it fails, naming the
        // service and the wanted state.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int position = list.getHeaderViewsCount(); position < list.getCount(); position++) {
                CheckedTextView row =
                        (CheckedTextView) list.getAdapter().getView(position, null, list);
                if (name.equals(row.getText().toString()) && row.isChecked() == checked) {
                    return position;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " is not shown " + (checked ? "on" : "off"));
    }
}
