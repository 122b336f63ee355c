package com.sonyericsson.album.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.nfc.NfcAdapter;

import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * NFC utilities.
 */
public final class NfcUtils {

    private NfcUtils() {
        // Prevent creation of instances.
    }

    /**
     * Sets a {@link android.nfc.NfcAdapter.CreateBeamUrisCallback} for beaming.
     * @param activity Activity to supply as callback argument.
     * @param beamHandler The callback to set.
     * @return {@code false} if the NFC adapter is not available.
     */
    @SuppressLint("NewApi")
    public static boolean setNfcAdapter(Activity activity,
                                        NfcAdapter.CreateBeamUrisCallback beamHandler) {
        // Returns false both when the BEAM dependency is unavailable and when the device has no
        // NFC adapter.
        if (DependencyManager.isAvailable(activity, AlbumDependency.BEAM)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            if (adapter != null) {
                // Clears any static URI list for this activity, so the callback set next is the
                // only URI source configured here.
                adapter.setBeamPushUris(null, activity);
                adapter.setBeamPushUrisCallback(beamHandler, activity);
                return true;
            }
        }
        return false;
    }
}
