package com.sonyericsson.album.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;

import java.util.HashMap;

/**
 * USB utilities.
 */
public final class UsbUtils {
    private UsbUtils() {
    }

    /**
     * Checks if there is a USB device connected and updates the corresponding shared preference accordingly.
     *
     * @param context The context.
     */
    public static void updateUsbPrefs(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The stored value is a snapshot from this call. It stays current only if this is called
        // again when devices attach or detach.
        editor.putBoolean(context.getString(R.string.prefs_usb_available), isUsbDeviceConnected(context));
        editor.apply();
    }

    /**
     * Check if there is a USB device connected.
     *
     * @param context The context.
     * @return True if there is a USB device connected.
     */
    public static boolean isUsbDeviceConnected(Context context) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // A null device list counts as no device. Any entry in the list counts as connected.
        return deviceList != null && deviceList.size() > 0;
    }
}
