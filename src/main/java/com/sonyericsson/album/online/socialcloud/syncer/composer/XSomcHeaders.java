package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.os.Build;

import com.sonyericsson.album.AlbumVersion;
import com.sonyericsson.album.Version;

import retrofit.RequestInterceptor;

/**
 * Helper class for setting x-somc headers
 *
 */
public class XSomcHeaders {
    /**
     * Add the standard x-somc headers
     * @param facade the Requestfacade to add to
     */
    public static void addHeaders(RequestInterceptor.RequestFacade facade) {
        // Model and build id are sent on every request.
        facade.addHeader("x-somc-model", Build.MODEL);
        facade.addHeader("x-somc-build", Build.ID);
        Version albumVersion = AlbumVersion.getVersion();
        // The version header is left out when no version is available.
        if (albumVersion != null) {
            facade.addHeader("x-somc-version", "Xperia Album " + albumVersion.getVersionName());
        }
    }
}
