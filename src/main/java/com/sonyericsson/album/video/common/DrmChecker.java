/*
 * Decides whether a URI points at DRM-protected content and reads its play rights through
 * Android's DrmManagerClient. isDrmContent first filters by scheme and host, so only URIs that
 * pass reach the DRM framework. hasDrmRights reuses that check and reports valid rights for
 * anything not judged DRM. Each method creates its own client and closes it in a finally block.
 */
package com.sonyericsson.album.video.common;

import android.content.ContentResolver;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Utility class for checking if an URI is DRM protected.
 */
public class DrmChecker {

    private static final String HOST_DOWNLOADS = "downloads";

    /**
     * Private constructor since this is a utility class.
     */
    private DrmChecker() {
    }

    /**
     * Static method is called to check if the media is DRM.
     *
     * @return true if the content is DRM protected, otherwise false.
     */
    public static boolean isDrmContent(Context context, Uri uri) {

        // Null inputs are answered as "not DRM" rather than by throwing.
        if (context == null || uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            Logger.e("invalid uri.");
            return false;
        } else if (Constants.RTSP_SCHEME.equals(scheme)
                || Constants.HTTPS_SCHEME.equals(scheme)) {
            // RTSP and HTTPS streams return false without asking the DRM client; plain http, file
            // and other schemes fall through to canHandle.
            return false;
        } else if ((ContentResolver.SCHEME_CONTENT.equals(scheme))) {
            String host = uri.getHost();
            // Content URIs go on only for the MediaStore authority or the "downloads" host; a
            // content URI from any other provider returns false.
            if (!MediaStore.AUTHORITY.equals(host)
                    && !HOST_DOWNLOADS.equals(host)) {
                return false;
            }
        }

        DrmManagerClient drmClient = new DrmManagerClient(context);
        // Stays false if canHandle throws, so a framework failure counts as "not DRM".
        boolean canHandle = false;

        try {
            canHandle = drmClient.canHandle(uri, null);
        } catch (Exception e) {
            Logger.e("Failed to call canHandle()" + e.toString());
        } finally {
            // From Android N the client is closed with close(); earlier versions use release().
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                drmClient.close();
            } else {
                drmClient.release();
            }
        }

        return canHandle;
    }

    public static int hasDrmRights(Context context, Uri uri) {

        // Non-DRM content, including a null context or URI, is reported as RIGHTS_VALID.
        if (!isDrmContent(context, uri)) {
            return DrmStore.RightsStatus.RIGHTS_VALID;
        }

        DrmManagerClient drmClient = new DrmManagerClient(context);
        // This default is also returned when checkRightsStatus throws.
        int rightsStatus = DrmStore.RightsStatus.RIGHTS_VALID;
        try {
            rightsStatus = drmClient.checkRightsStatus(uri, DrmStore.Action.PLAY);
        } catch (Exception e) {
            Logger.e("Failed to call checkRightsStatus()" + e.toString());
        } finally {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                drmClient.close();
            } else {
                drmClient.release();
            }
        }
        return rightsStatus;
    }
}
