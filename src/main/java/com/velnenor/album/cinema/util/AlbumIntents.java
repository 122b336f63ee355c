/*
 * Builds and starts intents that open media in an external viewer and player, and that open this
 * app's page in system settings. The player launch goes through startActivitySafely. That method
 * starts only an activity whose package passes PackageUtils.validateSignatures against
 * Constants.SOMC_CERT_FINGERPRINTS. The pager launch instead names its target component directly
 * and ignores ActivityNotFoundException when that package is absent.
 */
package com.velnenor.album.cinema.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class AlbumIntents {

    private static final String PKG_NAME_ALBUM = "com.sonyericsson.album";

    /**
     * Naming the class as well as the package makes the pager launch explicit, so no other app can
     * receive it.
     */
    private static final ComponentName PAGER_ACTIVITY = new ComponentName(
            PKG_NAME_ALBUM, "com.sonyericsson.album.viewer.FullscreenActivity");

    private static final String PAGER_ACTIVITY_ACTION_VIEW_MULTIPLE =
            "com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE";

    private static final String PAGER_ACTIVITY_EXTRA_CONTENT_URIS =
            "com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS";

    private static final String PAGER_ACTIVITY_EXTRA_POSITION =
            "com.sonyericsson.album.intent.extra.EXTRA_POSITION";

    private static final String PAGER_ACTIVITY_EXTRA_VIEW_MODE =
            "com.sonyericsson.album.intent.extra.EXTRA_VIEW_MODE";

    private static final String PAGER_ACTIVITY_VIEW_MODE_CINEMA = "cinema";

    private static final String PAGER_ACTIVITY_EXTRA_LAUNCHED_FROM_ALBUM = "launchedfromalbum";
    private static final boolean LAUNCHED_FROM_ALBUM = true;

    private static final String EXTRA_SCREEN_ORIENTATION_SENSOR = "screen_orientation_sensor";

    private static final String PLAYER_ACTIVITY_ACTION_VIEW =
            "com.sonyericsson.album.video.action.VIEW";

    private static final String PLAYER_ACTIVITY_EXTRA_VIEW_MODE = "view_mode";

    private static final String PLAYER_ACTIVITY_VIEW_MODE_CINEMA_VIEW = "cinema_view";

    private static final String PLAYER_ACTIVITY_EXTRA_THROWABLE = "throwable";

    /**
     * Resolves by action rather than by component and requests cinema view mode, passing throwable
     * through as an extra. Because startActivitySafely chooses the target, nothing starts when no
     * resolving package passes the signature check.
     */
    public static void startPlayerActivity(
            Context context, Uri videoUri, String mimeType, boolean throwable) {
        Intent intent = new Intent(PLAYER_ACTIVITY_ACTION_VIEW);
        intent.setDataAndType(videoUri, mimeType);
        intent.putExtra(PLAYER_ACTIVITY_EXTRA_VIEW_MODE, PLAYER_ACTIVITY_VIEW_MODE_CINEMA_VIEW);
        intent.putExtra(PLAYER_ACTIVITY_EXTRA_THROWABLE, throwable);
        intent.putExtra(EXTRA_SCREEN_ORIENTATION_SENSOR, true);
        startActivitySafely(context, intent);
    }

    public static void startAppSettingsActivity(Context context) {
        String packageName = context.getPackageName();
        // Building the package: URI from getPackageName() makes the settings screen show this app
        // and not another.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        context.startActivity(intent);
    }

    /**
     * Opens the pager at position within uris in cinema view mode. With the component fixed, a
     * missing package can only surface as ActivityNotFoundException, which is caught and dropped.
     */
    public static void startPagerActivity(Context context, ArrayList<Uri> uris, int position) {
        Intent intent =
                new Intent(PAGER_ACTIVITY_ACTION_VIEW_MULTIPLE, MediaUtils.URI_IMAGES);
        intent.setComponent(PAGER_ACTIVITY);
        intent.putExtra(PAGER_ACTIVITY_EXTRA_CONTENT_URIS, uris);
        intent.putExtra(PAGER_ACTIVITY_EXTRA_POSITION, position);
        intent.putExtra(PAGER_ACTIVITY_EXTRA_VIEW_MODE, PAGER_ACTIVITY_VIEW_MODE_CINEMA);
        intent.putExtra(PAGER_ACTIVITY_EXTRA_LAUNCHED_FROM_ALBUM, LAUNCHED_FROM_ALBUM);
        intent.putExtra(EXTRA_SCREEN_ORIENTATION_SENSOR, true);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If Album is not installed, just fail silently.
        }
    }

    /**
     * Lists every activity that handles the implicit intent, walks them in the order returned and
     * starts the first whose package validates. If the list is empty or no entry validates, it
     * returns without starting anything. The caller's intent is changed in place.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        List<ResolveInfo> list =
                context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : list) {
            try {
                String packageName = info.activityInfo.packageName;
                if (PackageUtils.validateSignatures(context, packageName, Constants.SOMC_CERT_FINGERPRINTS)) {
                    // setClassName makes the intent explicit, so the launch goes to the validated
                    // package rather than to whatever else resolves it.
                    intent.setClassName(packageName, info.activityInfo.name);
                    context.startActivity(intent);
                    // Stops after the first successful launch, so at most one activity starts.
                    break;
                }
            } catch (ActivityNotFoundException e) {
                // try next activity
            }
        }
    }


}
