package com.velnenor.photoanalyzer.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.velnenor.photoanalyzer.content.PhotoAnalyzerIntent;

import java.util.List;

/**
 * This class is used to start the Photo Analyzer service.
 */
public class PhotoAnalyzerServiceUtil {

    private static final String TAG = "PhotoAnalyzerServiceUtil";

    private static final boolean DEBUG = false;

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

    private static Intent getNewPhotoAnalyzerIntent() {
        final Intent intent = new Intent(PhotoAnalyzerIntent.ACTION_REQUEST_PHOTO_ANALYSIS);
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
