package com.sonyericsson.album.camera;

import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable snapshot of a selection, used to build intents. getUris returns the internal list
 * itself.
 */
public class SelectionData {

    private final String mMimeType;

    private final ArrayList<Uri> mUris;

    private final boolean mOverMaxIntentSize;

    private final boolean mIsLocal;

    private SelectionData(String mimeType, ArrayList<Uri> uris, boolean maxSize,
            boolean isLocal) {
        mMimeType = mimeType;
        mUris = uris;
        mOverMaxIntentSize = maxSize;
        mIsLocal = isLocal;
    }

    /**
     * Creates new SelectionData with which action data could be extracted
     * 
     * @param selectedSet List of AlbumItems
     * @return new SelectionData containing the processed data from the selectedSet list. Note: only
     *         maximum of 1000 file paths are processed
     */
    public static SelectionData newInstance(List<AlbumItem> selectedSet) {
        int selectionSize = selectedSet.size();
        ArrayList<Uri> uris = null;
        boolean maxSize = false;
        // Items past the first 1000 are ignored for URIs, locality and mime type; the flag makes
        // the caller show a toast.
        if (selectionSize > 1000) {
            selectionSize = 1000;
            uris = new ArrayList<Uri>(selectionSize);
            maxSize = true;

        } else {
            uris = new ArrayList<Uri>(selectionSize);
        }
        boolean isLocal = true;
        // An empty selection gives an empty mime type, no URIs and isLocal true.
        String mimeType = "";
        if (selectionSize > 0) {
            MediaType firstMediaType = selectedSet.get(0).getMediaType();
            boolean mixedMedia = false;
            for (int i = 0; i < selectionSize; i++) {
                AlbumItem item = selectedSet.get(i);
                MediaType mediaType = item.getMediaType();
                if (!mediaType.equals(firstMediaType)) {
                    mixedMedia = true;
                }
                isLocal &= item.isLocal();
                // Local items use their content URI. Remote images use the high-res URI, and other
                // remote media use the content URL.
                uris.add(item.isLocal()
                        ? item.getContentUri()
                                : Uri.parse(item.getMediaType() == MediaType.IMAGE
                                        ? item.getHighResUri()
                                                : item.getContentUrl()));
            }
            // One item keeps its exact mime type. Several items get a wildcard, and any non-image
            // type counts as video.
            if (selectionSize == 1) {
                mimeType = selectedSet.get(0).getMimeType();
            } else if (mixedMedia) {
                mimeType = "*/*";
            } else if (firstMediaType.equals(MediaType.IMAGE)) {
                mimeType = "image/*";
            } else {
                mimeType = "video/*";
            }
        }
        return new SelectionData(mimeType, uris, maxSize, isLocal);
    }

    /**
     * Get Mime Type of the current selection
     * 
     * @return resolved mime type. If the selected items are of different media types, "*\/*" is
     *         returned. For multiple items "*\/*" or "video\/*", "image\/*" is returned, otherwise
     *         item specific mime type is returned.
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Evaluate if all of the items in the selection consist of locally available items
     * 
     * @return true if all the selected items are locally available
     */
    public boolean isLocal() {
        return mIsLocal;
    }

    /**
     * Get Uris of the selected items
     * 
     * @return arraylist of Uris for selected items
     */
    public ArrayList<Uri> getUris() {
        return mUris;
    }

    /**
     * Get whether the actual selection was over the intent size limit upon creation.
     * 
     * @return true if the selection size was reduced.
     */
    public boolean isOverMaxIntentSize() {
        return mOverMaxIntentSize;
    }

}
