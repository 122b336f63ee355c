package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Playlist parameter class for media content.
 */
public class SequencePlaylistSeedParams extends PlaylistSeedParams {

    /**
     * The column index for the media id.
     * This value is valid when created by {@link android.content.ContentProvider#query(android.net.Uri,
     * String[], String, String[], String)}.
     */
    public final static int COLUMN_INDEX_ID = 0;

    /**
     * The column index for the media uri.
     * This value is valid when created by {@link android.content.ContentProvider#query(android.net.Uri,
     * String[], String, String[], String)}.
     */
    public final static int COLUMN_INDEX_URI = 1;

    protected String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    /**
     * Create parameters for SequencePlaylist.
     * SequencePlaylist will be created by these parameters later.
     *
     * @param uri           URI that points the target data. It should not be null.
     * @param mimeType      Mime type of the file. It should not be null.
     * @param idColumn      Table's column name of content's id. If you need specific the mediaId of the current video,
     *                      it is needed. (It could be null. Check
     *                      {@link android.content.ContentProvider#query(android.net.Uri, String[], String, String[],
     *                      String)}.
     * @param uriColumn     Table's column name of content's uri. It might be used when realize SequencePlaylist. (It
     *                      could be null. Check
     *                      {@link android.content.ContentProvider#query(android.net.Uri, String[], String, String[],
     *                      String)}.
     * @param selection     The SQL WHERE clause used when realize SequencePlaylist.(It could be null. Check
     *                      {@link android.content.ContentProvider#query(android.net.Uri, String[], String, String[],
     *                      String)}.
     * @param selectionArgs You may include ?s in selection, which will be
     *                      replaced by the values from selectionArgs, in order that they appear in the selection.(It
     *                      could be null. Check
     *                      {@link android.content.ContentProvider#query(android.net.Uri, String[], String, String[],
     *                      String)}.
     * @param sortOrder     How to order the rows when realize SequencePlaylist.(It could be null. Check
     *                      {@link android.content.ContentProvider#query(android.net.Uri, String[], String, String[],
     *                      String)}.
     * @param startPosition position where current content is started.
     * @param mediaId       Media id of the target data. (Check {@link SequencePlaylistSeedParams#COLUMN_INDEX_ID}).
     */
    public SequencePlaylistSeedParams(Uri uri, String mimeType, String idColumn, String uriColumn, String selection,
                                      String[] selectionArgs, String sortOrder, int startPosition, int mediaId) {
        // This delegates with a null file name.
        this(uri, mimeType, idColumn, uriColumn, selection, selectionArgs,
                sortOrder, startPosition, mediaId, null);
    }

    public SequencePlaylistSeedParams(Uri uri, String mimeType, String idColumn, String uriColumn, String selection,
                                      String[] selectionArgs, String sortOrder, int startPosition, int mediaId, String fileName) {
        super(uri, mimeType, null, fileName, startPosition, mediaId);
        // Both column names are needed. Otherwise the projection is null, and SequencePlaylist
        // then uses its own default id and data columns.
        if (TextUtils.isEmpty(idColumn) || TextUtils.isEmpty(uriColumn)) {
            mProjection = null;
        } else {
            // The order matters. SequencePlaylist reads the id from index 0 and the path from
            // index 1.
            mProjection = new String[2];
            mProjection[COLUMN_INDEX_ID] = idColumn;
            mProjection[COLUMN_INDEX_URI] = uriColumn;
        }
        mSelection = selection;
        // The array is copied, so later changes by the caller do not affect these params.
        if (selectionArgs != null) {
            mSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length);
        } else {
            mSelectionArgs = null;
        }
        mSortOrder = sortOrder;
    }

    /**
     * Create parameters from a parcel.
     */
    public SequencePlaylistSeedParams(Parcel in) {
        // The read order must match writeToParcel: super first, then projection, selection,
        // selection args and sort order.
        super(in);
        mProjection = in.createStringArray();
        mSelection = in.readString();
        mSelectionArgs = in.createStringArray();
        mSortOrder = in.readString();
    }

    /**{@inheritDoc}
     */
    @Override
    public IPlaylist createPlaylist(Context context) {
        return new SequencePlaylist(context, this);
    }

    /**{@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeStringArray(mProjection);
        dest.writeString(mSelection);
        dest.writeStringArray(mSelectionArgs);
        dest.writeString(mSortOrder);
    }

    /**
     * {@link PlaylistSeedParams#isSameSeedParams(PlaylistSeedParams)}
     */
    @Override
    protected boolean isSameSeedParamsImpl(PlaylistSeedParams param) {
        // The type check guards the cast below.
        if (param.getType() != getType()) {
            return false;
        }
        SequencePlaylistSeedParams instance = (SequencePlaylistSeedParams) param;

        // Arrays.equals compares element by element and treats two null arrays as equal.
        return Arrays.equals(mProjection, instance.getProjection())
                && isSameString(mSelection, instance.getSelection())
                && Arrays.equals(mSelectionArgs, instance.getSelectionArgs())
                && isSameString(mSortOrder, instance.getSortOrder());
    }

    /**
     * Get projection (the columns information).
     *
     * @return The list of columns to put into the cursor. If null all columns are included.
     */
    String[] getProjection() {
        // A copy is returned, so callers cannot change the stored projection.
        return (mProjection == null ? null : Arrays.copyOf(mProjection, mProjection.length));
    }

    /**
     * Get selection (the selecting condition).
     *
     * @return A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself).
     * Passing null will return all rows for the given URI.
     */
    String getSelection() {
        return mSelection;
    }

    /**
     * You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they
     * appear in the selection.
     * The values will be bound as Strings.
     *
     * @return selection arguments.
     */
    String[] getSelectionArgs() {
        return (mSelectionArgs == null ? null : Arrays.copyOf(mSelectionArgs, mSelectionArgs.length));
    }

    /**
     * How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself).
     * Passing null will use the default sort order, which may be unordered.
     *
     * @return The sort order column.
     */
    String getSortOrder() {
        return mSortOrder;
    }

    String getIdColumnName() {
        // These are null when the params were built without both column names.
        return (mProjection == null ? null : mProjection[COLUMN_INDEX_ID]);
    }

    String getUriColumnName() {
        return (mProjection == null ? null : mProjection[COLUMN_INDEX_URI]);
    }

    /**
     * {@inheritDoc}
     * <br/>
     * This implementation returns {@code true}.
     */
    @Override
    public boolean canSequencePlay() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        // isSameSeedParamsImpl compares this value before casting.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOnlineContent(Context context) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAllowRotation(Context context) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScreenCaptureAllowed(Context context) {
        return true;
    }
    
}
