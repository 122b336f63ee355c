package com.sonyericsson.album.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;

/**
 * Helper class for Google Analytics tracking.
 */
public final class AlbumGaHelper {

    /**
     * Separator inside a full resource name such as "pkg:id/menu_share"; trackEvent(int) keeps
     * only the part after it, giving "menu_share".
     */
    private static final String RESOURCE_IDENTIFIER = ":id/";

    /** Number of started sessions. */
    private static int sSessionCounter = 0;
    /** Number of running activities in observed class. */
    private static int sForegroundActivityCounter = 0;
    /** Context. */
    private static Context sContext;

    /** Identifier for current screen (can not send multiple times). */
    private static String sCurrentScreen;

    private AlbumGaHelper() {
    }

    /**
     * Checks whether the network is allowed.
     *
     * @return true if configuration allows network data transmission, otherwise false.
     */
    public static boolean isNetworkAllowed() {
        // sContext is set only between an init and the destroy that brings the session count to
        // zero, so this is false when no session is open.
        return sContext != null
                && AppPermissionSettings.isAuthorized(sContext, Permission.WIFI_MOBILE_DATA);
    }

    /**
     * Handles app tracking onStart lifecycle event.
     * @param activity Activity should be able to get context from.
     */
    public static void activityStart(Activity activity) {
        // Each start also opens a session through init, and activityStop closes one through
        // destroy, so start and stop calls must stay paired.
        init(activity);
        sForegroundActivityCounter++;
    }

    /**
     * Handles app tracking onStop lifecycle event.
     */
    public static void activityStop() {
        sForegroundActivityCounter--;
        // When the last foreground activity stops, the remembered screen is cleared so the same
        // screen is reported again on return.
        if (sForegroundActivityCounter <= 0) {
            sCurrentScreen = null;
        }
        destroy();
    }

    /**
     * Sets the reference to the current context, to be able to make context awareness references
     * used in many API calls.
     *
     * @param context Should be an instance of application context, NOT an activity!
     */
    public static void init(Context context) {
        // Only the application context is kept, so no activity is retained; a later init replaces
        // it.
        sContext = context.getApplicationContext();
        sSessionCounter++;
    }

    /**
     * Closes one session opened by init. The context is dropped when the count reaches zero or
     * below; unmatched calls push the counter negative, and later init calls must first offset
     * them.
     */
    public static void destroy() {
        sSessionCounter--;
        if (sSessionCounter <= 0) {
            sContext = null; // Ok to allow to be Garbage Collected
        }
    }

    /**
     * Starts tracking a screen based on the provided screen
     * object.
     * @param screen Screen to track.
     */
    @MainThread
    public static void startTrackingScreen(Screen screen) {
        startTrackingScreen(screen.name());
    }

    /**
     * Starts tracking a screen based on the provided screen
     * name.
     * @param trackingName Screen to track.
     */
    @MainThread
    public static void startTrackingScreen(String trackingName) {
        if (!isNetworkAllowed()) {
            return;
        }
        if (sContext == null) {
            Logger.w("No context is set. "
                    + trackingName + " will not be reported to Google Analytics!");
        } else if (trackingName != null && !trackingName.equals(sCurrentScreen)) {
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Reporting screen to GA: " + trackingName);
            AlbumGaManager.getInstance().sendScreenTracking(trackingName);
            sCurrentScreen = trackingName;
        }
    }

    /**
     * Start tracking a screen based on the provided album.
     * @param album Album that should be tracked.
     */
     @MainThread
    public static void startTrackingScreen(Album album, boolean startedFromLauncher) {
        if (!isNetworkAllowed()) {
            return;
        }
        if (album == null) {
            startTrackingScreen(Screen.HOME);
        } else {
            String screenName = album.getAnalyticsScreen();
            if (screenName != null) {
                startTrackingScreen(screenName);
            }
        }
    }


