package com.sonyericsson.album.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;

import java.io.IOException;

/**
 * A class that wraps {@link MediaMetadataRetriever} to retrieve metadata.
 */
public class MediaMetadataUtils {

    /**
     * Attempt to get latitude and longitude from the ISO 6709 format.
     * If location is found:
     * latLongArray[0] contains the latitude as a float in the range '-90' to '90'.
     * latLongArray[1] contains the longitude as a float in the range '-180' to '180'.
     * If location is not found the array is left unchanged. If the location can't be parsed
     * both values are set to 0.
     *
     * @param viewItem item whose location is to be detected
     * @param latLongArray float array of size 2 which will contain the result
     * @param context A context
     */
    public static void getLatLong(AlbumItem viewItem, float[] latLongArray, Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(viewItem.getFileUri()));
            String metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            if (metadata != null) {
                // ISO 6709 values look like "+59.3293+018.0686/"; the trailing slash is dropped
                // before splitting.
                String location = metadata.replace("/", "");
                // The string is split at the sign of the longitude.
                // Information like altitude will _not_ be handled here.
                int splitIndex = location.lastIndexOf("+");
                // A result of 0 means the only '+' is the latitude's own sign, so the longitude is
                // negative and the last '-' marks it. Example: "+59.3293-018.0686" splits at index
                // 8 into 59.3293 and -18.0686.
                if (splitIndex <= 0) {
                    splitIndex = location.lastIndexOf("-");
                }
                latLongArray[0] = Float.parseFloat(location.substring(0, splitIndex));
                latLongArray[1] = Float.parseFloat(location.substring(splitIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a string with no sign to split at, sets both values to 0.
            latLongArray[0] = 0.0f;
            latLongArray[1] = 0.0f;
        } finally {
            // The retriever is released on every path. From API 29 release() declares
            // IOException; a failed release leaves nothing to undo.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
