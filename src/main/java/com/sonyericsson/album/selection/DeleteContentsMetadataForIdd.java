/*
 * Gathers diagnostics about a delete from repeated setter calls; IddDeleteInformationEvent later
 * copies them out. Setters differ in how they merge values. The before-state flags and the
 * child-entry flag stick once false, and the after-state flags stick once true. The null-parent
 * count keeps its first positive value, and the plain fields keep the last value written. Boolean
 * flags stay null until first set, so a reader can tell unreported from false.
 */
package com.sonyericsson.album.selection;

public class DeleteContentsMetadataForIdd {

    private Boolean mIsMediaStoreContentBefore;
    private Boolean mIsSomcMediaStoreContentBefore;
    /**
     * Stays null until a positive count arrives, so zero and negative counts never mark it as set.
     */
    private Integer mNullParentCount;
    private long mParentId;
    private String mStorageName;
    private Boolean mHasChildEntry;
    private Boolean mIsFileSystemContentBefore;
    private int mDeletedCount = 0;
    private Boolean mIsFileSystemContentAfter;
    private Boolean mIsMediaStoreContentAfter;
    private String mSqliteExceptionMessage;

    void setNullParentCount(int nullParentCount) {
        // First positive value wins: calls with 0, 3, then 5 leave 3.
        if (mNullParentCount == null && nullParentCount > 0) {
            mNullParentCount = nullParentCount;
        }
    }

    int getNullParentCount() {
        // An unset count reads as 0 rather than null.
        return mNullParentCount == null ? 0 : mNullParentCount;
    }

    void setIsMediaStoreContentBefore(boolean isMediaStoreContentBefore) {
        // Only null or true is replaced, so false latches: true, false, true ends false.
        if (mIsMediaStoreContentBefore == null || mIsMediaStoreContentBefore) {
            mIsMediaStoreContentBefore = isMediaStoreContentBefore;
        }
    }

    Boolean isMediaStoreContentBefore() {
        return mIsMediaStoreContentBefore;
    }

    void setIsSomcMediaStoreContentBefore(boolean isSomcMediaStoreContentBefore) {
        if (mIsSomcMediaStoreContentBefore == null || mIsSomcMediaStoreContentBefore) {
            mIsSomcMediaStoreContentBefore = isSomcMediaStoreContentBefore;
        }
    }

    Boolean isSomcMediaStoreContentBefore() {
        return mIsSomcMediaStoreContentBefore;
    }

    void setStorageName(String storageName) {
        // Plain overwrite where the last call wins; the parent id below works the same way and
        // reads 0 if never set.
        mStorageName = storageName;
    }

    String getStorageName() {
        return mStorageName;
    }

    void setParentId(long parentId) {
        mParentId = parentId;
    }

    long getParentId() {
        return mParentId;
    }

    void setHasChildEntry(boolean hasChildEntry) {
        // Same false latch as the before-state flags.
        if (mHasChildEntry == null || mHasChildEntry) {
            mHasChildEntry = hasChildEntry;
        }
    }

    Boolean hasChildEntry() {
        return mHasChildEntry;
    }

    void setIsFileSystemContentBefore(boolean isFileSystemContentBefore) {
        if (mIsFileSystemContentBefore == null || mIsFileSystemContentBefore) {
            mIsFileSystemContentBefore = isFileSystemContentBefore;
        }
    }

    Boolean isFileSystemContentBefore() {
        return mIsFileSystemContentBefore;
    }

    void setDeletedCount(int deletedCount) {
        // Overwritten, not summed; the last count passed is what gets reported.
        mDeletedCount = deletedCount;
    }

    int getDeletedCount() {
        return mDeletedCount;
    }

    void setIsFileSystemContentAfter(boolean isFileSystemContentAfter) {
        // Only null or false is replaced, so true latches: once reported true it is never cleared
        // by a later false.
        if (mIsFileSystemContentAfter == null || !mIsFileSystemContentAfter) {
            mIsFileSystemContentAfter = isFileSystemContentAfter;
        }
    }

    Boolean isFileSystemContentAfter() {
        return mIsFileSystemContentAfter;
    }

    void setIsMediaStoreContentAfter(boolean isMediaStoreContentAfter) {
        if (mIsMediaStoreContentAfter == null || !mIsMediaStoreContentAfter) {
            mIsMediaStoreContentAfter = isMediaStoreContentAfter;
        }
    }

    Boolean isMediaStoreContentAfter() {
        return mIsMediaStoreContentAfter;
    }

    void setSqliteExceptionMessage(String sqliteExceptionMessage) {
        // Keeps the latest message, and a null argument clears an earlier one.
        mSqliteExceptionMessage = sqliteExceptionMessage;
    }

    String getSqliteExceptionMessage() {
        return mSqliteExceptionMessage;
    }

}