    /**
     * Tracks an event based on the provided parameters.
     * @param event Event to track.
     */
    @MainThread
    public static void trackEvent(Event event) {
        if (!isNetworkAllowed()) {
            return;
        }
        if (sContext == null) {
            Logger.w(
                    "No context is set. " + event + " will not be reported to Google Analytics!");
        } else {
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Reporting event to GA: "
                    + event.getCategory() + ", "
                    + event.getAction() + ", "
                    + event.getLabel());
            AlbumGaManager.getInstance().sendEvent(
                    event.getCategory(), event.getAction(), event.getLabel(), event.getValue());
        }
    }

    /**
     * Tracks an event based on the provided parameters.
     * @param event Event to track.
     * @param dynamicLabel Dynamic text, used as category if the static event object has none,
     * otherwise as action if it has none, otherwise as label.
     */
    @MainThread
    public static void trackEvent(Event event, String dynamicLabel) {
        if (!isNetworkAllowed()) {
            return;
        }
        if (sContext == null) {
            Logger.w("No context is set. "
                    + dynamicLabel + " will not be reported to Google Analytics!");
        } else {
            String category;
            String action;
            String label;
            // The dynamic text fills the first null slot. With OPTIONS_EVENT ("Options", null,
            // null) and "menu_share", action becomes "menu_share" and label stays null; with
            // DISABLE_ONLINE_SERVICE it becomes the category.
            if (null == (category = event.getCategory())) {
                category = dynamicLabel;
                action = event.getAction();
                label = event.getLabel();
            } else if (null == (action = event.getAction())) {
                category = event.getCategory();
                action = dynamicLabel;
                label = event.getLabel();
            } else {
                category = event.getCategory();
                action = event.getAction();
                label = dynamicLabel;
            }
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Reporting event to GA: "
                    + category + ", " + action + ", " + label);
            AlbumGaManager.getInstance().sendEvent(
                    category, action, label, event.getValue());
        }
    }

    /**
     * Tracks an event based on the provided parameters.
     *
     * @param category Event category.
     * @param action Event action.
     * @param label Event label.
     */
    @MainThread
    public static void trackEvent(Event category, String action, String label) {
        if (!isNetworkAllowed()) {
            return;
        }
        if (sContext == null) {
            Logger.w("No context is set. "
                    + category + " will not be reported to Google Analytics!");
        } else {
            String categoryName = category.getCategory();
            // Events without a static category, such as DISABLE_ONLINE_SERVICE, are logged and not
            // sent.
            if (categoryName == null) {
                Logger.w("No category is set. "
                        + category + " will not be reported to Google Analytics!");
            } else {
                Logger.d(LogCat.GOOGLE_ANALYTICS, "Reporting event to GA: "
                        + categoryName + ", " + action + ", " + label);
                AlbumGaManager.getInstance().sendEvent(
                        categoryName, action, label, category.getValue());
            }
        }
    }

    /**
     * Tracks an event based on the provided parameters.
     * @param event Event to track.
     * @param dynamicLabel Event dynamic label, which will be used instead of the
     * label of the static event object when not empty.
     * @param dynamicValue Event dynamic value, which will be used instead of the
     * value of the static event object when not negative.
     */
    @MainThread
    public static void trackEvent(Event event, String dynamicLabel, long dynamicValue) {
        if (!isNetworkAllowed()) {
            return;
        }
        if (sContext == null) {
            Logger.w("No context is set. "
                    + event + " will not be reported to Google Analytics!");
        } else {
            // A negative dynamicValue selects the static value, so -1 sends event.getValue(); a
            // null or empty dynamicLabel selects the static label.
            long value = 0 <= dynamicValue ? dynamicValue : event.getValue();
            String label = TextUtils.isEmpty(dynamicLabel) ? event.getLabel() : dynamicLabel;
            Logger.d(LogCat.GOOGLE_ANALYTICS,
                    "Reporting event to GA: "
                    + event.getCategory() + ", "
                    + event.getAction() + ", "
                    + label + ", "
                    + value);
            AlbumGaManager.getInstance().sendEvent(
                    event.getCategory(), event.getAction(), label, value);
        }
    }

    /**
     * Reports a usage counter: the usage type is the category, the counter name the action and
     * the counter's analytics slot (such as "6 - 10") the label; the raw count is the value.
     *
     * @param usage Usage type of the counter.
     * @param counterName Counter name inside that type.
     * @param value The counted amount.
     */
    @MainThread
    public static void trackEvent(Usage usage, String counterName, int value) {
        if (!isNetworkAllowed()) {
            return;
        }
        if (sContext == null) {
            Logger.w("No context is set. "
                    + usage + " will not be reported to Google Analytics!");
        } else {
            String slot = usage.getSlotForValue(value);
            Logger.d(LogCat.GOOGLE_ANALYTICS, "Reporting event to GA: "
                    + usage.getType() + ", " + counterName + ", " + slot + ", " + value);
            AlbumGaManager.getInstance().sendEvent(usage.getType(), counterName, slot, value);
        }
    }

    /**
     * Tracks an options event whose action is named to match the resource ID.
     * @param resourceId Resource ID to track.
     */
    @MainThread
    public static void trackEvent(int resourceId) {
        if (!isNetworkAllowed()) {
            return;
        }
        try {
            if (sContext != null) {
                String name = sContext.getResources().getResourceName(resourceId);
                String[] splitResult = name.split(RESOURCE_IDENTIFIER);
                // A name that splits into exactly two parts sends the entry name as action; any
                // other shape sends the full name. An unknown ID makes getResourceName throw,
                // which is logged and dropped.
                trackEvent(Event.OPTIONS_EVENT, splitResult.length == 2 ? splitResult[1] : name);
            }
        } catch (Resources.NotFoundException e) {
            Logger.w("resource id " + resourceId + " not found!");
        }
    }

}
