/*
 * Offers casting playback to other components as a bound service and chooses the cast controller
 * from the currently selected media route. Binder calls are forwarded to the service's own
 * methods. setup and release are queued as tasks on a private background thread. Open requests are
 * retried on the main thread until a controller exists, and playback commands and queries go
 * straight to the current controller. The controller's events are re-sent as broadcasts limited to
 * this app's package, and PlayOnControllerListener turns those broadcasts back into listener
 * callbacks.
 */
package com.sonyericsson.album.playon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.playon.dlnacast.DlnaCastController;
import com.sonyericsson.album.playon.dlnacast.DlnaCastSelector;
import com.sonyericsson.album.playon.googlecast.GoogleCastController;
import com.sonyericsson.album.playon.googlecast.GoogleCastSelector;

import java.util.concurrent.CountDownLatch;

public class CastControllerService extends Service implements PlayOnControllerInterface {
    /**
     * Action strings are prefixed with this class's name. The sending listener and the receiving
     * filter use the same constants, so both sides agree.
     */
    private static final String ACTION_STATE_CHANGE = CastControllerService.class.getName()
            + ".action.STATE_CHANGE";

    private static final String ACTION_SEEK_COMPLETE = CastControllerService.class.getName()
            + ".action.SEEK_COMPLETE";

    private static final String ACTION_ERROR = CastControllerService.class.getName()
            + ".action.ERROR";

    private static final String ACTION_DURATION_CHANGE = CastControllerService.class.getName()
            + ".action.DURATION_CHANGE";

    private static final String ACTION_HANDLE_OPENED = CastControllerService.class.getName()
            + ".action.HANDLE_OPENED";

    private static final String EXTRA_STATE = "state";

    private static final String EXTRA_STATE_INFO = "state_info";

    private static final String EXTRA_ERROR_CODE = "error_code";

    private static final String EXTRA_ERROR_TITLE = "error_title";

    private static final String EXTRA_ERROR_MESSAGE = "error_message";

    private static final String EXTRA_URI = "uri";

    private static final String EXTRA_DURATION = "error_duration";

    /**
     * Default passed to onDurationChanged when a duration broadcast lacks its extra.
     */
    private static final int INVALID_DURATION = -1;

    /**
     * Runs SetupTask and ReleaseTask one at a time on mHandlerThread, so mInitiated and the
     * controller's lifecycle change only on that thread.
     */
    private Handler mHandler;

    private Handler mMainThreadHandler;

    private HandlerThread mHandlerThread;

    private boolean mInitiated = false;

    private MediaRouter mMediaRouter;

    /**
     * Volatile because it is written on the main thread in SetupTask, nulled on the background
     * thread in ReleaseTask, and read from binder and main threads.
     */
    private volatile CastController mCastController;

    /**
     * The open request still waiting for a controller, if any; it is cleared once the request is
     * delivered or given up.
     */
    private OpenTask mOpenTask;

    /**
     * Binder calls may arrive on binder threads and are forwarded to the service methods with the
     * same names.
     */
    private final ICastControllerService.Stub mBinder = new ICastControllerService.Stub() {

        @Override
        public void setup() {
            CastControllerService.this.setup();
        }

        @Override
        public void openBundle(Bundle itemAsBundle, int playbackPosition, boolean autoStart) {
            CastControllerService.this.openBundle(itemAsBundle, playbackPosition, autoStart);
        }

        @Override
        public void open(Uri item, String type, int playbackPosition, boolean autoStart) {
            CastControllerService.this.open(item, type, playbackPosition, autoStart);
        }

        @Override
        public void start() {
            CastControllerService.this.start();
        }

        @Override
        public void pause() {
            CastControllerService.this.pause();
        }

        @Override
        public void seekTo(int milliseconds) {
            CastControllerService.this.seekTo(milliseconds);
        }

        @Override
        public int getDuration() {
            return CastControllerService.this.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return CastControllerService.this.getCurrentPosition();
        }

        @Override
        public boolean isPlaying() {
            return CastControllerService.this.isPlaying();
        }

    };

