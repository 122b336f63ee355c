package com.velnenor.photoanalyzer.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.velnenor.photoanalyzer.content.PhotoAnalyzerIntent;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import java.util.List;

/**
 * This class is used to start the Photo Analyzer service.
 */
public class PhotoAnalyzerServiceUtil {

    private static final String TAG = "PhotoAnalyzerServiceUtil";

    private static final boolean DEBUG = false;

    private static final String PKG_PHOTO_ANALYZER = "com.velnenor.photoanalyzer";

    private static final String ACTION_BIND_PHOTO_ANALYZER =
        PKG_PHOTO_ANALYZER + ".intent.action.BIND_PHOTO_ANALYZER";

    private static final String ACTION_BIND_SEARCH_SIMILAR_FACE =
        PKG_PHOTO_ANALYZER + ".intent.action.BIND_SEARCH_SIMILAR_FACE";

    private static final String COLUMN_PHOTO_ANALYSIS_ENABLE = "photo_analysis_enable";

    private static final String PKG_OLD_PHOTO_ANALYZER = "com.velnenor.musicslideshow";

    private static final String CLS_OLD_PHOTO_ANALYZER =
        PKG_OLD_PHOTO_ANALYZER + ".service.PhotoAnalyzerService";

    private PhotoAnalyzerServiceUtil() {
        // Cannot be instantiated
    }

    /**
     * Starts the Photo Analyzer service if the music slideshow is available.
     * Uses the new service if it is available, otherwise uses the old one if
     * it is available. If no service is available nothing happens.
     *
     * @param context The context to use
     */
    public static void startService(final Context context) {
        // Nothing starts unless the music slideshow is available, even if a service is installed.
        if (MusicSlideshowUtil.isMusicSlideshowAvailable(context)) {
            // The action-based service wins; the component-named old service is tried only when
            // nothing resolves the action.
            if (isIntentAvailable(context, getNewPhotoAnalyzerIntent())) {
                startService(context, getNewPhotoAnalyzerIntent());
            } else if (isIntentAvailable(context, getOldPhotoAnalyzerIntent())) {
                startService(context, getOldPhotoAnalyzerIntent());
            }
        }
    }

    /**
     * Asks the Photo Analyzer service to analyse the photos now, whether or not the music
     * slideshow is available.
     *
     * @param context The context to use
     */
    public static void launchPhotoAnalysis(final Context context) {
        final Intent intent = getNewPhotoAnalyzerIntent();
        intent.setPackage(PKG_PHOTO_ANALYZER);
        if (isIntentAvailable(context, intent)) {
            startService(context, intent);
        }
    }

    /**
     * Tells whether the user has turned photo analysis on in the Photo Analyzer settings.
     *
     * @param context The context to use
     * @return true if the analysis is enabled
     */
    public static boolean isServiceEnabled(final Context context) {
        final Cursor cursor = context.getContentResolver().query(SettingStore.Setting.CONTENT_URI,
                new String[] {COLUMN_PHOTO_ANALYSIS_ENABLE}, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    private static void startService(final Context context, final Intent service) {
        try {
            context.startService(service);
        } catch (SecurityException e) {
            // A SecurityException is logged and swallowed, so a refused start leaves nothing
            // running and raises nothing to the caller.
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * False for a null context or intent, an empty or null query result, or an
     * IndexOutOfBoundsException from the query.
     */
    private static boolean isIntentAvailable(final Context context, final Intent intent) {
        if (context != null && intent != null) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                final List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent,
                        PackageManager.GET_SERVICES);
                return resolveInfo != null && !resolveInfo.isEmpty();
            } catch (IndexOutOfBoundsException e) {
                Log.w(TAG, "Intent is not avaiable!" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns the intent that binds to the Photo Analyzer service to follow the analysis progress.
     *
     * @return the bind intent
     */
    public static Intent getBindIntent() {
        final Intent intent = new Intent(ACTION_BIND_PHOTO_ANALYZER);
        intent.setPackage(PKG_PHOTO_ANALYZER);
        return intent;
    }

    /**
     * Returns the intent that binds to the similar face search of the Photo Analyzer.
     *
     * @return the bind intent
     */
    public static Intent getSimilarFacesBindIntent() {
        final Intent intent = new Intent(ACTION_BIND_SEARCH_SIMILAR_FACE);
        intent.setPackage(PKG_PHOTO_ANALYZER);
        return intent;
    }

    private static Intent getNewPhotoAnalyzerIntent() {
        final Intent intent = new Intent(PhotoAnalyzerIntent.ACTION_REQUEST_PHOTO_ANALYSIS);
        intent.setPackage(PKG_PHOTO_ANALYZER);
        return intent;
    }

    /**
     * The old service is addressed explicitly by package and class, not by action.
     */
    private static Intent getOldPhotoAnalyzerIntent() {
        final ComponentName component = getOldPhotoAnalyzerServiceComponentName();
        final Intent intent = new Intent();
        intent.setComponent(component);
        return intent;
    }

    private static ComponentName getOldPhotoAnalyzerServiceComponentName() {
        return new ComponentName(PKG_OLD_PHOTO_ANALYZER, CLS_OLD_PHOTO_ANALYZER);
    }

}
