/*
 * Decides which full-screen notice, if any, to launch from a host activity. The manager keeps an
 * ordered list of AmazonNotice objects and, once showing is enabled, launches the first one whose
 * shouldShow() is true. A shown notice packs its texts and two button click events into an
 * AmazonNoticeInfo and starts the notice activity with it. Those events later run in that
 * activity: one opens the photos app or a store page, the other just closes it.
 */
package com.sonyericsson.album.amazon.notice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.MainThread;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Supports to display notices.
 */
public class AmazonNoticeManager {
    private final List<AmazonNotice> mNoticeList = new ArrayList<>();
    /**
     * Starts false, so nothing is shown until setEnabledToShowAmazonNotice(true) is called.
     */
    private boolean mIsEnableToShowInfo;

    /**
     * Constructor
     * @param activity Activity to start showing notice activity.
     */
    public AmazonNoticeManager(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }

        // This is the only entry, and its shouldShow() returns true, so every call to
        // showAmazonNoticesIfNecessary while enabled launches it.
        mNoticeList.add(new AmazonDriveNotice(activity));
    }

    /**
     * Set whether Amazon notice information is enabled.<br>
     * This method must be called in order to switch on the settings, otherwise no
     * information will be visible.
     * @param isEnabled {@code true}: show information<br>
     *                  {@code false}: no information are displayed<br>
     */
    @MainThread
    public void setEnabledToShowAmazonNotice(boolean isEnabled) {
        mIsEnableToShowInfo = isEnabled;
    }

    /**
     * Show the first notice that should be shown, if showing notices is enabled.
     */
    @MainThread
    public void showAmazonNoticesIfNecessary() {
        if (!mIsEnableToShowInfo) {
            return;
        }

        // The loop stops at the first match, so at most one notice activity is started per call.
        for (AmazonNotice notice : mNoticeList) {
            if (notice.shouldShow()) {
                notice.show();
                return;
            }
        }
    }

    /**
     * Notice to delete backup for Amazon Drive.
     */
    private static class AmazonDriveNotice extends AmazonNotice {
        private static final int TITLE_TEXT_RES_ID = R.string.album_fullscreen_title_remove_amazon_backup_txt;
        private static final int BODY_TEXT_RES_ID = R.string.album_fullscreen_body_remove_amazon_backup_txt;

        private static final int BUTTON_1_LABEL_RES_ID = R.string.album_fullscreen_button_open_amazon_photos_txt;
        private static final int BUTTON_2_LABEL_RES_ID = R.string.album_fullscreen_button_open_amazon_photos_later_txt;
        AmazonDriveNotice(Activity activity) {
            super(activity);
        }

        @Override
        boolean shouldShow() {
            return true;
        }

        @Override
        void show() {
            // Button 1 carries the store URL so that OpenUrlEvent can fall back to it when the app
            // cannot be launched directly.
            String googlePlayUrl = AmazonNoticeValueHelper.getGooglePlayUrl();
            AmazonNoticeInfo.AmazonNoticeButtonInfo button1Info = AmazonNoticeInfo.AmazonNoticeButtonInfo.create(BUTTON_1_LABEL_RES_ID, R.drawable.border_button_background,
                    new OpenUrlEvent(googlePlayUrl));
            AmazonNoticeInfo.AmazonNoticeButtonInfo button2Info = AmazonNoticeInfo.AmazonNoticeButtonInfo.create(BUTTON_2_LABEL_RES_ID, R.drawable.transparent_button_background,
                    new SkipNoticeEvent());
            AmazonNoticeInfo.Builder builder = new AmazonNoticeInfo.Builder();
            builder.setHeaderText(TITLE_TEXT_RES_ID).setBodyText(BODY_TEXT_RES_ID)
                    .setButton1Info(button1Info).setButton2Info(button2Info);
            // mActivity is inherited from AmazonNotice, and the built info is handed to
            // IntentHelper to make the notice activity's intent.
            mActivity.startActivity(
                    IntentHelper.createAmazonNoticeActivityIntent(mActivity, builder.build()));
        }

    }

    private static class OpenUrlEvent extends AmazonNoticeButtonClickEvent {
        private final String mUri;
        OpenUrlEvent(String uri) {
            mUri = uri;
        }

        @Override
        void onClick(Activity activity) {
            // The activity is the one showing the notice. If the photos app is installed and has a
            // launcher class, it is started; otherwise the store URL opens in a browser.
            PackageManager packageManager = activity.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(AmazonNoticeValueHelper.getAmazonPhotoPackageName(),
                        PackageManager.GET_META_DATA);
                String packageName = packageInfo.packageName;
                Intent launchIntent =
                        packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                // Example: an installed app with a launcher activity gives a non-empty class name
                // and an explicit intent. A missing app throws NameNotFoundException, and an
                // installed app without a launch intent leaves launchIntent null; both of these
                // open mUri instead.
                ComponentName componentName = launchIntent != null ? launchIntent.getComponent() : null;
                String className = componentName != null ? componentName.getClassName() : null;
                if (launchIntent == null || componentName == null || className == null || className.isEmpty()) {
                    IntentHelper.startBrowser(activity, Uri.parse(mUri));
                } else {
                    // Only the package and class are copied, so this intent has none of the launch
                    // intent's action, categories or flags.
                    Intent intent = new Intent();
                    intent.setClassName(packageName, className);
                    activity.startActivity(intent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                IntentHelper.startBrowser(activity, Uri.parse(mUri));
            }
            // This runs on every path, including both browser fallbacks, so the notice closes
            // after the click.
            activity.finish();
        }
    }

    private static class SkipNoticeEvent extends AmazonNoticeButtonClickEvent {
        SkipNoticeEvent() {
        }

        @Override
        void onClick(Activity activity){
            // Closing the notice activity is the whole action; nothing is stored.
            activity.finish();
        }
    }
}
