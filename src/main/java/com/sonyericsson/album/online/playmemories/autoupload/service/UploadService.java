package com.sonyericsson.album.online.playmemories.autoupload.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.NetworkStateManager;
import com.sonyericsson.album.online.playmemories.autoupload.common.BatteryHelper;
import com.sonyericsson.album.online.playmemories.autoupload.common.MediaStoreHelper;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.online.playmemories.autoupload.common.QueueBuilder;
import com.sonyericsson.album.online.playmemories.autoupload.common.UploadHelper;
import com.sonyericsson.album.online.playmemories.autoupload.receiver.PowerConnectionReceiver;
import com.sonyericsson.album.online.playmemories.common.AllSyncSetting;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Usage;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the uploading of media to PlayMemories Online.
 * The service uploads the media queued by the {@link com.sonyericsson.album.online.playmemories.autoupload.common.QueueBuilder}
 * and removes successfully uploaded media from the queue.
 * If items remain when the service is destroyed, a network listener or the power connection
 * receiver is set up to trigger a new attempt.
 */
public class UploadService extends IntentService implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String CLASS_NAME = UploadService.class.getSimpleName();

    private String mPrefsWifi;
    private UploadHelper mUploadHelper;
    private MediaStoreHelper mMediaStoreHelper;
    private SharedPreferences mSharedPreferences;
    /**
     * These two flags are volatile because onHandleIntent writes them on the worker thread and
     * onDestroy reads them on the main thread.
     */
    private volatile boolean mIsAutoUploadOn;
    /**
     * This starts false and is updated only after a non-empty queue has been attempted.
     */
    private volatile boolean mIsQueueEmpty;

    private BatteryHelper mBatteryHelper;
    private NetworkHelper mNetworkHelper;

    private String mUploadMethodKey;
    private String mOnlyWhileChargingKey;

    /**
     * The listener is one-shot. It unregisters itself after the first network restore, whether or
     * not that restore starts an upload.
     */
    private final NetworkStateManager.NetworkStateListener mNetworkListener = new NetworkStateManager.NetworkStateListener() {
        @Override
        public void onNetworkLost() {
        }

        @Override
        public void onNetworkRestored(boolean isRoaming, boolean isMobile, boolean isWifi) {
            Context applicationContext = getApplicationContext();
            // The restored network may still fail the rules, for example a mobile network while
            // upload is Wifi only, so the rules are checked again.
            if (isUploadConditionsValid()) {
                UploadServiceLauncher.uploadAll(applicationContext);
            }
            NetworkStateManager.INSTANCE.unregister(applicationContext, mNetworkListener);
        }
    };

    public UploadService() {
        super(UploadService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        Resources res = context.getResources();
        AlbumGaHelper.init(context);
        // A new picture broadcast can start this service in a fresh process: the queue query
        // needs the media store columns probed first.
        SomcMediaStoreWrapper.init(context);
        mUploadMethodKey = res.getString(R.string.prefs_upload_method);
        mOnlyWhileChargingKey = res.getString(R.string.prefs_only_while_charging);
        mPrefsWifi = res.getString(R.string.prefs_wifi_only);
        mUploadHelper = new UploadHelper();
        mMediaStoreHelper = new MediaStoreHelper();
        mNetworkHelper = new NetworkHelper(context);
        mBatteryHelper = new BatteryHelper(context);
        // The service is running now, so the power retry trigger is switched off. onDestroy turns
        // it on again only if charging is what still blocks the upload.
        PowerConnectionReceiver.enable(context, false);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(CLASS_NAME + ": onDestroy()");
        AlbumGaHelper.destroy();
        // A retry is set up only when items are left and auto upload is on. When the network is
        // connected and power allows upload, but roaming or the Wifi-only rule blocks it, no retry
        // trigger is registered.
        if (!mIsQueueEmpty && mIsAutoUploadOn) {
            //Items are left in the upload queue and the auto upload switch is on.
            if (!mNetworkHelper.isConnected()) {
                //No network connection, register a listener to start the queue when the network is available.
                NetworkStateManager.INSTANCE.register(getApplicationContext(), mNetworkListener);
            }
            if (!checkPowerConnectionCondition()) {
                PowerConnectionReceiver.enable(getApplicationContext(), true);
            }
        }
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String allSyncPrefsKey = getString(R.string.prefs_auto_upload_all);
        if (allSyncPrefsKey.equals(key)) {
            // This keeps the flag current, so a queue being uploaded stops when the user turns
            // auto upload off.
            mIsAutoUploadOn = sharedPreferences.getBoolean(allSyncPrefsKey, false);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(CLASS_NAME + ": onHandleIntent() " + intent);
        String action = intent.getAction();
        Context context = getApplicationContext();
        List<Uri> uris = null;
        // Both actions always upload downscaled images.
        boolean downscale = true;
        if (UploadServiceLauncher.ACTION_UPLOAD_ALL.equals(action)) {
            //Upload all in the queue.
            uris = QueueBuilder.createUploadQueue(context);
        } else if (UploadServiceLauncher.ACTION_UPLOAD_SINGLE.equals(action)) {
            //Create and upload a queue with a single item in it.
            uris = QueueBuilder.createUploadQueue(context, intent.getData());
        }
        // A null or empty queue leaves mIsQueueEmpty at its previous value.
        if (uris != null && !uris.isEmpty()) {
            uploadQueue(context, uris, downscale);
            // uploadQueue removes each uploaded item, so an empty list means everything was
            // uploaded.
            mIsQueueEmpty = uris.isEmpty();
        }
    }

    /**
     * Uploads all images in the upload queue.
     * Media that is successfully uploaded gets removed from the provided list.
     *
     * @param context Application context.
     * @param uploadItems A list of items to upload, successfully uploaded items gets removed.
     * @param downscale <code>True</code> if the resource should be down-scaled before uploading, <code>False</code> otherwise.
     */
    private void uploadQueue(Context context, List<Uri> uploadItems, boolean downscale) {
        Iterator<Uri> itemsIterator = uploadItems.iterator();
        // The setting is read again for each queue. Switching it off during the loop also stops
        // the loop.
        mIsAutoUploadOn = AllSyncSetting.isTurnedOn(context);
        while (itemsIterator.hasNext() && mIsAutoUploadOn) {
            Uri uri = itemsIterator.next();
            // The rules are checked again for each item, because the network or power state can
            // change during a long queue. The checks short-circuit, so a null Uri, failed rules or
            // a missing file skip the upload. An item that fails stays in the list and the loop
            // moves on.
            if (uri != null
                    && isUploadConditionsValid()
                    && imagePathExists(context, mMediaStoreHelper.getImagePathFromUri(uri, context))
                    && uploadItem(context, uri, downscale)) {
                Logger.d(CLASS_NAME + ": " + uri + " successfully uploaded.");
                // Removing through the iterator avoids a ConcurrentModificationException.
                itemsIterator.remove();
                AlbumGaHelper.trackEvent(Usage.AUTOMATIC_UPLOAD,
                        "com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider", 1);
            }
        }
    }

    /**
     * Uploads the resource.
     *
     * @param context Application context.
     * @param uri Resource Uri to the item that is being uploaded.
     * @param downscale <code>True</code> to downscale the resource before uploading, <code>False</code> to keep the
     *                  original size of the resource.
     * @return <code>True</code> if the resource was uploaded successfully, <code>False</code> on failures.
     */
    private boolean uploadItem(Context context, Uri uri, boolean downscale) {
        Logger.d(CLASS_NAME + ": uploadItem() Uploading: " + uri);
        return mUploadHelper.uploadImage(context, uri, downscale);
    }

    /**
     * Checks if the conditions for uploading are valid.
     * The conditions checked for are:
     * Should the upload only occur when the device is charging. The device must not be roaming and
     * must be connected. Should the upload only be performed on Wifi.
     *
     * @return <code>True</code> if the upload process is allowed to upload media, <code>False</code> otherwise.
     */
    private boolean isUploadConditionsValid() {
        boolean conditionsValid = false;
        if (!checkPowerConnectionCondition()) {
            Logger.d(CLASS_NAME + ": isUploadConditionsValid() returns false, upload is only allowed while charging.");
        } else if (!mNetworkHelper.isRoaming()) {
            if (mNetworkHelper.isNetworkAvailable() && mNetworkHelper.isConnected()) {
                // If no upload method is stored, the default is Wifi only.
                String uploadMethod = mSharedPreferences.getString(mUploadMethodKey, mPrefsWifi);
                // Any stored method other than Wifi only accepts any connected network.
                if (mPrefsWifi.equals(uploadMethod) && !mNetworkHelper.isWifiConnection()) {
                    Logger.d(CLASS_NAME + ": isUploadConditionsValid() returns false, upload is only allowed through wifi.");
                } else {
                    conditionsValid = true;
                }
            } else {
                Logger.d(CLASS_NAME + ": isUploadConditionsValid() returns false, network is not available or not connected.");
            }
        } else {
            Logger.d(CLASS_NAME + " isUploadConditionsValid() returns false, no upload allowed while roaming.");
        }
        return conditionsValid;
    }

    /**
     * Checks if the power connection condition allows for an upload.
     * Returns true if upload is only allowed while charging and the power is connected.
     * Always returns true if upload is allowed regardless of power connection.
     *
     * @return <code>True</code> if the power condition allows for an upload to be performed, <code>False</code> otherwise.
     */
    private boolean checkPowerConnectionCondition() {
        boolean uploadOnlyWhenCharging = mSharedPreferences.getBoolean(mOnlyWhileChargingKey, false);
        // With charging-only off this is always true. With it on, it is true only while charging.
        return !uploadOnlyWhenCharging || mBatteryHelper.isCharging();
    }

    /**
     * Validates the image path to see if an actual file exists there.
     *
     * @param context Application context.
     * @param imagePath Path to the image.
     * @return <code>True</code> if the image path is not <code>Null</code> and if a file exists at that path,
     * <code>False</code> otherwise.
     */
    private static boolean imagePathExists(Context context, String imagePath) {
        boolean exists = false;
        // A path that could not be resolved counts as a missing file.
        if (imagePath != null) {
            File file = new File(imagePath);
            exists = file.exists();
        }
        return exists;
    }
}
