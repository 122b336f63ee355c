/*
 * Deletes DRM licenses for local files through a DrmManagerClient that is created lazily on the
 * first removeRights call and kept until release. The client carries a listener that, on a
 * remove-rights info event, deletes the MediaStore row whose data column equals the event message.
 * Once release has cleared the context, removeRights returns false.
 */
package com.sonyericsson.album.video.drm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.DatabaseUtils;
import android.drm.DrmInfoEvent;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.sonyericsson.album.video.common.Logger;

import java.io.File;

/**
 * Manager object for deleting the licenses of DRM contents.
 */
public class DeleteLicenseManager {

    /**
     * One deleted row is expected per remove-rights event; any other count, including zero, is
     * logged.
     */
    private static final int SUCCESS = 1;

    private Context mContext;
    private DrmManagerClient mDrmClient;

    /**
     * Initializes a new instance of the {@link DeleteLicenseManager} class.
     * @param context Context is used to access, DRM classes.
     */
    public DeleteLicenseManager(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context not allowed to be null.");
        }
        mContext = context;
    }

    /**
     * Delete DRM licences for the passed in file.
     * @param uri DRM content as a File
     * @return true, if the license where deleted.
     */
    public boolean removeRights(final Uri uri) {
        if (uri == null) {
            Logger.w("uri is null");
            return false;
        }
        // Only true after release(), which nulls the context; this returns false instead of
        // building a client with no context.
        if (mContext == null) {
            Logger.w("mContext is null");
            return false;
        }

        if (mDrmClient == null) {
            initDrmManagerClient();
        }
        String path = uri.getPath();
        File f = new File(path);
        // The uri path is treated as a local file path, so a missing file returns false before the
        // DRM client is called.
        if (!f.exists()) {
            return false;
        }
        // True only when the client reports ERROR_NONE; every other status maps to false.
        return (mDrmClient.removeRights(path) == DrmManagerClient.ERROR_NONE);
    }

    /**
     * Release all state and resources.
     */
    public void release() {
        mContext = null;
        if (mDrmClient != null) {
            callReleaseResources();
            mDrmClient = null;
        }
    }

    private void initDrmManagerClient() {
        mDrmClient = new DrmManagerClient(mContext);
        mDrmClient.setOnInfoListener(new DrmManagerListener(mContext));
    }

    private static class DrmManagerListener implements DrmManagerClient.OnInfoListener {
        private final Context mContext;

        private DrmManagerListener(final Context context) {
            mContext = context;
        }

        @Override
        public void onInfo(final DrmManagerClient client, final DrmInfoEvent event) {
            switch (event.getType()) {
                case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
                    ContentResolver cr = mContext.getContentResolver();
                    String data = event.getMessage();
                    // sqlEscapeString quotes the path so quotes in a file name cannot break the
                    // selection clause.
                    int result = cr.delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.Images.ImageColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(data),
                            null);
                    if (result != SUCCESS) {
                        Logger.w("onInfo() delete failed. result = " + result);
                    }
                    break;
            }
        }
    }

    private void callReleaseResources() {
        // API 24 and later use close(); earlier versions call release() instead.
        if (Build.VERSION.SDK_INT >= 24) {
            mDrmClient.close();
        } else {
            mDrmClient.release();
        }
    }
}
