/*
 * Hands analytics events to a single background handler thread, which forwards each one as JSON to
 * the Idd API once the platform is known to support it. Callers take the shared instance, call
 * init with a Context and call sendEvent with events. Both calls only post messages, so the state
 * inside DataHandler is read and written on the handler thread alone. Events sent before init are
 * cached and replayed in their original order once support is confirmed. If support is missing,
 * the thread stops and later calls are dropped, because the handler reference becomes null.
 */
package com.sonyericsson.album.idd.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.sonyericsson.idd.api.Idd;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataSenderManager {

    private static final String LOG_TAG = "DataSenderManager";

    /**
     * Created when the class loads, so the thread is already running before any init call arrives.
     */
    private static final DataSenderManager sInstance = new DataSenderManager();
    /**
     * Guards mHandler and mHandlerThread, which initInternal clears on the handler thread while
     * callers may be posting from other threads.
     */
    private static final Object sLock = new Object();

    private DataSenderManager() {
        startThread();
    }

    /**
     * Get this instance object
     *
     * @return this instance object
     */
    public static DataSenderManager getInstance() {
        return sInstance;
    }

    /**
     * Init DataSenderManager
     *
     * @param context Context used to resolve package information.
     */
    public void init(@NonNull Context context) {
        synchronized (sLock) {
            // Null once support has been ruled out or the thread failed to start; the context is
            // then ignored.
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(DataHandler.INIT_MESSAGE, context));
            }
        }
    }

    /**
     * Send data to IddManager
     *
     * @param data The event to send.
     */
    public void sendEvent(BaseEvent data) {
        synchronized (sLock) {
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(DataHandler.SEND_DATA_MESSAGE, data));
            }
        }
    }

    private HandlerThread mHandlerThread = new HandlerThread("DataSenderManagerThread");
    private DataHandler mHandler;

    private void startThread() {
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();

        // getLooper waits until the thread has prepared its looper. A null result means no handler
        // is created, so init and sendEvent do nothing afterwards.
        if (looper != null) {
            mHandler = new DataHandler(looper);
        } else {
            Log.e(LOG_TAG, "Could not start thread");
            mHandler = null;
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    /**
     * Handles sending events to IDD; events are cached until IDD support is known.
     */
    private class DataHandler extends Handler {

        private static final int INVALID_VERSION_CODE = -1;
        private static final String UNKNOWN_VERSION_NAME = "UnknownVersion";
        private static final int INIT_MESSAGE = 100;
        private static final int SEND_DATA_MESSAGE = 200;

        private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
        private static final String IDD_METHOD_NAME = "addAppDataJSON";

        private final LinkedList<BaseEvent> mEventQueue = new LinkedList<>();

        private String mPackageName;
        private String mVersionName;
        private int mVersionCode;
        /**
         * Null means support is still unknown and events are cached. TRUE means events are sent
         * and FALSE means they are discarded. Only the first INIT message with a non-null context
         * sets it; later INIT messages have no effect.
         */
        private Boolean sIddSupport = null;

        public DataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_MESSAGE:
                    if (sIddSupport == null && msg.obj != null) {
                        sIddSupport = initInternal((Context) msg.obj);
                        if (sIddSupport) {
                            // Taking the newest event first and pushing each to the front leaves
                            // the oldest in front. For a cache of A, B, C the sends run A, B, C,
                            // ahead of any messages already waiting.
                            for (BaseEvent data; (data = mEventQueue.pollLast()) != null; ) {
                                sendMessageAtFrontOfQueue(obtainMessage(SEND_DATA_MESSAGE, data));
                            }
                        }
                    }
                    break;

                case SEND_DATA_MESSAGE:
                    if (msg.obj == null) {
                        return;
                    }

                    BaseEvent data = (BaseEvent) msg.obj;
                    // When support is FALSE no branch matches, so the event is silently dropped.
                    if (sIddSupport == null) {
                        mEventQueue.offer(data);// cache event
                    } else if (sIddSupport) {
                        // Gson writes the type field plus the subclass's annotated data field. The
                        // string is reparsed because the Idd call takes a JSONObject.
                        String dataString = new Gson().toJson(data);
                        try {
                            sendJSON(new JSONObject(dataString));
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "JSONException: " + e);
                        }
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }

        private Boolean initInternal(Context context) {
            Boolean isIddSupport = new Boolean(checkIddSupportedPlatform());

            if (isIddSupport) {
                mPackageName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                mVersionName = getVersionName(pm, mPackageName);
                mVersionCode = getVersionCode(pm, mPackageName);
            } else {
                mPackageName = null;
                mVersionName = null;
                mVersionCode = INVALID_VERSION_CODE;

                // Runs on the handler thread itself. Pending messages are removed and the looper
                // quits. Clearing the references under the lock makes later init and sendEvent
                // calls skip posting.
                synchronized (sLock) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandlerThread.quit();
                    mHandlerThread = null;
                    mHandler = null;
                }
                mEventQueue.clear();
            }

            return isIddSupport;
        }

        /**
         * On lookup failure it returns -1, and events are still sent with that code.
         */
        private int getVersionCode(PackageManager pm, String packageName) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                return packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Could not get version code", e);
                return INVALID_VERSION_CODE;
            }
        }

        /**
         * On lookup failure it returns "UnknownVersion", and sending still goes ahead.
         */
        private String getVersionName(PackageManager pm, String packageName) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Could not get version name", e);
                return UNKNOWN_VERSION_NAME;
            }
        }

        private void sendJSON(JSONObject json) {
            try {
                Idd.addAppDataJSON(
                    mPackageName,
                    mVersionName,
                    mVersionCode,
                    json);
            } catch (NoClassDefFoundError e) {
                // The event is lost if the Idd class cannot be loaded at call time.
                Log.e(LOG_TAG, "Idd no class def found" + e);
            }
        }

        private boolean checkIddSupportedPlatform() {
            boolean ret = false;
            try {
                // Checks by reflection for the class and a method with exactly the parameters
                // String, String, int, JSONObject. A missing class, a missing method or a linkage
                // error means the platform is not supported.
                Class.forName(IDD_CLASS_NAME).getMethod(
                        IDD_METHOD_NAME, String.class, String.class, int.class, JSONObject.class);

                ret = true;
            } catch (ClassNotFoundException | LinkageError | NoSuchMethodException e) {
                Log.d(LOG_TAG, "Not supported");
            } catch (Throwable t) {
                Log.d(LOG_TAG, "Not supported");
                // Any other throwable is rethrown and escapes handleMessage on the handler thread.
                throw t;
            }
            return ret;
        }
    }
}
