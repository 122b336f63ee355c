/*
 * Queues events on one background thread and passes each one to Idd.addAppDataJSON when that API
 * exists on the device, as JSON tagged with the app's package name, version name and version code.
 * init creates the single shared instance from the application context, and send drops the event
 * when init has not run. The thread first probes for Idd by reflection and reads the package info,
 * and only then starts handling queued messages, so every event sees those fields already filled
 * in.
 */
package com.velnenor.album.cinema.common.idd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sonyericsson.idd.api.Idd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager class for sending IDD event.
 */
public final class IddManager {

    private static final String UNKNOWN_VERSION_NAME = "UnknownVersion";
    private static final int INVALID_VERSION_CODE = -1;
    private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
    private static final String IDD_METHOD_NAME = "addAppDataJSON";

    /**
     * Set by the first init call; later calls keep the existing instance and ignore their
     * arguments.
     */
    private static IddManager sInstance;

    private final String mTag;

    private final boolean mLogEnabled;

    /**
     * This field and the three after it are written in onLooperPrepared and read in handleMessage,
     * both on the handler thread.
     */
    private boolean mIsSupported;

    private int mVersionCode;

    private String mPackageName;

    private String mVersionName;

    private Handler mHandler;

    /**
     * Initialize the manager.
     *
     * @param context The context to use when initializing IDD.
     * @param tag The tag name for logging
     * @param logEnabled logging should be enabled or not.
     */
    public static void init(@NonNull Context context, @NonNull String tag, boolean logEnabled) {
        if (sInstance == null) {
            sInstance = new IddManager(context.getApplicationContext(), tag, logEnabled);
            if (logEnabled) {
                Log.i(tag, "IddManager#init: IDD manager has been initialized.");
            }
        }
    }

    /**
     * Send a IDD event.
     *
     * @param event The IDD event.
     */
    public static void send(IddEvent event) {
        if (sInstance != null) {
            sInstance.sendInternal(event);
        }
    }

    /**
     * Constructor.
     *
     * @param context The context to use when initializing IDD.
     * @param tag The tag name for logging
     * @param logEnabled logging should be enabled or not.
     */
    private IddManager(final Context context, @NonNull String tag, boolean logEnabled) {
        mTag = tag;
        mLogEnabled = logEnabled;
        HandlerThread handlerThread = new HandlerThread("IddManagerThread") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // onLooperPrepared runs on the new thread before its loop starts, so these lookups
                // finish before any message is handled and stay off the caller's thread.
                mIsSupported = isIddSupported();
                mPackageName = context.getPackageName();
                mVersionName = getVersionName(context);
                mVersionCode = getVersionCode(context);
            }
        };
        handlerThread.start();
        // getLooper waits until the thread has prepared its looper and returns null only if the
        // thread is not alive; in that case the thread is stopped and mHandler stays unset.
        Looper looper = handlerThread.getLooper();
        if (looper == null) {
            handlerThread.quit();
            return;
        }
        mHandler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Events are dropped without logging when Idd was not found or the message carries
                // no event.
                if (mIsSupported && msg.obj != null) {
                    addAppData((IddEvent) msg.obj);
                }
                return true;
            }
        });
    }

    private void sendInternal(IddEvent event) {
        // The what code 0 only tags the message, and the event travels in obj.
        mHandler.obtainMessage(0, event).sendToTarget();
    }


    private int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (mLogEnabled) {
                Log.e(mTag, "IddManager#getVersionCode: Could not get version code", e);
            }
        }
        // -1 marks a version code that could not be read.
        return INVALID_VERSION_CODE;
    }

    private String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (mLogEnabled) {
                Log.e(mTag, "IddManager#getVersionName: Could not get version name", e);
            }
        }
        return UNKNOWN_VERSION_NAME;
    }

    private boolean isIddSupported() {
        try {
            // Checks that the class and an addAppDataJSON(String, String, int, JSONObject) method
            // both exist, so a device without Idd is detected once instead of failing on every
            // event.
            Class<?> idd = Class.forName(IDD_CLASS_NAME);
            idd.getMethod(IDD_METHOD_NAME,
                    String.class, String.class, int.class, JSONObject.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            if (mLogEnabled) {
                Log.i(mTag, "IddManager#isIddSupported: IDD not supported.");
            }
            return false;
        }
        return true;
    }

    private void addAppData(IddEvent event) {
        try {
            JSONObject result = event.toJson();
            Idd.addAppDataJSON(mPackageName, mVersionName, mVersionCode, result);
            if (mLogEnabled) {
                Log.d(mTag, "IddManager#addAppData: Send a IDD event: " + result);
            }
        } catch (JSONException | NoClassDefFoundError e) {
            if (mLogEnabled) {
                Log.e(mTag, Log.getStackTraceString(e));
            }
        }
    }

}
