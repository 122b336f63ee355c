/*
 * Forwards screen views, events and custom dimensions to Google Tag Manager through the GaGtm
 * helper, buffering anything reported before the tag container has loaded. init starts the
 * container load and creates a single-thread executor. Until the load callback sets mInitialized,
 * public calls store their data in three queues, which the callback drains. After that, calls go
 * straight to push methods that wrap the helper call in a Runnable on the executor, and the Impl
 * methods drop data when no container exists. The monitor of this guards the queues and the flag,
 * mLock guards the executor, and while DISABLE_GA is true every public method returns at once.
 */
package com.sonyericsson.album.video.tracker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Logger;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmSubscriber;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * EasyTracker Wrapper Class.
 */
public final class EasyTrackerWrapper {

    /**
     * GTM default timeout.
     */
    private static final int MY_WANTED_TIMEOUT = 2;

    /**
     * Flag for determining whether the GA and GTM web service is disabled or not.
     */
    private static boolean DISABLE_GA = true;

    /**
     * Eager singleton; the constructor is private, so getInstance is the only way to reach it.
     */
    private static final EasyTrackerWrapper sInstance = new EasyTrackerWrapper();

    // The object to lock.
    private final Object mLock = new Object();

    /**
     * A single thread runs the pushes off the caller's thread, in the order they were submitted.
     * It is replaced or cleared only under mLock, and it is null before init and after disable,
     * when executeOnExecutor drops tasks.
     */
    private ExecutorService mExecutor;

    private GaGtmSubscriber mSubscriber;

    /**
     * Reference count of started activity sessions: GA setting changes are subscribed on the step
     * from 0 to 1 and unsubscribed on the step from 1 to 0.
     */
    private int mActivitySessionCount;

    /**
     * Set by init and nulled by disable; most public methods return early while it is null, which
     * is how calls after disable are ignored.
     */
    private Context mContext;

    // Flag for determining whether it is initialized or not.
    private volatile boolean mInitialized = false;

    // Queue to save page view data.
    private ArrayDeque<String> mPageViewQueue = new ArrayDeque<String>();

    // Queue to save event data.
    private ArrayDeque<GaEvent> mEventQueue = new ArrayDeque<GaEvent>();

    // Queue to save custom dimension data.
    private ArrayDeque<GaCustomDimension> mCustomQueue = new ArrayDeque<GaCustomDimension>();

    private EasyTrackerWrapper() {
    }

    /**
     * @return EasyTrackerWrapper instance.
     */
    public static EasyTrackerWrapper getInstance() {
        return sInstance;
    }

    /**
     * initializes Google and Tag Manager Analytics.
     *
     * @param context the Application context.
     */
    public void init(Context context) {
        if (DISABLE_GA) {
            return;
        }

        // Only the container load callback sets this flag, so this guard catches repeat calls only
        // after a successful load.
        if (mInitialized) {
            Logger.e("EasyTrackerWrapper has already initialized.");
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }

        mActivitySessionCount = 0;
        // The singleton keeps the application-wide context rather than the one passed in.
        mContext = context.getApplicationContext();
        // Starts the container load; the listener registered there is what later marks the wrapper
        // initialized and drains the queues.
        setupGtm(mContext);

        // The subscriber is not cleared by disable, so a later init reuses it.
        if (mSubscriber == null) {
            mSubscriber = new GaGtmSubscriber(mContext);
        }

        // create executor.
        synchronized (mLock) {
            // A fresh executor is made only when none exists or the old one is shut down, so init
            // after disable works and a live executor is kept.
            if (mExecutor == null || mExecutor.isShutdown()) {
                mExecutor = Executors.newSingleThreadExecutor();
            }
        }
    }

    /**
     * Disables Google Analytics by opting out, and releases the executor.
     *
     * @param context the Application context.
     */
    public void disable(Context context) {
        if (DISABLE_GA) {
            return;
        }

        // mContext is nulled just below, so later track calls return early instead of reaching the
        // queue path.
        mInitialized = false;
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context.getApplicationContext());
        ga.setAppOptOut(true);

