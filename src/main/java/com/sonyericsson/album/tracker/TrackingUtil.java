package com.sonyericsson.album.tracker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * Handles tracking with static methods.<br>
 * This class supports disabling of Google Analytics with Settings system variable
 * <code>somc.google_analytics_enabled</code>.
 */
public class TrackingUtil {

    /** Show unnamed faces action. */
    public static final String ACTION_SHOW_UNNAMED_FACES = "show unnamed faces";
    /** Start photo editor action. */
    public static final String ACTION_START_PHOTO_EDITOR = "start photo editor";
    /** Start sensme slideshow action. */
    public static final String ACTION_START_SENSME_SLIDESHOW = "start sensme slideshow";
    /** Start upload action. */
    public static final String ACTION_START_UPLOAD = "upload";
    /** Photo editor category. */
    public static final String CATEGORY_PHOTO_EDITOR = "PHOTO_EDITOR";
    /** Sensme slideshow category. */
    public static final String CATEGORY_SENSME_SLIDESHOW = "SENSME_SLIDESHOW";
    /** Upload service category. */
    public static final String CATEGORY_UPLOAD = "UPLOAD_SERVICE";
    /** Faces category. */
    public static final String CATEGORY_FACES = "FACES";
    /** Dashboard page. */
    public static final String PAGE_DASHBOARD = "DASHBOARD";
    /** Pictures page. */
    public static final String PAGE_PICTURES = "PICTURES";
    /** Faces page. */
    public static final String PAGE_FACES = "FACES";
    /** Places page. */
    public static final String PAGE_PLACES = "PLACES";
    /** Edit location page. */
    public static final String PAGE_EDIT_LOCATION_ACT = "EDIT_LOCATION";
    /** Pick page. */
    public static final String PAGE_PICK_ACT = "PICK";
    /** Upload activity page. */
    public static final String PAGE_UPLOAD_ACT = "UPLOAD_ACTIVITY";
    /** DLNA server page. */
    public static final String PAGE_DLNA_SERVER = "DLNA_SERVER";
    /** Globe page. */
    public static final String PAGE_GLOBE = "GLOBE";
    /** Share page. */
    public static final String PAGE_SHARE_ALBUM = "SHARE_ALBUM";
    /** Fullscreen local page. */
    public static final String PAGE_FULLSCREEN_LOCAL = "FULLSCREEN_LOCAL";
    /** Fullscreen DLNA page. */
    public static final String PAGE_FULLSCREEN_DLNA = "FULLSCREEN_DLNA";
    /** Fullscreen External page. */
    public static final String PAGE_FULLSCREEN_EXTERNAL = "FULLSCREEN_EXTERNAL";
    /** Fullscreen Online Prefix */
    public static final String PAGE_FULLSCREEN_ONLINE_PREFIX = "FULLSCREEN_ONLINE_";

    /** Custom variable name for the build. */
    private static final String BUILD_NAME = "build";
    /** Invalid string .*/
    private static final String INVALID = "INVALID";
    /** Custom variable name for the version. */
    private static final String VERSION_NAME = "version";
    /** Custom variable name for the number of images. */
    private static final String IMAGES = "IMAGES";
    /** Custom variable name for the number of videos. */
    private static final String VIDEOS = "VIDEOS";
    /** Custom variable name for the sample rate. */
    private static final String SAMPLE_RATE = "SAMPLE_RATE";
    /** Custom variable slot. */
    private static final int CUSTOM_VAR_INDEX_1 = 1;
    /** Custom variable slot. */
    private static final int CUSTOM_VAR_INDEX_2 = 2;
    /** Custom variable slot. */
    private static final int CUSTOM_VAR_INDEX_3 = 3;
    /** Custom variable slot. */
    private static final int CUSTOM_VAR_INDEX_4 = 4;
    /** Custom variable slot. */
    private static final int CUSTOM_VAR_INDEX_5 = 5;
    /** Custom variable scope. */
    private static final int SCOPE_SESSION = 2;
    /** Small slot size. */
    private static final int SMALL_SLOT_SIZE = 100;
    /** Large slot size. */
    private static final int LARGE_SLOT_SIZE = 1000;
    /** Current page. */
    private static String sCurrentPage;

    /**
     * This is a system setting. If it is missing, tracking counts as enabled, and any value other
     * than 1 disables it. Only setContext consults it; the other track methods call the tracker
     * regardless.
     */
    private static final String GOOGLE_ANALYTICS_ENABLED = "somc.google_analytics_enabled";

    private static final String GA_SAMPLE_RATE_RESOURCE = "ga_sampleRate";

    private static final String INTEGER = "integer";

    /**
     * Tracks the version of Album.
     *
     * @param version
     *            The version.
     */
    private static void trackVersion(String version) {
        // Slots 1 to 5 each hold one session-scope custom variable. Writing to a slot again
        // replaces its value.
        EasyTracker.getTracker().setCustomVar(CUSTOM_VAR_INDEX_1, VERSION_NAME,
                version, SCOPE_SESSION);
    }

