package com.sonyericsson.album.online.share;

import android.net.Uri;
import android.provider.OpenableColumns;

import com.sonyericsson.album.common.Config;

/**
 * A contract between the client and the provider which defines the available columns.
 */
public final class AlbumOnlineContract {

    /**
     * CONTENT_URI is built from this value, so changing the suffix changes every uri that clients
     * use.
     */
    public static final String AUTHORITY = Config.generateAuthority(".online.share.provider");

    private static final String CONTENT = "content://";

    public static final Uri CONTENT_URI = Uri.parse(CONTENT + AlbumOnlineContract.AUTHORITY);

    private static final int CURRENT_VERSION = 0;

    private AlbumOnlineContract() {
        // Do nothing
    }

    /**
     * Get the current version number of the AlbumOnlineContract.
     *
     * @return The current version number.
     */
    public static int getVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Adds MIME_TYPE to the display name and size columns that OpenableColumns already defines.
     */
    public interface Columns extends OpenableColumns {
        String MIME_TYPE = "mime_type";
    }
}