        if (mContext != null) {
            mContext = null;
        }

        // Release executor.
        ExecutorService executor = null;
        // The reference is swapped out under mLock and shut down outside it. executeOnExecutor
        // sees null from then on, while shutdown still lets tasks already submitted finish.
        synchronized (mLock) {
            executor = mExecutor;
            mExecutor = null;
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Start track up.
     */
    public void startActivitySession() {
        if (DISABLE_GA || mContext == null) {
            return;
        }

        // Example: start, start raises the count to 2 with one subscribe; stop, stop brings it
        // back to 0 with one unsubscribe.
        if (mActivitySessionCount == 0) {
            if (mSubscriber != null) {
                mSubscriber.subscribeGaSettingChanges();
            }
        }
        mActivitySessionCount++;
    }

    /**
     * Stop track up.
     */
    public void stopActivitySession() {
        if (DISABLE_GA || mContext == null) {
            return;
        }

        mActivitySessionCount--;
        // An unmatched stop drives the count to -1; it is reset to 0 without calling unsubscribe
        // again.
        if (mActivitySessionCount < 0) {
            mActivitySessionCount = 0;
        } else if (mActivitySessionCount == 0) {
            if (mSubscriber != null) {
                mSubscriber.unsubscribeGaSettingChanges();
            }
        }
    }

    /**
     * Set custom dimension to GoogleAnalytics.
     *
     * @param index the custom dimension key index.
     * @param dimension custom dimension
     */
    public void setCustomDimension(int index, String dimension) {
        if (DISABLE_GA) {
            return;
        }

        if (mContext == null) {
            return;
        }

        if (TextUtils.isEmpty(dimension)) {
            Logger.e("setCustomDimension is not sent.");
            return;
        }

        // A null or empty key means the value is dropped, whether it would be queued or pushed;
        // with the shown CustomDimension the key is always null.
        String dimensionKey = CustomDimension.convertDimensionIndexToKey(mContext, index);
        // The flag is checked and the value queued under the same monitor the load callback holds
        // while setting the flag and draining. Each value is therefore either drained by the
        // callback or pushed directly, never left in the queue.
        synchronized (this) {
            if (!mInitialized) {
                if (!TextUtils.isEmpty(dimensionKey)) {
                    mCustomQueue.add(new GaCustomDimension(dimensionKey, dimension));
                }
                return;
            }
        }

        // The push happens outside the monitor, but the callback submitted the drained tasks
        // before releasing it, so those stay ahead of this one on the executor.
        if (!TextUtils.isEmpty(dimensionKey)) {
            Map<String, Object> map = DataLayer.mapOf(dimensionKey, dimension);
            pushToDataLayer(mContext, map);
        }
    }

    /**
     * Send trackPageView message to GoogleAnalytics.
     *
     * @param appScreen appScreen specifies the data.
     */
    public void trackPageView(String appScreen) {
        if (DISABLE_GA) {
            return;
        }

        if (mContext == null) {
            return;
        }

        if (TextUtils.isEmpty(appScreen)) {
            Logger.e("trackPageView is not sent.");
            return;
        }

        // Same check-then-queue pattern as setCustomDimension; screens queued here are sent by the
        // load callback.
        synchronized (this) {
            if (!mInitialized) {
                // regist data. if init complete, sent.
                mPageViewQueue.add(appScreen);
                return;
            }
        }

        pushAppView(mContext, appScreen);
    }

    /**
     * Send trackScreen message to GoogleAnalytics.
     *
     * @param bundle the EasyTrack command data.
     */
    public void trackScreen(Bundle bundle) {
        if (DISABLE_GA) {
            return;
        }

        if (bundle == null) {
            return;
        }

        // A missing key gives null, which TextUtils.isEmpty treats as empty, so nothing is
        // tracked.
        String screen = bundle.getString("bundle_key_track_screen");
        if (!TextUtils.isEmpty(screen)) {
            trackPageView(screen);
        }
    }

    /**
     * Send trackEvent message to GoogleAnalytics.
     *
     * @param bundle the EasyTrack command data.
     */
    public void trackEvent(Bundle bundle) {
        if (DISABLE_GA) {
            return;
        }

        if (bundle == null) {
            return;
        }

        String category = bundle.getString("bundle_key_track_event_type");
        String action = bundle.getString("bundle_key_track_event_action");
        String label = bundle.getString("bundle_key_track_event_label");
        // Bundle.getLong returns 0 for a missing key, so an event without a value is sent with
        // value 0.
        long value = bundle.getLong("bundle_key_track_event_value");
        // The label is not checked here; a missing label reaches the overload as null and is
        // rejected there with a log.
        if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(action)) {
            trackEvent(category, action, label, value);
        }
    }

