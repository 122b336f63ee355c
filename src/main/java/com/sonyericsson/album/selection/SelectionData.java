package com.sonyericsson.album.selection;

import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains data about the current selection.
 */
public class SelectionData {

    /**
     * At most this many URIs are collected. The rest of the items are dropped, and
     * isOverMaxIntentSize reports true.
     */
    private static final int INTENT_MAX_SIZE = 500;

    private static final String MIME_TYPE_DRM_GLOB = "application/vnd.oma.drm.content";

    private static final String MIME_TYPE_ALL_GLOB = "*/*";

    private static final String MIME_TYPE_IMAGE_GLOB = "image/*";

    private static final String MIME_TYPE_VIDEO_GLOB = "video/*";

    private final String mMimeType;

    private final ArrayList<Uri> mUris;

    private final boolean mOverMaxIntentSize;

    /**
     * Creates a new instance of SelectionData
     *
     * @param mimeType the type of the selection, image, video or mixed
     * @param uris All uris for all the selected items
     * @param overMaxIntentSize true if max number of uris for a selection has been exceeded
     */
    private SelectionData(String mimeType, ArrayList<Uri> uris, boolean overMaxIntentSize) {
        mMimeType = mimeType;
        mUris = uris;
        mOverMaxIntentSize = overMaxIntentSize;
    }

    /**
     * Creates a new instance of SelectionData
     *
     * @param albumItems List of the items selected
     * @param sharable true if we want a sharable uri that can be accessed by the receiving app.
     * @return the selection data for the given items
     */
    public static SelectionData newInstance(List<AlbumItem> albumItems, boolean sharable) {
        int size = albumItems.size();
        boolean overMaxIntentSize = size > INTENT_MAX_SIZE;
        ArrayList<Uri> uris = overMaxIntentSize ? new ArrayList<Uri>(INTENT_MAX_SIZE)
                : new ArrayList<Uri>(size);
        // An empty selection gives an empty MIME type and an empty URI list.
        String mimeType = "";

        if (size > 0) {
            int loopSize = overMaxIntentSize ? INTENT_MAX_SIZE : size;
            AlbumItem firstItem = albumItems.get(0);
            MediaType firstType = firstItem.getMediaType();
            boolean mixedTypes = false;
            AlbumItem item = firstItem;
            // Only the first INTENT_MAX_SIZE items are checked. A differing type after the cap
            // does not make the selection mixed.
            for (int i = 0; i < loopSize; i++) {
                item = albumItems.get(i);
                if (!item.getMediaType().equals(firstType)) {
                    mixedTypes = true;
                }

                Uri uri = item.getContentUri();
                if (sharable) {
                    // A sharable URI replaces the content URI rather than being added alongside
                    // it.
                    uri = Utils.createSharableUri(item);
                }
                uris.add(uri);
            }

            mimeType = (size == 1) ? (item.isDrm() ? MIME_TYPE_DRM_GLOB
                    : item.getMimeType())
                    : (mixedTypes ? MIME_TYPE_ALL_GLOB : (firstType
                            .equals(MediaType.IMAGE) ? MIME_TYPE_IMAGE_GLOB
                            : MIME_TYPE_VIDEO_GLOB));
        }
        return new SelectionData(mimeType, uris, overMaxIntentSize);
    }

    public String getMimeType() {
        return mMimeType;
    }

    public ArrayList<Uri> getUris() {
        return mUris;
    }

    public boolean isOverMaxIntentSize() {
        return mOverMaxIntentSize;
    }
}
