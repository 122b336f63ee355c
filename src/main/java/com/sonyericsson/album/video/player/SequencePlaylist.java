/*
 * SequencePlaylist queries a content provider with the URI, projection, selection, arguments and
 * sort order taken from the seed params, and serves the resulting cursor as a navigable playlist
 * whose current row is the current item. open() must run first: most cursor-backed methods throw
 * IllegalStateException until it has, and close() releases the cursor so open() may be called
 * again. open() places the cursor at the start position, then checks that row against the
 * requested file path and database id and searches the cursor when they differ. Projection column
 * 0 is always read as the id and column 1 as the file path.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.Logger;

import java.io.File;
import java.util.Arrays;

/**
 * This class is a MediaPlaylist which refers to a MediaProvider's directory content.
 * This class is immutable except {@link #open()} and {@link #close()}.
 */
class SequencePlaylist implements IPlaylist {

    /**
     * Fallback projection used when the seed gives none; its order matters because index 0 is read
     * as the id and index 1 as the path.
     */
    private static final String[] PROJECTION = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA
    };

    private final Context mContext;
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final int mStartPosition;
    private final int mDataBaseId;
    private final String mMimeType;

    // current items
    private Cursor mCursor;

    private final String mData;

    SequencePlaylist(Context context, SequencePlaylistSeedParams sourceSeedParams) {
        if (context == null || sourceSeedParams == null) {
            throw new IllegalArgumentException("null parameter is not allowed");
        }
        mContext = context;
        mUri = sourceSeedParams.getUri();
        mSelection = sourceSeedParams.getSelection();
        String[] projection = sourceSeedParams.getProjection();
        if (projection != null && projection.length > 0) {
            // Copied so that later changes to the caller's array cannot alter the query.
            mProjection = Arrays.copyOf(projection, projection.length);
        } else {
            mProjection = PROJECTION;
        }
        String[] selectionArgs = sourceSeedParams.getSelectionArgs();
        if (selectionArgs != null) {
            mSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length);
        } else {
            mSelectionArgs = null;
        }
        mSortOrder = sourceSeedParams.getSortOrder();
        mStartPosition = sourceSeedParams.getStartPosition();
        mDataBaseId = sourceSeedParams.getDataBaseId();
        mMimeType = sourceSeedParams.getMimeType();
        mData = sourceSeedParams.getData();
    }

    @Override
    public void open() throws PlaylistOpenException {
        // A second open() without close() lands in the else branch and throws
        // IllegalStateException.
        if (mCursor == null) {
            try {
                // Any exception from the query is wrapped as PlaylistOpenException; a null cursor
                // falls through to the empty branch below.
                mCursor = mContext.getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
            } catch (Exception e) {
                Logger.e("query failed");
                throw new PlaylistOpenException("Could'nt fetch the playlist source.", e);
            }
            if (mCursor != null && mCursor.getCount() > 0) {
                // An out-of-range start position, such as 5 on a three-row cursor, fails to move,
                // so the first row is used instead.
                if (!mCursor.moveToPosition(mStartPosition)) {
                    mCursor.moveToFirst();
                }
                // The path at the chosen row is compared with the requested path to confirm the
                // start position really points at that file.
                String localData = mCursor.getString(mCursor.getColumnIndex(mProjection[1]));
                if (!TextUtils.isEmpty(mData)) {
                    if (mData.equals(localData)) {
                        int dataBaseID = mCursor.getInt(mCursor.getColumnIndex(mProjection[0]));
                        // An id of -1 means no id was requested, so a matching path alone is
                        // accepted.
                        if (mDataBaseId != -1 && mDataBaseId != dataBaseID) {
                            // The helper returns 0 when the id is absent, so on a non-empty cursor
                            // this usually lands on the first row instead of throwing.
                            if (!mCursor.moveToPosition(getDataBasePosition(mDataBaseId))) {
                                close();
                                throw new PlaylistOpenException("No items in playlist.");
                            }
                        }
                    } else {
                        // The row at the start position holds another file, so every row is
                        // searched for the requested path; if none matches, row 0 is used.
                        if (!mCursor.moveToPosition(getDataPosition(mData))) {
                            close();
                            throw new PlaylistOpenException("No items in playlist.");
                        }
                    }
                } else {
                    // With no requested path, only the database id decides whether the cursor must
                    // be moved.
                    int dataBaseID = mCursor.getInt(mCursor.getColumnIndex(mProjection[0]));
                    if (mDataBaseId != -1 && mDataBaseId != dataBaseID) {
                        if (!mCursor.moveToPosition(getDataBasePosition(mDataBaseId))) {
                            close();
                            throw new PlaylistOpenException("No items in playlist.");
                        }
                    }
                }
            } else {
                // A null or zero-row cursor is closed before throwing, which leaves the playlist
                // reported as not opened.
                close();
                throw new PlaylistOpenException("Playlist source is empty.");
            }
        } else {
            throw new IllegalStateException("Already opened");
        }
    }

    @Override
    public void close() {
        // Repeated calls are harmless, and clearing the field lets open() run again.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public boolean isOpened() {
        return (mCursor != null);
    }

    @Override
    public Uri getUri() {
        if (mCursor != null) {
            // Reads the path column of the current row.
            String realPath = mCursor.getString(mCursor.getColumnIndex(mProjection[1]));
            if (realPath != null) {
                // A value already carrying the file scheme is parsed as it is; a plain path such
                // as /sdcard/a.mp4 is wrapped by Uri.fromFile into a file URI.
                if (realPath.startsWith("file://")) {
                    return Uri.parse(realPath);
                }
                return Uri.fromFile(new File(realPath));
            }
            return null;
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    @Override
    public Uri getContentUri() {
        if (mCursor != null) {
            // Once opened this always returns null; only the open state is checked.
            return null;
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public int getPosition() {
        if (mCursor != null) {
            return mCursor.getPosition();
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    @Override
    public void setPosition(int position) {
        if (mCursor != null) {
            // The bounds come from the cursor count: with three rows, positions 0 to 2 are
            // accepted and anything else throws.
            if (0 <= position && position < getCount()) {
                mCursor.moveToPosition(position);
            } else {
                throw new IndexOutOfBoundsException("position is invalid");
            }
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    @Override
    public int getCount() {
        if (mCursor != null) {
            return mCursor.getCount();
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    @Override
    public boolean isOnlineContent() {
        if (mCursor != null) {
            //Playlist do not support online content.
            return false;
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    @Override
    public String getData() {
        // Returns the same path column that getUri() converts into a URI.
        return mCursor.getString(mCursor.getColumnIndex(mProjection[1]));
    }

    @Override
    public String getTitle() {
        //Playlist do not need part of title.
        return null;
    }

    @Override
    public long getDuration() {
        //Playlist do not need part of duration.
        return -1;
    }

    @Override
    public boolean next() {
        if (mCursor != null) {
            // Returns false at the last row, leaving the cursor past the end.
            return mCursor.moveToNext();
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    @Override
    public boolean prev() {
        if (mCursor != null) {
            return mCursor.moveToPrevious();
        } else {
            throw new IllegalStateException("Not opened");
        }
    }

    /**
     * Get data base id position by the given source params.
     * <br/>
     * If there is no such id in cursor, it will just return 0.
     */
    private int getDataBasePosition(int dataBaseId) {
        // Rewinds to before the first row so that moveToNext() visits every row from 0.
        if (mCursor.moveToPosition(-1)) {
            // When mCursor.moveToPosition(-1) return true.
            return 0;
        }
        // Stays 0 when no row matches; the cursor is then left past the end until the caller moves
        // it.
        int result = 0;
        while (mCursor.moveToNext()) {
            int localDataId = mCursor.getInt(mCursor.getColumnIndex(mProjection[0]));
            if (dataBaseId == localDataId) {
                result = mCursor.getPosition();
                break;
            }
        }
        return result;
    }

    /**
     * Get data position by the given source params.
     * <br/>
     * If there is no such data in cursor, it will just return 0.
     */
    private int getDataPosition(String data) {
        if (mCursor.moveToPosition(-1)) {
            // When mCursor.moveToPosition(-1) return true.
            return 0;
        }
        // Same fallback of 0 as the id search; equals is called on the requested path, so rows
        // with a null path never match.
        int result = 0;
        while (mCursor.moveToNext()) {
            String localData = mCursor.getString(mCursor.getColumnIndex(mProjection[1]));
            if (data.equals(localData)) {
                result = mCursor.getPosition();
                break;
            }
        }
        return result;
    }

    @Override
    public PlaylistSeed getOneContentPlaylistSeed() {
        // Builds a one-item seed from the current row; the title is always null here.
        return PlaylistSeed.createOneContentPlaylistSeed(getUri(), getMimeType(), getTitle(), getData());
    }
}
