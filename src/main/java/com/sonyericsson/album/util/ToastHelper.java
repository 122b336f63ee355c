package com.sonyericsson.album.util;

import android.content.Context;
import android.widget.Toast;

import com.sonyericsson.album.R;

/**
 * A helper class for showing toasts.
 */
public class ToastHelper {
    /**
     * Shows a toast text informing the user that there is no network connection.
     *
     * @param context The context.
     */
    public static void showNoNetworkConnection(Context context) {
        String text = context.getResources().getString(R.string.album_online_update_no_network_toast_txt);
        // Toast.makeText needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
