/*
 * Drives the online service's download notice from launch to its buttons. startNotice lets
 * PmoDownloadNotice.show start an activity from a plain host, checks that the intent targets
 * NoticeActivity, and builds NoticeActivity from that same intent so its extras choose what is
 * shown. The tests then read the header, body and button views, click them, and check finishing,
 * the stored preference and the downloader started for a result.
 */
package com.sonyericsson.album.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.downloader.DownloaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The download notice of the online photo service, started as the album starts it and shown full
 * screen with its three buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

    /**
     * The returned controller has been through setup, and the main looper is idled so work posted
     * while the activity was created has run before any view is read.
     */
    private static ActivityController<NoticeActivity> startNotice() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent this call produces is reused below rather than one built by hand, so the test
        // follows the real launch path.
        PmoDownloadNotice.show(host, PmoDownloadNotice.DownloadNoticeTrigger.SETTINGS);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NoticeActivity> controller =
                Robolectric.buildActivity(NoticeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void downloadNoticeShowsTextsAndButtonsAndNotNowStoresVersion() {
        NoticeActivity activity = startNotice().get();
        assertEquals(activity.getString(R.string.album_fullscreen_title_pmo_users_txt),
                ((TextView) activity.findViewById(R.id.notice_header)).getText().toString());
        String body = ((TextView) activity.findViewById(R.id.notice_body)).getText().toString();
        // Only the end of the body is compared, so other text may come before the last paragraph.
        assertTrue(body.endsWith(activity.getString(R.string.album_fullscreen_desc_pmo_users_3_txt)));

        Button download = (Button) activity.findViewById(R.id.notice_button1);
        // button3 is the not-now button; the middle button is not checked here.
        Button notNow = (Button) activity.findViewById(R.id.notice_button3);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(activity.getString(R.string.album_fullscreen_button_not_now_txt),
                notNow.getText().toString());

        // Key under which not now records the notice version in the default shared preferences;
        // only its presence is asserted, not its value.
        String versionKey = activity.getString(R.string.prefs_pmo_download_information_version);
        notNow.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains(versionKey));
    }

    @Test
    public void downloadButtonStartsDownloaderAndOkResultClosesNotice() {
        NoticeActivity activity = startNotice().get();
        activity.findViewById(R.id.notice_button1).performClick();
        // Download starts DownloaderActivity for a result, and the notice stays open while it
        // waits.
        Intent downloader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DownloaderActivity.class.getName(), downloader.getComponent().getClassName());
        assertTrue(!activity.isFinishing());

        // A canceled result leaves the notice open; only RESULT_OK finishes it.
        shadowOf(activity).receiveResult(downloader, Activity.RESULT_CANCELED, null);
        assertTrue(!activity.isFinishing());
        shadowOf(activity).receiveResult(downloader, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test(expected = IllegalArgumentException.class)
    public void intentWithoutNoticeIsRefused() {
        // An intent that carries only the component names no notice, and setup throws
        // IllegalArgumentException.
        Robolectric.buildActivity(NoticeActivity.class,
                new Intent().setClassName("com.sonyericsson.album",
                        NoticeActivity.class.getName())).setup();
    }
}