    private SetupTask mSetupTask = new SetupTask();

    private ReleaseTask mReleaseTask = new ReleaseTask();

    private class SetupTask implements Runnable {

        @Override
        public void run() {
            Logger.d(LogCat.PLAY_ON, "setup");
            // Once a controller has been set up, later setup calls stop here until ReleaseTask
            // clears the flag.
            if (mInitiated) {
                Logger.d(LogCat.PLAY_ON, "setup already DONE!");
                return;
            }
            // The selected route is read and the controller built on the main thread. This
            // background thread waits on the latch so it can continue with the result. The
            // one-element array carries the route out of the inner Runnable.
            final CountDownLatch latch = new CountDownLatch(1);
            final MediaRouter.RouteInfo[] routeInfo = new MediaRouter.RouteInfo[1];
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    routeInfo[0] = mMediaRouter.getSelectedRoute();
                    // GoogleCastSelector is checked first, so a route matched by both selectors
                    // gets a GoogleCastController. A route matched by neither leaves
                    // mCastController as it was.
                    if (new GoogleCastSelector().matches(routeInfo[0])) {
                        mCastController = new GoogleCastController(
                                CastControllerService.this,
                                routeInfo[0].getDescription());
                    } else if (new DlnaCastSelector().matches(routeInfo[0])) {
                        mCastController = new DlnaCastController(CastControllerService.this);
                    } else {
                        Logger.d(LogCat.PLAY_ON, "setup: No controller is instantiated.");
                    }
                    latch.countDown();
                }
            });
            try {
                // If the wait is interrupted, the task goes on with whatever mCastController holds
                // at that moment.
                latch.await();
            } catch (InterruptedException e) {
            }

            // When no controller was created, mInitiated stays false, so a later setup call starts
            // over.
            if (mCastController != null) {
                // The listener is registered before setup is called, so it hears the controller's
                // first events.
                mCastController.registerListener(mCastControllerListener);
                mCastController.setup(routeInfo[0]);
                mInitiated = true;
            }
            Logger.d(LogCat.PLAY_ON, "setup DONE!");
        }
    }

    private class ReleaseTask implements Runnable {

        @Override
        public void run() {
            Logger.d(LogCat.PLAY_ON, "release");
            if (!mInitiated) {
                Logger.d(LogCat.PLAY_ON, "release already DONE!");
                return;
            }
            // release() quits the controller's own worker thread. The listener is then
            // unregistered and the reference dropped, so pause, start and the queries do nothing
            // until the next setup.
            mCastController.release();
            mCastController.unregisterListener(mCastControllerListener);
            mCastController = null;
            mInitiated = false;
            Logger.d(LogCat.PLAY_ON, "release DONE!");
        }
    }

    private class OpenTask implements Runnable {
        /**
         * With RETRY_COUNT 10 and RETRY_INTERVAL 100 ms, a request gets its first try on the
         * caller's thread plus up to ten tries on the main thread. That gives setup about one
         * second to produce a controller.
         */
        private static final int RETRY_COUNT = 10;

        private static final int RETRY_INTERVAL = 100;

        private int retryCount = RETRY_COUNT;

        private final Uri uri;

        private final String type;

        private final int playbackPosition;

        private final boolean autoStart;

        private final Bundle itemAsBundle;

        private OpenTask(Uri uri, String type, int playbackPosition, boolean autoStart) {
            itemAsBundle = null;
            this.uri = uri;
            this.type = type;
            this.playbackPosition = playbackPosition;
            this.autoStart = autoStart;
        }

        private OpenTask(Bundle itemAsBundle, int playbackPosition, boolean autoStart) {
            this.itemAsBundle = itemAsBundle;
            uri = null;
            type = null;
            this.playbackPosition = playbackPosition;
            this.autoStart = autoStart;
        }

        @Override
        public void run() {
            // The volatile field is read once, so the null check and the call see the same
            // controller.
            final CastController controller = mCastController;
            if (controller != null) {
                // A bundle takes precedence over a uri. A request with neither is dropped without
                // calling the controller.
                if (itemAsBundle != null) {
                    Logger.d(LogCat.PLAY_ON, "openBundle: bundle=" + itemAsBundle);
                    controller.openBundle(itemAsBundle, playbackPosition, autoStart);

                } else if (uri != null) {

                    Logger.d(LogCat.PLAY_ON, "open: uri=" + uri);
                    controller.open(uri, type, playbackPosition, autoStart);
                }
                mOpenTask = null;
            } else if (retryCount-- > 0) {
                mMainThreadHandler.postDelayed(this, RETRY_INTERVAL);
            } else {
                Logger.d(LogCat.PLAY_ON, "canceled OpenTask(" + mOpenTask.toShortString()
                        + ") because setup seems failed...");
                mOpenTask = null;
            }
        }

        /**
         * Returns null when the task holds neither a bundle nor a uri.
         */
        private String toShortString() {
            if (itemAsBundle != null) {
                return "bundle=" + itemAsBundle.toString();
            } else if (uri != null) {
                return "uri=" + uri.toString();
            }
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Logger.d(LogCat.PLAY_ON, "creating...");
        super.onCreate();
        // Background thread for setup and release; the main-thread handler runs the route lookup
        // and the open retries.
        mHandlerThread = new HandlerThread(toString());
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mMainThreadHandler = new Handler(getMainLooper());
        mMediaRouter = MediaRouter.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // release() only posts ReleaseTask. quitSafely then lets the thread finish that
        // already-queued task before it stops, so the controller is released even while the
        // service is being destroyed.
        release();

        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        if (mHandler != null) {
            mHandler = null;
        }

        super.onDestroy();

        Logger.d(LogCat.PLAY_ON, "...destroyed");
    }

    /**
     * Posting mSetupTask twice queues it twice; the mInitiated check makes the second run return
     * early.
     */
    private final void setup() {
        if (mHandler != null) {
            mHandler.post(mSetupTask);
        }
    }

    @Override
    public void release() {
        if (mHandler != null) {
            mHandler.post(mReleaseTask);
        }
    }

    @Override
    public final void openBundle(final Bundle itemAsBundle, final int playbackPosition, final boolean autoStart) {
        // A new open request cancels an earlier one still waiting for a retry, so only the latest
        // request reaches the controller.
        if (mOpenTask != null) {
            Logger.d(LogCat.PLAY_ON, "canceling existing OpenTask(" + mOpenTask.toShortString()
                    + ") because the other request has just come...");
            mMainThreadHandler.removeCallbacks(mOpenTask);
        }
        mOpenTask = new OpenTask(itemAsBundle, playbackPosition, autoStart);
        // The first attempt runs on the caller's thread; only retries move to the main thread.
        mOpenTask.run();
    }

    @Override
    public final void open(Uri item, String type, int playbackPosition, boolean autoStart) {
        if (mOpenTask != null) {
            Logger.d(LogCat.PLAY_ON, "canceling existing OpenTask(" + mOpenTask.toShortString()
                    + ") because the other request has just come...");
            mMainThreadHandler.removeCallbacks(mOpenTask);
        }
        mOpenTask = new OpenTask(item, type, playbackPosition, autoStart);
        mOpenTask.run();
    }

    @Override
    public final void pause() {
        final CastController controller = mCastController;
        if (controller != null) {
            controller.pause();
        }
    }

    @Override
    public final void start() {
        final CastController controller = mCastController;
        if (controller != null) {
            controller.start();
        }
    }

    @Override
    public final void seekTo(int milliseconds) {
        final CastController controller = mCastController;
        if (controller != null) {
            controller.seekTo(milliseconds);
        }
    }

    /**
     * Like getCurrentPosition and isPlaying, this returns a neutral value (0 or false) while no
     * controller exists.
     */
    @Override
    public int getDuration() {
        final CastController controller = mCastController;
        if (controller != null) {
            return controller.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        final CastController controller = mCastController;
        if (controller != null) {
            return controller.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        final CastController controller = mCastController;
        if (controller != null) {
            return controller.isPlaying();
        }
        return false;
    }

    @Override
    public void playVideo(ItemInterface item) {
        // not implemented
    }

    @Override
    public void show(ItemInterface item) {
        // not implemented
    }

    /**
     * Listeners are not stored here; clients receive events by registering a
     * PlayOnControllerListener for the broadcasts.
     */
    @Override
    public final void registerListener(Listener listener) {
        // use broadcast
    }

    @Override
    public final void unregisterListener(Listener listener) {
        // use broadcast
    }

    /**
     * Attached to the controller in SetupTask. Each callback becomes one broadcast, restricted to
     * this package by setPackage.
     */
    private PlayOnControllerInterface.Listener mCastControllerListener = new Listener() {

        @Override
        public void onStateChange(int state, Bundle stateInfo) {
            Intent intent = new Intent(ACTION_STATE_CHANGE);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_STATE, state);
            // The state info extra is left out when null, so the receiver gets null back from
            // getBundleExtra.
            if (stateInfo != null) {
                intent.putExtra(EXTRA_STATE_INFO, stateInfo);
            }
            sendBroadcast(intent);
        }

        @Override
        public void onSeekComplete() {
            Intent intent = new Intent(ACTION_SEEK_COMPLETE);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        @Override
        public void onError(int errorCode, String title, String message) {
            Intent intent = new Intent(ACTION_ERROR);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_ERROR_CODE, errorCode);
            intent.putExtra(EXTRA_ERROR_TITLE, title);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            sendBroadcast(intent);
        }

        @Override
        public void onDurationChanged(int duration) {
            Intent intent = new Intent(ACTION_DURATION_CHANGE);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_DURATION, duration);
            sendBroadcast(intent);
        }

        @Override
        public void onHandleOpened(Uri uri) {
            Intent intent = new Intent(ACTION_HANDLE_OPENED);
            intent.setPackage(getPackageName());
            // The uri is sent as a string and null stays null; the receiver maps a null or empty
            // string back to a null Uri.
            intent.putExtra(EXTRA_URI, uri != null ? uri.toString() : null);
            sendBroadcast(intent);
        }
    };

    /**
     * Subclasses implement the Listener callbacks and register an instance with a Context using
     * getIntentFilter(), which matches all five actions.
     */
    public abstract static class PlayOnControllerListener extends BroadcastReceiver implements
            Listener {

        private final IntentFilter mIntentFilter = new IntentFilter();

        public final IntentFilter getIntentFilter() {
            return mIntentFilter;
        }

        {
            IntentFilter intentFilter = mIntentFilter;
            intentFilter.addAction(ACTION_STATE_CHANGE);
            intentFilter.addAction(ACTION_SEEK_COMPLETE);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addAction(ACTION_DURATION_CHANGE);
            intentFilter.addAction(ACTION_HANDLE_OPENED);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (ACTION_STATE_CHANGE.equals(intent.getAction())) {
                Bundle bundleExtra = intent.getBundleExtra(EXTRA_STATE_INFO);
                // Missing extras fall back to defaults: STATE_IDLE for the state, ERROR_UNKNOWN
                // for the error code and INVALID_DURATION (-1) for the duration.
                onStateChange(intent.getIntExtra(EXTRA_STATE, STATE_IDLE), bundleExtra);

            } else if (ACTION_SEEK_COMPLETE.equals(intent.getAction())) {
                onSeekComplete();

            } else if (ACTION_ERROR.equals(intent.getAction())) {
                onError(intent.getIntExtra(EXTRA_ERROR_CODE, PlayOnErrorCode.ERROR_UNKNOWN),
                        intent.getStringExtra(EXTRA_ERROR_TITLE),
                        intent.getStringExtra(EXTRA_ERROR_MESSAGE));
            } else if (ACTION_DURATION_CHANGE.equals(intent.getAction())) {
                onDurationChanged(intent.getIntExtra(EXTRA_DURATION, INVALID_DURATION));
            } else if (ACTION_HANDLE_OPENED.equals(intent.getAction())) {
                String uriString = intent.getStringExtra(EXTRA_URI);
                onHandleOpened(!TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null);
            }
        }
    }
}
