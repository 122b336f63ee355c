package com.sonyericsson.album;

import static org.junit.Assert.assertEquals;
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
import com.sonyericsson.socialengine.SocialEngineJobsTest;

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
 * refusing sign-in stand-in never does, so the test adds the account).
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
        int row = list.getHeaderViewsCount();
        long end = System.currentTimeMillis() + 10000;
        while (list.getCount() <= row && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        CheckedTextView flickr = (CheckedTextView) list.getAdapter().getView(row, null, list);
        assertEquals("Flickr", flickr.getText().toString());
        assertTrue(flickr.isChecked());
        // The list's own header is the one description on the screen.
        ArrayList<View> descriptions = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(descriptions,
                activity.getString(R.string.album_online_photos_description_txt),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, descriptions.size());

        activity.findViewById(R.id.confirm_online_services).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, OnlineSyncService.class), sync.getComponent());
        assertEquals("com.sonyericsson.album.online.plugins.flickr",
                sync.getStringExtra("sync_plugins_id"));
    }
}
