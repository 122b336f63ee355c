package com.sonyericsson.album.amazon.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.sonyericsson.album.amazon.ui.AmazonDriveStoragePageActivity;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

/**
 * Helper class that shows the Amazon intent lauchers.
 */
public final class AmazonIntentHelper {

    /**
     * Implicit action. setPackage below limits resolution to this app's own activity.
     */
    private static final String ACTION_LOGIN = "com.sonyericsson.album.amazon.intent.action.LAUNCH_LOGIN";

    /**
     * Intent extra name start Amazon activity on finished.
     */
    public static final String EXTRA_START_ACTIVITY_ON_FINISH =
            AmazonIntentHelper.class.getName() + "extra.START_ACTIVITY_ON_FINISH";

    private AmazonIntentHelper() {
        // Empty
    }

    /**
     * Gets the intent that starts the login activity.
     *
     * @param context the context to get the package name from.
     * @param startingIntent optional starting intent
     * @return the login activity intent.
     */
    public static Intent getAmazonIntroductionActivity(Context context, Intent startingIntent) {
        return new Intent()
                .setAction(AmazonIntentHelper.ACTION_LOGIN)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_START_ACTIVITY_ON_FINISH, startingIntent);
    }

    /**
     * Gets the intent that starts the {@link AmazonDriveStoragePageActivity}.
     *
     * @param activity the activity to use when starting the Amazon ui view.
     * @param isDisplayIntroduction whether the introduction should be displayed.
     * @return the storage page intent.
     */
    public static Intent launchAmazonStoragePage(Activity activity, boolean isDisplayIntroduction) {
        return new Intent(activity, AmazonDriveStoragePageActivity.class)
                .putExtra(AmazonDriveStoragePageActivity.EXTRA_IS_DISPLAY_INTRODUCTION, isDisplayIntroduction);
    }

    /**
     * Open the provided uri into Chrome Custom Tab.
     * @param activity The activity for the launch intent
     * @param uri The uri to open
     * @return A boolean as whether the launch is accepted or not
     */
    public static boolean launchChromeCustomTab(Activity activity, Uri uri) {
        // Without a browser, a dialog is shown and false is returned, so the caller knows nothing
        // was opened.
        if (!DependencyManager.isAvailable(activity, CommonDependency.BROWSER_APPLICATION)) {
            AmazonDialogHelper.showNoBrowserDialog(activity, null);
            return false;
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .build();
        customTabsIntent.launchUrl(activity, uri);
        return true;
    }
}
