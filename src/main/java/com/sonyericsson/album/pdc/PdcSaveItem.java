package com.sonyericsson.album.pdc;

import android.net.Uri;

import com.sonyericsson.album.io.MediaFileUtils;

/**
 * Wrapper class for store items when PDC is performed.
 */
public class PdcSaveItem {
    private final String mFilePath;
    private final Uri mUri;
    private final boolean mSelected;

    /**
     * Transforms MediaFileUtils Result to a PdcSaveItem object.
     * @hide
     * @param result The MediaFileUtils Result.
     * @param selected true if selected.
     * @return The generated PdcSaveItem.
     */
    static PdcSaveItem fromResult(MediaFileUtils.Result result, boolean selected) {
        // Package-private factory that takes the path and content uri from the save result.
        return new PdcSaveItem(result.getFilePath(), result.getContentUri(), selected);
    }

    /**
     * Constructor. Will create a item for PDC purpose.
     * @param filePath The filePath of the result, e.g. /data/data/.../tmp/tmpFile.jpg
     * @param uri The content uri, could be null for intent mode.
     * @param selected If selected.
     */
    public PdcSaveItem(String filePath, Uri uri, boolean selected) {
        mFilePath = filePath;
        // The uri may be null, so callers of getUri must handle null.
        mUri = uri;
        mSelected = selected;
    }

    /**
     * Gets the file path for the item.
     * @return mFilePath.
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Gets the uri for the item.
     * @return mUri.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Gets the selected state for the item.
     * @return mSelected.
     */
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Gets string representation of the PdcSaveItem.
     * @return string.
     */
    public String toString() {
        // Null fields are appended as "null". Example: "[Path=/tmp/a.jpg, URI=null,
        // Selected=true]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("Path=");
        sb.append(mFilePath);
        sb.append(", URI=");
        sb.append(mUri);
        sb.append(", Selected=");
        sb.append(mSelected);
        sb.append("]");
        return sb.toString();
    }
}
