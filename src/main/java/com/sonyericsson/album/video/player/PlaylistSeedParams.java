/*
 * Holds the fields common to every playlist seed type: content uri, mime type, title, data path,
 * start position and database id. Subclasses supply the type tag, the per-type capabilities, the
 * playlist itself and their own equality check, which isSameSeedParams runs only after all common
 * fields match. The parcel form is the type int followed by the common fields in a fixed order,
 * and the Parcel constructor reads them back in that same order after the caller has already
 * consumed the type.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

public abstract class PlaylistSeedParams {

    /** Content uri */
    private final Uri mUri;

    /** Content mimeType */
    private final String mMimeType;

    /** Content title */
    private final String mTitle;

    /** Content data path */
    private String mData;

    /**
     * Start position and database id, like mData, are not final because setStartPosition and
     * updateStartPosition change them after construction.
     */
    private int mStartPosition;

    private int mDatabaseId;

    protected PlaylistSeedParams(Uri uri, String mimeType, String title,
            String data, int startPosition, int dataBaseId) {
        mUri = uri;
        mMimeType = mimeType;
        mTitle = title;
        mData = data;
        mStartPosition = startPosition;
        mDatabaseId = dataBaseId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, minus the leading type int; a null
     * or empty uri string becomes a null uri.
     */
    protected PlaylistSeedParams(Parcel in) {
        String uri = in.readString();
        if (TextUtils.isEmpty(uri)) {
            mUri = null;
        } else {
            mUri = Uri.parse(uri);
        }
        mMimeType = in.readString();
        mTitle = in.readString();
        mData = in.readString();
        mStartPosition = in.readInt();
        mDatabaseId = in.readInt();
    }

    public abstract boolean canSequencePlay();

    public abstract int getType();

    public abstract boolean isOnlineContent(Context context);

    /** Returns if allowing screen rotation. */
    public abstract boolean isAllowRotation(Context context);

    /** Returns if allowing screen capture. */
    public abstract boolean isScreenCaptureAllowed(Context context);

    public abstract IPlaylist createPlaylist(Context context);

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getType());
        // A null uri is written as a null string, which the Parcel constructor turns back into a
        // null uri.
        out.writeString((mUri == null ? null : mUri.toString()));
        out.writeString(mMimeType);
        out.writeString(mTitle);
        out.writeString(mData);
        out.writeInt(mStartPosition);
        out.writeInt(mDatabaseId);
    }

    public Uri getUri() {
        return mUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getData() {
        return mData;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public int getDataBaseId() {
        return mDatabaseId;
    }

    /**
     * A start position of -1 means keep the current one, while the database id is always replaced;
     * for example setStartPosition(-1, 42) keeps the position and sets the id to 42.
     */
    public void setStartPosition(int startPosition, int databaseId) {
        if (startPosition != -1) {
            mStartPosition = startPosition;
        }
        mDatabaseId = databaseId;
    }

    /**
     * Unlike setStartPosition, this always replaces the position, but replaces the id only when
     * the current id is not -1 and the data only when the current data is non-empty. With a
     * current id of -1, updateStartPosition(5, 42, path) sets the position to 5 and leaves the id
     * at -1.
     */
    public void updateStartPosition(int position, int baseId, String data) {
        if (mDatabaseId != -1) {
            mDatabaseId = baseId;
        }
        if (!TextUtils.isEmpty(mData)) {
            mData = data;
        }
        mStartPosition = position;
    }

    /**
     * Two nulls count as equal and a single null as different; otherwise Uri.equals decides.
     */
    protected boolean isSameUri(Uri mine, Uri other) {
        boolean isSame = false;
        if ((mine == null) && (other == null)) {
            isSame = true;
        } else if ((mine != null) && (other != null)) {
            isSame = mine.equals(other);
        }
        return isSame;
    }

    /**
     * Handles nulls the same way: two nulls match, and a null on only one side does not.
     */
    protected boolean isSameString(String mine, String other) {
        boolean isSame = false;
        if ((mine == null) && (other == null)) {
            isSame = true;
        } else if (mine != null) {
            isSame = mine.equals(other);
        }
        return isSame;
    }

    /**
     * Null gives false. The type and all six common fields must match before the subclass hook is
     * asked, so subclasses only need to compare their own extra fields.
     */
    final boolean isSameSeedParams(PlaylistSeedParams params) {
        boolean sameParam = true;

        if (params == null) {
            return false;
        }

        Uri uri = getUri();
        String mimeType = getMimeType();
        String title = getTitle();
        String data = getData();
        int startPosition = getStartPosition();
        int startId = getDataBaseId();

        if (getType() != params.getType()
                || !isSameUri(uri, params.getUri())
                || !isSameString(mimeType, params.getMimeType())
                || !isSameString(title, params.getTitle())
                || !isSameString(data, params.getData())
                || startPosition != params.getStartPosition()
                || startId != params.getDataBaseId()) {
            sameParam = false;
        }

        if (sameParam) {
            sameParam = isSameSeedParamsImpl(params);
        }

        return sameParam;
    }

    /**
     * By override this method, subClass can compare their own parameters.
     * @param param PlaylistSeedParams to be compared.
     * @return true if the subclass specific parameters are the same.
     */
    protected abstract boolean isSameSeedParamsImpl(PlaylistSeedParams param);
}
