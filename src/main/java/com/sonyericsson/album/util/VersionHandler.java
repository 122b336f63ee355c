/*
 * Resets cached and stored state when the app or system version changes. When the Version value
 * reports an update, it deletes the cached shader binaries, stores the new system id and version
 * code in the default shared preferences, and then runs a reset step for each kind of update. An
 * app update disables sync for every whitelisted online service, and a system update clears the
 * media store wrapper.
 */
package com.sonyericsson.album.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.Version;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.WhitelistUtils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * All purpose version helpers.
 */
public final class VersionHandler {
    /**
     * Private constructor. No instances of this utility class.
     */
    private VersionHandler() {
        //do not instantiate
    }

    /**
     * Handle potential version changes.
     *
     * @param context application context.
     * @param version value object for version information.
     * @return true if version has changed, false otherwise
     */
    public static boolean handleVersionUpdates(Context context, Version version) {
        boolean ret;

        // Nothing is deleted or written unless the version reports some update; otherwise the
        // method only returns false.
        if (version.isUpdated()) {
            deleteShaders(context.getCacheDir());
            Resources resources = Preconditions.checkNotNull(context.getResources(),
                    ResourcesNotLoadedException.class);
            String buildVersionName = resources.getString(R.string.prefs_app_version_code_key);
            String systemKey = resources.getString(R.string.prefs_build_version_name_key);

            // The new system id and version code are only staged here; they reach storage at the
            // apply call below, after the app and system reset steps have run.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(systemKey, version.getSystemId())
                    .putInt(buildVersionName, version.getVersionCode());

            if (version.isUpdated(Version.Update.APP)) {
                resetSocialItems(context);
            }

            if (version.isUpdated(Version.Update.SYSTEM)) {
                SomcMediaStoreWrapper.clear(context);
            }

            // apply commits the staged values to memory at once and writes them to disk in the
            // background.
            editor.apply();

            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    private static void resetSocialItems(Context context) {
        String[] services = WhitelistUtils.getWhiteListedServices(context);

        for (String service : services) {
            OnlineUtils.disableSyncStateAsync(service, context);
        }
    }

    private static void deleteShaders(File parent) {
        if (parent != null) {
            // Shader binaries sit in a shader-bin folder under the cache directory passed in; a
            // null cache directory skips the cleanup.
            String binPath = parent.getAbsolutePath() + "/shader-bin/";
            File binDir = new File(binPath);

            if (binDir.exists()) {
                FilenameFilter filter = new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        // Only files ending in .bin are removed; other files and the folder itself
                        // stay.
                        return filename.endsWith(".bin");
                    }
                };
                String[] fileNames = binDir.list(filter);

                // File.list returns null on an I/O error, which leaves nothing to delete.
                if (fileNames != null) {
                    for (String binName : fileNames) {
                        File binFile = new File(binPath + binName);
                        // A failed delete is only logged, and the loop goes on to the remaining
                        // files.
                        if (!binFile.delete()) {
                            Logger.w("Could not delete old shader binary :" + binFile);
                        }
                    }
                }
            }
        }
    }
}
