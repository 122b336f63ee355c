/*
 * Shows signed-in users a full-screen notice about downloading their online content. The notice
 * framework asks shouldShow, which uses a "first checked" flag, the stored info version and
 * sign-in state to decide, and also picks the trigger label; show then builds a three-button
 * NoticeInfo and starts the notice activity. The download and not-now buttons store the current
 * info version under the same key that shouldShow passes to isNewNoticeAvailable, while learn more
 * stores nothing. The downloader is started for a result, and a RESULT_OK reply closes the notice.
 */
package com.sonyericsson.album.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.downloader.DownloaderActivity;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;
import com.sonyericsson.album.util.IntentHelper;

/**
 * This class represents the notice that shows information of PlayMemories Online (pmo) content
 * download.
 */
public class PmoDownloadNotice extends Notice {
    /**
     * Links startDownloadActivity with the request code that ActivityResultEvent checks.
     */
    private static final int REQUEST_CODE_DOWNLOADER_ACTIVITY = 101;
    /**
     * Label sent with the shown event; shouldShow changes it only to RETRIGGER.
     */
    private DownloadNoticeTrigger mTrigger = DownloadNoticeTrigger.APP_UPDATE;

    PmoDownloadNotice(Activity activity, SharedPreferences sharedPrefs) {
        super(activity, sharedPrefs);
    }

    @Override
    void show() {
        // Marks the notice shown after starting it, which makes the isAlreadyShown guard in
        // shouldShow return false from then on.
        show(mActivity, mTrigger);
        setIsAlreadyShown(true);
    }

    @Override
    boolean shouldShow() {
        boolean shouldShowNotice = false;
        if (!isAlreadyShown()) {
            String checkedPref = mActivity.getString(R.string.prefs_pmo_download_notice_first_checked);
            String prefsVersionKey = mActivity.getString(R.string.prefs_pmo_download_information_version);
            boolean firstChecked = mSharedPrefs.getBoolean(checkedPref, false);
            boolean isNewNotice = isNewNoticeAvailable(prefsVersionKey,
                    mNoticeValueHelper.getPmoDownloadInfoVersion());
            // Three cases: never checked, so the notice shows with trigger APP_UPDATE; checked
            // before with a new version, so it shows with RETRIGGER; checked before with no new
            // version, so nothing shows.
            if (!firstChecked || isNewNotice) {
                // Set "first check" to true.
                mSharedPrefs.edit().putBoolean(checkedPref, true).apply();

                if (firstChecked && isNewNotice) {
                    mTrigger = DownloadNoticeTrigger.RETRIGGER;
                }
                // Sign-in state decides only the final result; the flag write and the trigger
                // change above happen either way.
                shouldShowNotice = PlayMemoriesState.isSignedInToPmo(mActivity);
            }
        }
        return shouldShowNotice;
    }

    /**
     * Shows PlayMemories Online content download information notice.
     * @param activity The parent activity.
     * @param trigger GA label for trigger.
     */
    public static void show(Activity activity, DownloadNoticeTrigger trigger) {
        // Neither the already-shown flag nor the stored version changes here; only the download
        // and not-now clicks store the version.
        String title = activity.getString(R.string.album_fullscreen_title_pmo_users_txt);
        String pmoTerminatedDate = PlayMemoriesUtils.getPmoTerminatedDate(activity);
        String message1 = activity.getString(
                R.string.album_fullscreen_desc_pmo_users_1_txt,
                pmoTerminatedDate);
        String message2 = activity.getString(R.string.album_fullscreen_desc_pmo_users_2_txt);
        String message3 = activity.getString(R.string.album_fullscreen_desc_pmo_users_3_txt);
        String learnMoreText = activity.getString(R.string.album_fullscreen_button_learn_more_txt);
        String downloadActionText = activity
                .getString(R.string.album_fullscreen_button_download_content_txt);
        String notNowText = activity.getString(R.string.album_fullscreen_button_not_now_txt);

        // The version is read once here and captured into both button events, so a click stores
        // the value that was current when the notice was built.
        INoticeValueHelper noticeValueHelper = new NoticeValueHelper();
        String prefsVersionKey = activity.getString(R.string.prefs_pmo_download_information_version);
        long version = noticeValueHelper.getPmoDownloadInfoVersion();
        StartDownloadEvent downloadEvent = new StartDownloadEvent(prefsVersionKey, version);
        CancelDownloadEvent cancelEvent = new CancelDownloadEvent(prefsVersionKey, version);
        LinkEvent linkEvent = new LinkEvent();
        NoticeActivityResultEvent activityResultEvent = new ActivityResultEvent();
        // Button 1 starts the download, button 2 opens help, button 3 dismisses; the last two
        // share the transparent background and the small width.
        NoticeInfo.NoticeButtonInfo downloadButton = NoticeInfo.NoticeButtonInfo.create(downloadActionText,
                downloadEvent, R.dimen.notice_bottom_large_width);
        NoticeInfo.NoticeButtonInfo helpButton = NoticeInfo.NoticeButtonInfo.create(learnMoreText,
                R.drawable.transparent_button_background, linkEvent,
                R.dimen.notice_bottom_small_width);
        NoticeInfo.NoticeButtonInfo skipButton = NoticeInfo.NoticeButtonInfo.create(notNowText,
                R.drawable.transparent_button_background, cancelEvent,
                R.dimen.notice_bottom_small_width);

        NoticeInfo.Builder noticeBuilder = new NoticeInfo.Builder(NoticeInfo.ScreenMode.FULL_SCREEN);
        // The three message parts are joined with single spaces into one body text.
        noticeBuilder.setHeaderText(title)
                .setBodyText(message1 + " " + message2 + " " + message3)
                .setBodyTopMargin(R.dimen.notice_body_top_large_margin)
                .setBodyBottomMargin(R.dimen.notice_body_bottom_large_margin)
                .setButton1Info(downloadButton).setButton2Info(helpButton).setButton3Info(skipButton)
                .setActivityResultEvent(activityResultEvent);

        IntentHelper.startNoticeActivity(activity, noticeBuilder.build());
        // Records the shown event with the caller's trigger label after the notice activity has
        // been started.
        AlbumGaHelper.trackEvent(Event.DOWNLOADER_NOTICE_SHOWN, trigger.getLabel());
    }

