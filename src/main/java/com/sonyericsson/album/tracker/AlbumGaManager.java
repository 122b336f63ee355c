package com.sonyericsson.album.tracker;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.google.android.gms.tagmanager.DataLayer;
import com.sonyericsson.album.AlbumVersion;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.drawer.extension.ExtensionManager;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles Google Analytics tracking. This class handles the initialization of
 * the Google Tag Manager, and makes sure to pass on events and screen tracking
 * to Google Analytics when the container is properly loaded.
 *
 */
public class AlbumGaManager {
    /**
     * Listener for when a Google Tag Manager container has been loaded.
     * Check {@link #isContainerLoaded()} or {@link #isContainerLoadedSuccessfully()}
     * before adding a listener.
     */
    public interface ContainerLoadListener {
        /**
         * Called when a tag manager container has been loaded.
         * @param success True if the container was loaded successfully,
         *                false if loading failed for some reason.
         */
        void onLoaded(boolean success);
    }

    /**
     * Load timeout passed to GaGtmUtils.init.
     */
    private static final int LOAD_CONTAINER_TIMEOUT = 2;
    /**
     * Selects which of the two container IDs is loaded.
     */
    private static final boolean USE_DEBUG_CONTAINER = false;
    private static final String CONTAINER_ID =
            USE_DEBUG_CONTAINER ? "GTM-YYYYYYY" : "GTM-XXXXXXX";

    /**
     * Maximum stack trace rows the exception parser reports.
     */
    private static final int NBR_STACK_TRACE_ROWS = 10;

    /**
     * Data layer keys pushed once, after a successful container load and before queued items are
     * replayed.
     */
    private static final String GTM_KEY_INSTALLED_EXTENSIONS = "gagtm-installed-extensions";

    private static final String GTM_KEY_ENGINEERING = "gagtm-engineering";

    private static final String GTM_KEY_APP_VERSION_NAME = "gagtm-appVersionName";

    /**
     * Eager singleton: loading the class starts the handler thread.
     */
    private static final AlbumGaManager sInstance = new AlbumGaManager();

    /**
     * Guards mHandler and mHandlerThread, which the handler thread clears after a failed load
     * while other threads may still be posting.
     */
    private static final Object sLock = new Object();

    private HandlerThread mHandlerThread;

    private GaHandler mHandler;

    private Boolean sIsContainerLoadedSuccessfully;

    /**
     * Used on the main thread; copied before notifying so a listener may remove itself during the
     * callback.
     */
    private final List<ContainerLoadListener> mListeners = new ArrayList<>();

    private enum GaType {
        EVENT,
        SCREEN
    }

    /**
     * Queued work item; mGaType maps it back to its message ID when the queue is replayed.
     */
    private abstract static class Holder {
        final GaType mGaType;

        Holder(GaType gaType) {
            mGaType = gaType;
        }
    }

    private static class EventHolder extends Holder {
        final String mEventCategory;
        final String mEventAction;
        final String mEventLabel;
        final long mEventValue;

        EventHolder(String eventCategory, String eventAction, String eventLabel, long eventValue) {
            super(GaType.EVENT);
            mEventCategory = eventCategory;
            mEventAction = eventAction;
            mEventLabel = eventLabel;
            mEventValue = eventValue;
        }
    }

    private class ScreenNameHolder extends Holder {
        final String mScreenName;

        ScreenNameHolder(String screenName) {
            super(GaType.SCREEN);
            mScreenName = screenName;
        }
    }

    public static AlbumGaManager getInstance() {
        return sInstance;
    }

