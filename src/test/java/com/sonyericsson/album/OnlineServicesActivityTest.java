package com.sonyericsson.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.socialengine.SocialEngineJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The online services screen lists the album plugins the social engine knows and closes on OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialEngineJobsTest.ShadowProviderQueryingPackageManager.class)
public class OnlineServicesActivityTest {

    @Test
    public void listsAlbumPluginsAndClosesOnOk() throws Exception {
        OnlineServicesActivity activity =
                Robolectric.buildActivity(OnlineServicesActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.online_services_list);
        long end = System.currentTimeMillis() + 10000;
        while (list.getCount() <= list.getHeaderViewsCount()
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("plugins listed", list.getCount() > list.getHeaderViewsCount());
        // The list's own header is the one description on the screen.
        ArrayList<View> descriptions = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(descriptions,
                activity.getString(R.string.album_online_photos_description_txt),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, descriptions.size());

        activity.findViewById(R.id.confirm_online_services).performClick();
        assertTrue(activity.isFinishing());
    }
}
