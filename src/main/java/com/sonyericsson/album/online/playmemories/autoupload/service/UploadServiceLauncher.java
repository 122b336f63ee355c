package com.sonyericsson.album.online.playmemories.autoupload.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.album.util.InternalServiceLauncher;

/**
 * Helper class for interacting with the internal {@link com.sonyericsson.album.online.playmemories.autoupload.service.UploadService}.
 */
public final class UploadServiceLauncher {

    /**
     * Action upload all.
     */
    public static final String ACTION_UPLOAD_ALL = "com.sonyericsson.album.online.playmemories.autoupload.ACTION_UPLOAD_ALL";
    /**
     * Action upload single.
     */
    public static final String ACTION_UPLOAD_SINGLE = "com.sonyericsson.album.online.playmemories.autoupload.ACTION_UPLOAD_SINGLE";

    /**
     * Both upload actions are sent to this service class.
     */
    private static final Class<? extends Service> CLZ = UploadService.class;

    /**
     * This class only holds static helpers and is never instantiated.
     */
    private UploadServiceLauncher() {
    }

    /**
     * Triggers the upload of a single image.
     *
     * @param context the context for starting the service.
     * @param uri resource Uri for the image intended to be auto-uploaded.
     */
    public static void uploadSingle(Context context, Uri uri) {
        // The Uri travels as the intent data. UploadService reads it with getData() to build a
        // one-item queue.
        Intent intent = new Intent(ACTION_UPLOAD_SINGLE, uri);
        InternalServiceLauncher.startService(context, intent, CLZ);
    }

    /**
     * Triggers the upload process for the <code>UploadService</code>.
     *
     * @param context the context for starting the service.
     */
    public static void uploadAll(Context context) {
        // This intent carries no data. The service builds the whole queue itself.
        InternalServiceLauncher.startService(context, ACTION_UPLOAD_ALL, CLZ);
    }
}