    // Internal class used when download now is clicked.
    private static class StartDownloadEvent extends NoticeButtonClickEvent {
        private final String mVersionKey;
        private final long mVersion;

        StartDownloadEvent(String versionKey, long version) {
            mVersionKey = versionKey;
            mVersion = version;

        }

        @Override
        public void onClick(Activity activity) {
            // The notice activity stays open while the downloader runs; it closes when
            // ActivityResultEvent gets RESULT_OK.
            startDownloadActivity(activity);
            AlbumGaHelper.trackEvent(Event.DOWNLOADER_NOTICE_DOWNLOAD_BUTTON_CLICKED);
            storeVersion(activity, mVersionKey, mVersion);
        }
    }

    // Internal class used when learn more is clicked.
    private static class LinkEvent extends NoticeButtonClickEvent {
        @Override
        public void onClick(Activity activity) {
            // Stores no version, so the notice can still come back if the user never downloads or
            // dismisses it.
            PlayMemoriesUtils.showCsWebPage(activity);
        }
    }

    // Internal class used when not now is clicked.
    private static class CancelDownloadEvent extends NoticeButtonClickEvent {
        private final String mVersionKey;
        private final long mVersion;

        CancelDownloadEvent(String versionKey, long version) {
            mVersionKey = versionKey;
            mVersion = version;
        }

        @Override
        public void onClick(Activity activity) {
            // Closes the notice and records the version, so this notice version is not raised
            // again as new.
            activity.finish();
            storeVersion(activity, mVersionKey, mVersion);
        }
    }

    // Internal class used when the downloader activity returns a result.
    private static class ActivityResultEvent extends NoticeActivityResultEvent {

        @Override
        public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Other request codes are ignored, and a non-OK result leaves the notice on screen.
            switch (requestCode) {
                case REQUEST_CODE_DOWNLOADER_ACTIVITY:
                    if (resultCode == Activity.RESULT_OK) {
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void startDownloadActivity(Activity activity) {
        Intent intent = new Intent(activity, DownloaderActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_DOWNLOADER_ACTIVITY);
    }

    private static void storeVersion(Context context, String key, long version) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes the preference in the background without blocking the click handler.
        sharedPref.edit().putLong(key, version).apply();
    }

    /**
     * The trigger for the downloader notice to appear.
     */
    public enum DownloadNoticeTrigger {
        /**
         * App update.
         */
        APP_UPDATE("App update"),

        /**
         * Settings.
         */
        SETTINGS("Settings"),

        /**
         * Content screen.
         */
        CONTENT_SCREEN("Content screen"),

        /**
         * Retrigger.
         */
        RETRIGGER("Retrigger"),

        /**
         * Login.
         */
        LOG_IN("Login");

        /**
         * Text sent as the label of the shown event in show.
         */
        private final String mLabel;

        DownloadNoticeTrigger(String label) {
            mLabel = label;
        }

        /**
         * Gets the GA Label for the trigger.
         *
         * @return GA label.
         */
        public String getLabel() {
            return mLabel;
        }
    }
}
