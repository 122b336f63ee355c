package com.sonyericsson.album.tracker;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.tracker.gtm.GtmUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for GTM.
 */
public class AlbumGtmManager {
    private static final String CONTAINER_ID = "GTM-T7HB2W";
    private static final String DEBUG_CONTAINER_ID = "GTM-TSDLMH";
    private static final boolean USE_DEBUG_CONTAINER = false;
    private static final int LOAD_CONTAINER_TIMEOUT = 2;
    /**
     * Created eagerly when the class loads, so the worker thread starts on first use of the class,
     * before init is called.
     */
    private static final AlbumGtmManager sInstance = new AlbumGtmManager();

    /**
     * Guards mHandler and mHandlerThread, which handleLoaded clears on the worker thread while
     * init reads them on the caller's thread.
     */
    private static final Object sLock = new Object();
    private final List<ContainerLoadListener> mListeners
            = new ArrayList<AlbumGtmManager.ContainerLoadListener>();
    /**
     * Three states: null means no result yet, then true or false once loading has finished.
     * Written from the load callback and read by the main-thread methods.
     */
    private Boolean sIsContainerLoadedSuccessfully;
    private HandlerThread mHandlerThread;
    private GtmHandler mHandler;

    /**
     * Constructs the AlbumGtmManager.
     */
    private AlbumGtmManager() {
        mHandlerThread = new HandlerThread("AlbumGtmManagerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        if (looper != null) {
            mHandler = new GtmHandler(looper);
        } else {
            // Seems that HandlerThread was quit immediately after it was started, seems like never
            // going to happen, but anyway, exit gracefully.
            mHandler = null;
            // Quit the idle thread so it does not linger; with mHandler null, init() does nothing
            // from now on.
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    /**
     * Gets the instance of AlbumGtmManager.
     *
     * @return The static instance.
     */
    public static AlbumGtmManager getInstance() {
        return sInstance;
    }

    /**
     * Initiates the GTM container. Method will return immediately, but the container loading is
     * done in background.
     *
     * @param context Context to pass to GtmUtils.init.
     */
    public void init(@NonNull Context context) {
        synchronized (sLock) {
            if (mHandler != null) {
                // After a failed load the handler has been torn down, so any later init call is
                // ignored and no retry happens.
                mHandler.sendMessage(mHandler.obtainMessage(GtmHandler.INIT_MESSAGE, context));
            }
        }
    }

    /**
     * @return <code>true</code> if the container has loaded (regardless of success or failure).
     */
    @MainThread
    public boolean isContainerLoaded() {
        return sIsContainerLoadedSuccessfully != null;
    }

    /**
     * @return <code>true</code> if the container has loaded successfully, <code>false</code>
     * otherwise. If the container is not even loaded, i.e {@link AlbumGtmManager#isContainerLoaded}
     * returns <code>false</code>, then this method will also return <code>false</code>.
     */
    @MainThread
    public boolean isContainerLoadedSuccessfully() {
        if (!isContainerLoaded()) {
            return false;
        }
        // Unboxing cannot throw here because the null case returned above.
        return sIsContainerLoadedSuccessfully;
    }

    /**
     * Adds a listener that wants to be notified when the container has been loaded.
     * <p/>
     * Do nothing if the listener is null, or if the container is already loaded.
     *
     * @param listener The ContainerLoadListener.
     */
    @MainThread
    public void addOnContainerLoadListener(ContainerLoadListener listener) {
        // Listeners added after loading are dropped, not called back, so callers should check
        // isContainerLoaded first. Adding the same listener twice keeps one entry.
        if (isContainerLoaded()) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a previously added listener. Should be done as soon as listener does not listen
     * anymore.
     *
     * @param listener The ContainerLoadListener.
     */
    @MainThread
    public void removeOnContainerLoadListener(ContainerLoadListener listener) {
        if (listener == null) {
            return;
        }

        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Internal handler for GTM.
     */
    private class GtmHandler extends Handler {
        private static final int INIT_MESSAGE = 100;
        private static final int LOADED_MESSAGE = 101;
        /**
         * Load result as seen on the handler thread; while it is still null, INIT_MESSAGE is
         * handled, and once it is set, later init messages are ignored.
         */
        private Boolean sIsLoaded;

        /**
         * Constructs the GtmHandler.
         *
         * @param looper The handler thread's looper.
         */
        public GtmHandler(Looper looper) {
            super(looper);
            sIsLoaded = null;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case INIT_MESSAGE:
                    // Init runs only before any load result has been handled and only with a
                    // non-null context.
                    if (sIsLoaded == null && message.obj != null) {
                        initInternal((Context)message.obj);
                    }
                    break;
                case LOADED_MESSAGE:
                    handleLoaded(message);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }

        /**
         * Handle GTM initialization. Must be called on worker thread.
         */
        private void initInternal(Context context) {
            // Without network permission the load is reported as failed at once, which tears the
            // worker thread down in handleLoaded.
            if (!AppPermissionSettings
                    .isAuthorized(context, Permission.WIFI_MOBILE_DATA)) {
                // No network permission, don't load container.
                onContainerLoadedImpl(false);
                return;
            }
            String containerId = CONTAINER_ID;
            if (USE_DEBUG_CONTAINER) {
                containerId = DEBUG_CONTAINER_ID;
            }

            // The raw default container and the timeout are passed to GtmUtils unchanged; the
            // timeout's unit is whatever GtmUtils.init uses.
            GtmUtils.getInstance().init(
                    context,
                    containerId,
                    R.raw.gtm_default_container,
                    LOAD_CONTAINER_TIMEOUT,
                    new GtmUtils.OnContainerLoadedListener() {
                        @Override
                        public void onContainerLoaded(boolean loadedFromContainerHolder) {
                            onContainerLoadedImpl(loadedFromContainerHolder);
                        }
                    });
        }

        /**
         * Called when GtmUtils has finished loading the container.
         *
         * @param loadedFromContainerHolder <code>true</code> if the container was loaded
         */
        private void onContainerLoadedImpl(boolean loadedFromContainerHolder) {
            // Set before listeners run, so a listener that queries isContainerLoadedSuccessfully
            // sees the new result.
            sIsContainerLoadedSuccessfully = loadedFromContainerHolder;

            if (!loadedFromContainerHolder) {
                // Loading failed, make sure listeners are still notified.
                for (ContainerLoadListener listener : new ArrayList<ContainerLoadListener>(
                        mListeners)) {
                    listener.onLoaded(false);
                }
                // Front of queue, so the result is handled before any INIT_MESSAGE still waiting.
                sendMessageAtFrontOfQueue(obtainMessage(LOADED_MESSAGE, Boolean.valueOf(false)));
                return;
            }

            for (ContainerLoadListener listener : new ArrayList<ContainerLoadListener>(mListeners)) {
                listener.onLoaded(true);
            }
            sendMessageAtFrontOfQueue(obtainMessage(LOADED_MESSAGE, Boolean.valueOf(true)));
        }

        private void handleLoaded(Message message) {
            sIsLoaded = (Boolean)message.obj;
            // Only a failure tears the thread down; on success the thread and handler stay alive.
            if (!sIsLoaded) {
                synchronized (sLock) {
                    // Pending messages are dropped first so queued init requests never run on a
                    // quitting thread.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandlerThread.quit();
                    mHandlerThread = null;
                    mHandler = null;
                }
            }
        }
    }

    /**
     * Listener for containers.
     */
    public interface ContainerLoadListener {

        /**
         * Called when the container has loaded, no matter if it was successful or not.
         *
         * @param containerLoadedSuccessfully <code>true</code> if the container has loaded
         * successfully, <code>false</code> otherwise.
         */
        void onLoaded(boolean containerLoadedSuccessfully);
    }
}
