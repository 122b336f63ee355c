/*
 * Derives, from each item added for saving, the folder it sits in (the parent path) and that
 * folder's parent (the save directory). The first valid item fixes both paths, and each later item
 * is compared to them through throwIfNotEquals. Items with an empty URI or no parent folder are
 * logged and skipped.
 */
package com.sonyericsson.album.burst;

import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.ItemSaveRequest;

import java.io.File;

/**
 * The ManualBurstSaveRequest class.
 * Make a request to save items and delete temporary items.
 */
public class ManualBurstSaveRequest extends ItemSaveRequest {
    private String mParentDirPath;
    private String mSaveDirPath;

    /**
     * Example: /a/b/burst/1.jpg gives the parent /a/b/burst and the save directory /a/b. The
     * parent is recorded before the grandparent is checked, so an item one level below the root
     * sets the parent path but leaves the save directory unset.
     */
    @Override
    public void onItemAdded(AlbumItem saveItem) {
        String uri = saveItem.getFileUri();
        if (TextUtils.isEmpty(uri)) {
            Logger.e("Invalid item to save : " + saveItem);
            return;
        }
        File uriFile = new File(uri);
        File parentFile = uriFile.getParentFile();
        if (parentFile == null) {
            Logger.e("Invalid parent directory : " + uriFile);
            return;
        }
        String parentPath = parentFile.getAbsolutePath();
        if (TextUtils.isEmpty(mParentDirPath)) {
            mParentDirPath = parentPath;
        } else {
            throwIfNotEquals(mParentDirPath, parentPath);
        }
        File grandParentFile = parentFile.getParentFile();
        if (grandParentFile == null) {
            Logger.e("Invalid save directory : " + uriFile);
            return;
        }
        String grandParentPath = grandParentFile.getAbsolutePath();
        if (TextUtils.isEmpty(mSaveDirPath)) {
            mSaveDirPath = grandParentPath;
        } else {
            throwIfNotEquals(mSaveDirPath, grandParentPath);
        }
    }

    @Override
    public String getParentDirectoryPath() {
        return mParentDirPath;
    }

    @Override
    public String getSaveDirectoryPath() {
        return mSaveDirPath;
    }

    /**
     * Only the save directory decides availability, so this can be false while a parent path is
     * already set.
     */
    @Override
    public boolean isSaveDirectoryAvailable() {
        return !TextUtils.isEmpty(mSaveDirPath);
    }
}