    private AlbumGaManager() {
        mHandlerThread = new HandlerThread("AlbumGaManagerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        // Without a looper there is no handler, and init and every send call become no-ops.
        if (looper != null) {
            mHandler = new GaHandler(looper);
        } else {
            mHandler = null;
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    /**
     * Initializes this tracker with the provided {@link Context}.
     *
     * @param context The context for this tracker.
     */
    public void init(@NonNull Context context) {
        // Holding sLock keeps the handler from being cleared between the null check and the post.
        synchronized (sLock) {
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(GaHandler.INIT_MESSAGE, context));
            }
        }
    }

    public void sendEvent(String category, String action, String name, long value) {
        synchronized (sLock) {
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(GaHandler.SEND_EVENT_MESSAGE,
                        new EventHolder(category, action, name, value)));
            }
        }
    }

    public void sendScreenTracking(String name) {
        synchronized (sLock) {
            if (mHandler != null) {
                mHandler.sendMessage(
                        mHandler.obtainMessage(GaHandler.SCREEN_TRACKING_MESSAGE,
                                new ScreenNameHolder(name)));
            }
        }
    }

    /**
     * Runs all tracking on the handler thread. While sIsLoaded is null, events and screens are
     * queued; true replays and sends them; false stops the thread and drops them.
     */
    private class GaHandler extends Handler {
        private static final int INIT_MESSAGE = 100;
        private static final int LOADED_MESSAGE = 101;
        private static final int SEND_EVENT_MESSAGE = 200;
        private static final int SCREEN_TRACKING_MESSAGE = 201;
        private final LinkedList<Holder> mEventQueue = new LinkedList<>();
        private Boolean sIsLoaded = null;

        public GaHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_MESSAGE:
                        // Init is ignored once a load outcome is known; each init that arrives
                        // before then calls initInternal again.
                        if (sIsLoaded == null && msg.obj != null) {
                                Context context = (Context) msg.obj;
                                initInternal(context);
                        }
                    break;
                case LOADED_MESSAGE:
                    handleLoaded(msg);
                    break;
                case SEND_EVENT_MESSAGE:
                    pushEvent(msg);
                    break;
                case SCREEN_TRACKING_MESSAGE:
                    pushAppView(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void initInternal(final Context context) {
            if (!AppPermissionSettings.isAuthorized(context, Permission.WIFI_MOBILE_DATA)) {
                // Posted at the front so the outcome is handled before any sends already waiting
                // in the queue.
                onContainerLoadedImpl(context, false);
            } else {
                GaGtmUtils.getInstance().init(context, CONTAINER_ID, R.raw.gtm_default_container,
                        true, LOAD_CONTAINER_TIMEOUT, new GaGtmUtils.OnContainerLoadedListener() {
                            @Override
                            public void onContainerLoaded(boolean containerLoadedSuccessfully) {
                                onContainerLoadedImpl(context, containerLoadedSuccessfully);
                            }
                        });
            }
        }

        private void onContainerLoadedImpl(Context context, boolean success) {
            sIsContainerLoadedSuccessfully = success;
            if (!success) {
                // Listeners are notified on this callback, before the LOADED_MESSAGE is handled.
                List<ContainerLoadListener> listeners =
                        new ArrayList<>(mListeners);
                for (ContainerLoadListener l : listeners) {
                    l.onLoaded(false);
                }
                sendMessageAtFrontOfQueue(obtainMessage(LOADED_MESSAGE, false));
            } else {
                // Custom values are pushed before LOADED_MESSAGE is posted, so queued items are
                // replayed only after them.
                pushAlbumCustomValues(context, AlbumVersion.getInstance(context).getVersionName());
                GaGtmExceptionParser.enableExceptionParsing(context);
                GaGtmExceptionParser.setMaxReportedRows(NBR_STACK_TRACE_ROWS);
                List<ContainerLoadListener> listeners =
                        new ArrayList<>(mListeners);
                for (ContainerLoadListener l : listeners) {
                    l.onLoaded(true);
                }
                sendMessageAtFrontOfQueue(obtainMessage(LOADED_MESSAGE, true));
            }
        }

        private void pushAlbumCustomValues(Context context, String versionName) {
            if (AppPermissionSettings.isAuthorized(context, Permission.WIFI_MOBILE_DATA)) {
                String installedExtensionsName = getInstalledExtensions(context);
                boolean isEngineering = false;
                Logger.d(LogCat.GOOGLE_ANALYTICS, "Pushing to data layer, "
                                + "InstalledExtensions: " + installedExtensionsName
                                + ", isEngineering: " + isEngineering);
                GaGtmUtils.getInstance().pushToDataLayer(
                        DataLayer.mapOf(
                                GTM_KEY_INSTALLED_EXTENSIONS, installedExtensionsName,
                                GTM_KEY_ENGINEERING, isEngineering,
                                GTM_KEY_APP_VERSION_NAME, versionName));
            }
        }

        /**
         * compose collection of installed extensions into a comma separated string.
         * @param context Context to resolve extensions from
         * @return A list is separated with ','
         */
        private String getInstalledExtensions(Context context) {
            List<ResolveInfo> activityInfos =
                    ExtensionManager.getAlbumTileActivities(context);
            StringBuilder sb = new StringBuilder();
            // Names are joined with commas and no trailing one, e.g. "a.X" and "b.Y" give
            // "a.X,b.Y".
            int size = activityInfos.size();
            for (int i = 0; i < size; i++) {
                sb.append(activityInfos.get(i).activityInfo.name);
                if (i < size - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        private void handleLoaded(Message msg) {
            sIsLoaded = (Boolean) msg.obj;
            if (sIsLoaded && isTrackingEnabled()) {
                Holder holder;
                // Taking items newest first and putting each at the front keeps the original
                // order: for queue [A, B, C], C goes in first, then B before it, then A, so they
                // run A, B, C. sIsLoaded is already set, so they are sent instead of queued again.
                while ((holder = mEventQueue.pollLast()) != null) {
                    int what = getMessageId(holder);
                    sendMessageAtFrontOfQueue(obtainMessage(what, holder));
                }
            } else {
                // On failure or when tracking is disabled, pending messages are removed, the
                // thread stops and both fields are cleared under sLock, so every later init or
                // send call does nothing for the rest of the process.
                synchronized (sLock) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandlerThread.quit();
                    mHandlerThread = null;
                    mHandler = null;
                }
                mEventQueue.clear();
            }
        }

        private void pushEvent(Message msg) {
            if (msg.obj != null) {
                EventHolder eventHolder = (EventHolder) msg.obj;
                if (sIsLoaded == null) {
                    // The queue is unbounded until the load outcome arrives.
                    mEventQueue.offer(eventHolder);
                } else if (sIsLoaded) {
                            GaGtmUtils.getInstance().pushEvent(
                                    eventHolder.mEventCategory,
                                    eventHolder.mEventAction,
                                    eventHolder.mEventLabel,
                                    eventHolder.mEventValue);
                }
            }
        }

        private void pushAppView(Message msg) {
            if (msg.obj != null) {
                ScreenNameHolder screenNameHolder = (ScreenNameHolder) msg.obj;
                if (sIsLoaded == null) {
                    mEventQueue.offer(screenNameHolder);
                } else if (sIsLoaded) {
                            GaGtmUtils.getInstance().pushAppView(screenNameHolder.mScreenName);
                }
            }
        }

        private int getMessageId(Holder holder) {
            // 0 is never returned for the two defined types.
            int id = 0;
            switch (holder.mGaType) {
                case EVENT:
                    id = SEND_EVENT_MESSAGE;
                    break;
                case SCREEN:
                    id = SCREEN_TRACKING_MESSAGE;
                    break;
            }
            return id;
        }

        private boolean isTrackingEnabled() {
            // Tracking stays on only when the remote enabled version code is at most this
            // constant; any larger remote value disables it and shuts the handler down.
            long minVersionCode = 19136522L;
            long enabledVersionCode = GaGtmValues.getGaEnabledAppVersionCode();
            return minVersionCode >= enabledVersionCode;
        }
    }

    /**
     * Checks whether the GTM container load has been started.
     * Must be used on main thread.
     *
     * @return true if the GTM container load has been started,
     *         false if load has not yet started.
     */
    @MainThread
    public boolean isContainerLoaded() {
        // Becomes non-null only in onContainerLoadedImpl, once the load callback has run with
        // either outcome.
        return sIsContainerLoadedSuccessfully != null;
    }

    /**
     * Checks whether the loading of the container was successful.
     * Must be used on main thread.
     *
     * @return true if the GTM container has been loaded successfully,
     *         false otherwise. To find out if container load started,
     *         {@link #isContainerLoaded()} must be used.
     */
    @MainThread
    public boolean isContainerLoadedSuccessfully() {
        return isContainerLoaded() && sIsContainerLoadedSuccessfully;
    }

    /**
     * Adds a listener for Google Tag Manager container load.
     * Must be used on main thread.
     *
     * After a successful {@link #init(Context)} the container will start
     * to load, making it available for later use at some point.
     * Client should check {@link #isContainerLoaded()} before
     * adding a listener, as the container may be already loaded.
     *
     * @param listener Listener to add.
     */
    @MainThread
    public void addOnContainerLoadListener(ContainerLoadListener listener) {
        // Listeners added after the outcome is known are ignored, since they would never be
        // called; duplicates and null are skipped.
        if (!isContainerLoaded() && listener != null && !mListeners
                .contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener for Google Tag Manager container load.
     * Must be used on main thread.
     *
     * @param listener Listener to remove.
     * @see #addOnContainerLoadListener(ContainerLoadListener)
     */
    @MainThread
    public void removeOnContainerLoadListener(ContainerLoadListener listener) {
        // Removal has no effect once notification has happened, since the list is only read then.
        if (listener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

}
