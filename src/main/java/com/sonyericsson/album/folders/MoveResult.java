package com.sonyericsson.album.folders;

import com.sonyericsson.album.list.Album;

/**
 * Wraps the result of a {@code MoveTask}.
 */
public class MoveResult {

    /**
     * All fields are final, so a result never changes after construction.
     */
    private final MoveTask.StatusCode mStatusCode;
    private final Album mAlbum;
    private final int mCompletedCount;
    private final String mFolderName;
    private final int mFailedCount;

    /**
     * The shorter constructors fill unused fields with null or 0 and delegate to the full
     * constructor.
     */
    MoveResult(MoveTask.StatusCode statusCode) {
        this(null, statusCode, 0, 0, null);
    }

    MoveResult(MoveTask.StatusCode statusCode, int failedCount) {
        this(null, statusCode, 0, failedCount, null);
    }

    MoveResult(MoveTask.StatusCode statusCode, int completedCount, String folderName) {
        this(null, statusCode, completedCount, 0, folderName);
    }

    MoveResult(Album album, MoveTask.StatusCode statusCode,
            int completedCount, String folderName) {
        this(album, statusCode, completedCount, 0, folderName);
    }

    /**
     * Full constructor. The other constructors all end here, so any new field must be added here.
     */
    MoveResult(Album album, MoveTask.StatusCode statusCode,
            int completedCount, int failedCount, String folderName) {
        mAlbum = album;
        mStatusCode = statusCode;
        mCompletedCount = completedCount;
        mFailedCount = failedCount;
        mFolderName = folderName;
    }

    /**
     * Retrieves the status code of the move operation.
     *
     * @return The {@code MoveTask} status code.
     */
    public MoveTask.StatusCode getStatusCode() {
        return mStatusCode;
    }

    /**
     * Retrieves the album associated with this move result, or {@code null} if there is none.
     *
     * @return The album or {@code null}.
     */
    public Album getAlbum() {
        return mAlbum;
    }

    /**
     * Retrieves the completed move operation count associated with this move
     * result.
     *
     * @return The completed move count.
     */
    public int getCompletedCount() {
        return mCompletedCount;
    }

    /**
     * Returns the failed move operation count associated with this move
     * result. This will be the number of items that were not moved.
     *
     * @return The failed move count.
     */
    public int getFailedCount() {
        return mFailedCount;
    }

    /**
     * Retrieves the name of the destination folder associated with this move result.
     * @return The name of destination folder, or {@code null} if not applicable.
     */
    public String getFolderName() {
        return mFolderName;
    }

}
