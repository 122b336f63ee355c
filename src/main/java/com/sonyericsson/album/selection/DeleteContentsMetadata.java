/*
 * Holds the id, file path and parent id of one content item; they are set only in the constructor,
 * and this class offers getters but no way to change them.
 */
package com.sonyericsson.album.selection;

public class DeleteContentsMetadata {
    private long mId;
    private String mFilePath;
    private String mParentId;

    public DeleteContentsMetadata(
            long contentsId, String filePath, String parentId) {
        mId = contentsId;
        mFilePath = filePath;
        mParentId = parentId;
    }

    public long getId() {
        return mId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getParentId() {
        return mParentId;
    }
}