    /**
     * Send trackEvent message to GoogleAnalytics.
     *
     * @param category event Category
     * @param action event Action
     * @param label event label
     * @param value event value
     */
    public void trackEvent(String category, String action, String label, long value) {
        if (DISABLE_GA) {
            return;
        }

        if (mContext == null) {
            return;
        }

        // An empty label passes and only a null one is refused, while category and action must be
        // non-empty.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || label == null) {
            Logger.e("trackEvent is not sent.");
            return;
        }

        synchronized (this) {
            if (!mInitialized) {
                // regist data. if init complete, sent.
                mEventQueue.add(new GaEvent(category, action, label, value));
                return;
            }
        }

        pushEvent(mContext, category, action, label, value);
    }

    /**
     * Set up GoogleAnalytics Tag Manager
     *
     * @param context the Application context.
     */
    private void setupGtm(final Context context) {
        if (context == null) {
            return;
        }

        GaGtmSystemSetting.readAndSetSomcGa(context);
        GaGtmExceptionParser.enableExceptionParsing(context);

        String containerId = "";

        // default container
        GaGtmUtils.getInstance().init(
                mContext,
                containerId,
                R.raw.gtm_default_container,
                true,
                MY_WANTED_TIMEOUT,
                new GaGtmUtils.OnContainerLoadedListener() {

                    @Override
                    public void onContainerLoaded(boolean resultOK) {
                        // After a failed load the flag stays false, so later track calls keep
                        // filling the queues.
                        if (!resultOK) {
                            Logger.e("container load failed");
                        } else {
                            // initialize custom dimension.
                            CustomDimension.setCustomDimensions(EasyTrackerWrapper.this);

                            // Setting the flag and draining under the monitor used by the track
                            // methods keeps new calls from slipping past the queues mid-drain.
                            synchronized (EasyTrackerWrapper.this) {
                                mInitialized = true;
                                try {
                                    // Each item is handed to the executor rather than sent here.
                                    // The queues drain in turn, so page views are submitted before
                                    // events and events before dimensions, whatever order they
                                    // were reported in.
                                    while (mPageViewQueue.size() > 0) {
                                        pushAppView(context, mPageViewQueue.remove());
                                    }
                                } catch (final NoSuchElementException exception) {
                                    Logger.e("Page view data was not in the queue.");
                                } finally {
                                    mPageViewQueue.clear();
                                }

                                try {
                                    while (mEventQueue.size() > 0) {
                                        GaEvent event = mEventQueue.remove();
                                        pushEvent(context, event);
                                    }
                                } catch (final NoSuchElementException exception) {
                                    Logger.e("event data was not in the queue.");
                                } finally {
                                    mEventQueue.clear();
                                }

                                try {
                                    while (mCustomQueue.size() > 0) {
                                        GaCustomDimension customDimension = mCustomQueue.remove();
                                        pushToDataLayer(context, customDimension);
                                    }
                                } catch (final NoSuchElementException exception) {
                                    Logger.e("custom dimension data was not in the queue.");
                                } finally {
                                    mCustomQueue.clear();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Returns null while GaGtmUtils has no container holder yet, which makes the Impl methods log
     * and drop their data.
     */
    private Container getContainer() {
        ContainerHolder containerHolder = GaGtmUtils.getInstance().getContainerHolder();
        if (containerHolder != null) {
            return containerHolder.getContainer();
        }
        return null;
    }

    /**
     * Push appView data to Tag Manager
     *
     * @param context the Application context.
     * @param appScreen the screen to display.
     */
    private void pushAppView(final Context context, final String appScreen) {
        // Only builds the task; nothing is sent if the executor is missing or shut down.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pushAppViewImpl(context, appScreen);
            }
        };
        executeOnExecutor(runnable);
    }

    private void pushAppViewImpl(final Context context, final String appScreen) {
        Container container = getContainer();
        // The container is checked only for presence; the push itself goes through GaGtmUtils.
        if (container != null) {
            GaGtmUtils.getInstance().pushAppView(appScreen);
        } else {
            Logger.e("trackPageView is not sent.");
        }
    }

    /**
     * Push event data to Tag Manager.
     *
     * @param context the Application context.
     * @param category event Category
     * @param action event Action
     * @param label event label
     * @param value event value
     */
    private void pushEvent(final Context context,
            final String category,
            final String action,
            final String label,
            final long value) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pushEventImpl(context, category, action, label, value);
            }
        };
        executeOnExecutor(runnable);
    }

    /**
     * Variant for queued events; the GaEvent fields are unpacked when the task runs.
     */
    private void pushEvent(final Context context,
            final GaEvent event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pushEventImpl(context, event.mCategory,
                        event.mAction,
                        event.mLabel,
                        event.mValue);
            }
        };
        executeOnExecutor(runnable);
    }

    private void pushEventImpl(final Context context,
            final String category,
            final String action,
            final String label,
            final long value) {
        Container container = getContainer();
        if (container != null) {
            GaGtmUtils.getInstance().pushEvent(category, action, label, value);
        } else {
            Logger.e("trackEvent is not sent.");
        }
    }

    /**
     * Push custom dimension data to Tag Manager.
     *
     * @param context the Application context.
     * @param customDimension The str type data.
     */
    private void pushToDataLayer(final Context context, final GaCustomDimension customDimension) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The map is built on the executor thread rather than at submission.
                Map<String, Object> map = DataLayer.mapOf(customDimension.mKey, customDimension.mValue);
                pusToDataLayerImpl(context, map);
            }
        };
        executeOnExecutor(runnable);
    }

    /**
     * Push custom dimension data to Tag Manager.
     *
     * @param context the Application context.
     * @param customDimension The map type data.
     */
    private void pushToDataLayer(final Context context, final Map<String, Object> customDimension) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pusToDataLayerImpl(context, customDimension);
            }
        };
        executeOnExecutor(runnable);
    }

    /**
     *
     * @param context the Application context.
     * @param customDimension add to dataLayer
     */
    private void pusToDataLayerImpl(final Context context, final Map<String, Object> customDimension) {
        Container container = getContainer();
        if (container != null) {
            GaGtmUtils.getInstance().pushToDataLayer(customDimension);
        } else {
            Logger.e("setCustomDimension is not sent.");
        }
    }

    /**
     * Set the task data.
     *
     * @param runnable the Runnable instance.
     */
    private void executeOnExecutor(final Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Holding mLock stops disable from nulling the reference between the check and execute.
        // Tasks submitted while no live executor exists are dropped without a log.
        synchronized (mLock) {
            if (mExecutor != null && !mExecutor.isShutdown()) {
                mExecutor.execute(runnable);
            }
        }
    }

    /**
     * The GaCustomDimension class
     */
    private static class GaCustomDimension {
        /**
         * A key from CustomDimension paired with its value, held in the queue until the container
         * loads.
         */
        public String mKey;
        public String mValue;

        public GaCustomDimension(String key, String value) {
            mKey = key;
            mValue = value;
        }
    }

    /**
     * The GaEvent class
     */
    private static class GaEvent {
        /**
         * A snapshot of one trackEvent call, held in the queue until the container loads; the
         * label is non-null because trackEvent checks it.
         */
        public String mCategory;
        public String mAction;
        public String mLabel;
        public long mValue;

        public GaEvent(String category, String action, String label, long value) {
            mCategory = category;
            mAction = action;
            mLabel = label;
            mValue = value;
        }
    }
}
