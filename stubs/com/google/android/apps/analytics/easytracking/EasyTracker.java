// Stand-in for the old Google Analytics EasyTracker library (not served by any registry). No
// analytics service runs on this device: page views and events are counted here and never sent.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;

/**
 * Tracker of activities, page views and events.
 */
public final class EasyTracker {

    private static final EasyTracker sTracker = new EasyTracker();

    private int mPendingHits;

    private EasyTracker() {
    }

    /**
     * @return the tracker.
     */
    public static EasyTracker getTracker() {
        return sTracker;
    }

    /**
     * Sets the context the tracker works in.
     *
     * @param context a context.
     */
    public void setContext(Context context) {
    }

    /**
     * Sets a custom variable.
     *
     * @param index the slot, 1 to 5.
     * @param name the name.
     * @param value the value.
     * @param scope the scope.
     * @return true if set.
     */
    public boolean setCustomVar(int index, String name, String value, int scope) {
        return index >= 1 && index <= 5;
    }

    /**
     * Tracks the start of an activity.
     *
     * @param activity the activity.
     */
    public synchronized void trackActivityStart(Activity activity) {
        mPendingHits++;
    }

    /**
     * Tracks the stop of an activity.
     *
     * @param activity the activity.
     */
    public void trackActivityStop(Activity activity) {
    }

    /**
     * Tracks that an activity is recreated.
     */
    public void trackActivityRetainNonConfigurationInstance() {
    }

    /**
     * Tracks a page view.
     *
     * @param page the page.
     */
    public synchronized void trackPageView(String page) {
        mPendingHits++;
    }

    /**
     * Tracks an event.
     *
     * @param category the category.
     * @param action the action.
     * @param label the label.
     * @param value the value.
     */
    public synchronized void trackEvent(String category, String action, String label, int value) {
        mPendingHits++;
    }

    /**
     * Sends the pending hits; with no analytics service they are dropped.
     */
    public synchronized void dispatch() {
        mPendingHits = 0;
    }
}
