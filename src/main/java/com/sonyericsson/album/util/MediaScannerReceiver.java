package com.sonyericsson.album.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.sonyericsson.album.common.util.ExternalStorageUtil;

/**
 *  Class which receives MEDIA_SCANNER_FINISHED intent.
 */
public class MediaScannerReceiver extends BroadcastReceiver {

    /**
     * Media scanner receiver listener.
     */
    public interface MediaScannerReceiverListener {

        /**
         * Listener to notify media scanner finished action.
         *
         * @param context A context.
         * @param uriData Uri and flag isExternal to know if it's external volume.
         */
        void onReceive(Context context, UriData uriData);
    }

    MediaScannerReceiverListener mListener;

    /**
     * Sole constructor.
     *
     * @param listener Listener.
     */
    public MediaScannerReceiver(MediaScannerReceiverListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
            // Only the external card's volume is reported. Without a card UUID nothing is
            // forwarded.
            String uuid =  ExternalStorageUtil.getUuid(context,
                    ExternalStorageUtil.getExtCardPath(context));
            if (uuid != null) {
                Uri uri = Uri.parse("content://media/" + uuid.toLowerCase());
                UriData uriData = new UriData(uri, false);
                if (mListener != null) {
                    mListener.onReceive(context, uriData);
                }
            }
        }
    }

    /**
     * Register media scanner receiver.
     *
     * @param context A context.
     */
    public void registerMediaScannerReceiver(Context context) {
        // Below Android Q nothing is registered. Unregister checks the same condition, so the pair
        // stays balanced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Required because the broadcast carries a file data URI, and a filter without a scheme
        // does not match it.
        intentFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        context.registerReceiver(this, intentFilter);
    }

    /**
     * Unregister media scanner receiver.
     *
     * @param context A context.
     */
    public void unregisterMediaScannerReceiver(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        context.unregisterReceiver(this);
    }
}