    /**
     * Tracks the build of Album.
     *
     * @param build
     *            The build.
     */
    private static void trackBuild(String build) {
        EasyTracker.getTracker().setCustomVar(CUSTOM_VAR_INDEX_2, BUILD_NAME,
                build, SCOPE_SESSION);
    }

    /**
     * Tracks the number of images.
     *
     * @param numberOfImages
     *            The number of images.
     */
    public static void trackTotalNumberOfImages(int numberOfImages) {
        // Only the bucket range is sent, never the exact count.
        String bucket = getContentCategory(numberOfImages);
        EasyTracker.getTracker().setCustomVar(CUSTOM_VAR_INDEX_3, IMAGES,
                bucket, SCOPE_SESSION);
    }

    /**
     * Reads the defined sample rate for Google analytics from the resource
     * and sets it as a custom variable.
     * If the resource is missing, the sample rate is "INVALID".
     * @param context
     */
    public static void trackSampleRate(Context context) {
        String sampleRate = INVALID;
        // getIdentifier returns 0 when no integer resource of that name exists in this package. In
        // that case the value "INVALID" is sent.
        int resourceID = context.getResources().getIdentifier(
                GA_SAMPLE_RATE_RESOURCE, INTEGER,
                context.getPackageName());
        if (resourceID != 0) {
            sampleRate = context.getString(resourceID);
        }

        EasyTracker.getTracker().setCustomVar(CUSTOM_VAR_INDEX_5, SAMPLE_RATE,
                sampleRate, SCOPE_SESSION);
    }

    /**
     * Tracks the number of videos.
     *
     * @param numberOfVideos
     *            The number of videos.
     */
    public static void trackTotalNumberOfVideos(int numberOfVideos) {
        String bucket = getContentCategory(numberOfVideos);
        EasyTracker.getTracker().setCustomVar(CUSTOM_VAR_INDEX_4, VIDEOS, bucket,
                SCOPE_SESSION);
    }

    /*
     * Returns the name of the bucket that the supplied number of content
     * belongs to.
     */
    static String getContentCategory(int numberOfContent) {
        // Counts below 1000 fall into buckets of 100, and larger counts into buckets of 1000. For
        // example, 0 gives "0 - 99", 250 gives "200 - 299", 999 gives "900 - 999" and 1500 gives
        // "1000 - 1999".
        int bucketSize = SMALL_SLOT_SIZE;
        if (numberOfContent >= LARGE_SLOT_SIZE) {
            bucketSize = LARGE_SLOT_SIZE;
        }

        // Integer division truncates toward zero, so -5 gives bucket 0 ("0 - 99") and -150 gives
        // "-100 - -1".
        int bucket = numberOfContent / bucketSize;
        int bucketBase = bucket * bucketSize;
        return bucketBase + " - " + (bucketBase + bucketSize - 1);
    }

    /**
     * Sets the tracker context and tracks the app version, build and
     * sample rate, if tracking is enabled.
     *
     * @param context
     *            The context.
     */
    public static void setContext(Context context) {
        if (isTrackingEnabled(context.getContentResolver())) {
            // This value is sent when the package lookup fails.
            String version = "unknown";
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                version = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("Album", "Could not get package name", e);
            }

            // The tracker context is set before the custom variables are written.
            EasyTracker.getTracker().setContext(context);
            trackVersion(version);
            trackBuild(Build.ID);
            trackSampleRate(context);
        }
    }

    /*
     * Check if tracking is disabled through system variable.
     * @return true if tracking is enabled.
     */
    private static boolean isTrackingEnabled(ContentResolver cr) {
        return Settings.System.getInt(cr, GOOGLE_ANALYTICS_ENABLED, 1) == 1;
    }

    /**
     * Tracks an activity start.
     *
     * @param activity
     *            The activity.
     */
    public static void trackActivityStart(Activity activity) {
        EasyTracker.getTracker().trackActivityStart(activity);
    }

    /**
     * Tracks an activity stop.
     *
     * @param activity
     *            The activity.
     */
    public static void trackActivityStop(Activity activity) {
        // The page is reset so that the first trackPage after the next start sends a view, even
        // for the same page.
        sCurrentPage = null;
        EasyTracker.getTracker().trackActivityStop(activity);
    }

    /**
     * Tracks an activity recreation.
     */
    public static void trackRetainNonConfigurationInstance() {
        EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
    }

    /**
     * Tracks a page view, unless the page is already the current page.
     *
     * @param page
     *            The page to track.
     */
    public static void trackPage(String page) {
        // A null page is ignored and leaves the current page unchanged.
        if (page == null) {
            return;
        }

        // Repeated calls with the current page send no extra page view.
        if (!page.equals(sCurrentPage)) {
            EasyTracker.getTracker().trackPageView(page);
            sCurrentPage = page;
        }
    }

    /**
     * Dispatches the latest tracks.
     */
    public static void dispatch() {
        EasyTracker.getTracker().dispatch();
    }

    /**
     * Tracks an event.
     *
     * @param category
     *            The category.
     * @param action
     *            The action.
     * @param label
     *            The label.
     * @param value
     *            The value.
     */
    public static void trackEvent(String category, String action,
            String label, int value) {
        EasyTracker.getTracker().trackEvent(category, action, label, value);
    }

}
