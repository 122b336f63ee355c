package com.sonyericsson.album.online.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Holds list of image uris for sharing.
 */
public interface ImageUriHolder {

    /**
     * Removes an uri from list.
     *
     * @param uri image uri to delete
     */
    void removeImageUri(Uri uri);

    /**
     * Get list of image uris.
     *
     * @return uri list
     */
    List<Uri> getImageUris();

    /**
     * Returns a new upload image intent.
     *
     * @param context context for new intent.
     * @param albumId album id
     * @param albumName album displayed name
     * @return new upload image intent
     */
    Intent getUploadImageIntent(Context context, String albumId, String albumName);
}
