package com.sonyericsson.album.util.uri;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.adapter.BurstQueryHelper;
import com.sonyericsson.album.adapter.PdcQueryHelper;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for getting {@link Uri}s.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Gets a list of unique {@link Uri} for all media in an AlbumItem.
     *
     * @param context The Context the burst query reads its settings with.
     * @param resolver The ContentResolver to be passed to query-helpers.
     * @param item The {@link AlbumItem}.
     * @return A list of unique Uris.
     */
    public static List<Uri> getImageUrisFor(Context context, ContentResolver resolver, AlbumItem item) {
        // Stays null unless the item is an image, so callers get null, not an empty list, for
        // other media types.
        List<Uri> uris = null;
        if (item.getMediaType() == MediaType.IMAGE) {
            switch (item.getSomcMediaType()) {
                case PREDICTIVE_CAPTURE_COVER:
                    uris = PdcQueryHelper.getPdcGroupUris(resolver, item);
                    break;
                // A burst cover and a burst member both resolve to the whole group through the
                // bucket id.
                case BURST_COVER:
                case BURST_IMAGE:
                    uris = BurstQueryHelper.getBurstGroupUris(context, resolver, item.getBucketId());
                    break;
                default:
                    // Any other image gives a one-element list holding the item's own content URI.
                    uris = new ArrayList<>();
                    uris.add(item.getContentUri());
                    break;
            }
        }
        return uris;
    }
}
