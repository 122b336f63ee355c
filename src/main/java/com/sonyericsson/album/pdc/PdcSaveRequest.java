/*
 * Collects the files of one PDC save and derives two paths from them: each file's folder becomes
 * the parent directory, and that folder's parent becomes the save directory. Every added file must
 * share both paths with the first one recorded. For /x/g/a.jpg the parent is /x/g and the save
 * directory is /x.
 */
package com.sonyericsson.album.pdc;

import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.ItemSaveRequest;

import java.io.File;

/**
 * This is an implementation of {@link ItemSaveRequest} for PDC items.
 *
 */
public class PdcSaveRequest extends ItemSaveRequest {

    private static final int DEFAULT_CAPACITY = 4;

    private String mSaveDirPath;
    private String mParentDirPath;

    /**
     * Default constructor.
     */
    PdcSaveRequest() {
        super(DEFAULT_CAPACITY);
    }

    @Override
    public void onItemAdded(AlbumItem item) {
        String saveFilePath = item.getFileUri();
        // An item with no file URI is logged and contributes no paths.
        if (TextUtils.isEmpty(saveFilePath)) {
            Logger.e("Invalid item to save : " + item);
            return;
        }
        File file = new File(saveFilePath);
        File parentFolder = file.getParentFile();
        if (parentFolder == null) {
            Logger.e("Invalid parent directory : " + file);
            return;
        }

        String parentDirPath = parentFolder.getAbsolutePath();
        // The first valid item fixes the path, and later items are compared against it by
        // throwIfNotEquals.
        if (TextUtils.isEmpty(mParentDirPath)) {
            mParentDirPath = parentDirPath;
        } else {
            throwIfNotEquals(mParentDirPath, parentDirPath);
        }

        File saveFolder = parentFolder.getParentFile();
        // A file directly under the root has a parent but no grandparent, which leaves
        // mSaveDirPath unset.
        if (saveFolder == null) {
            Logger.e("Invalid save directory : " + file);
            return;
        }

        String saveDirPath = saveFolder.getAbsolutePath();
        if (TextUtils.isEmpty(mSaveDirPath)) {
            mSaveDirPath = saveDirPath;
        } else {
            throwIfNotEquals(mSaveDirPath, saveDirPath);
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

    @Override
    public boolean isSaveDirectoryAvailable() {
        return !TextUtils.isEmpty(mSaveDirPath);
    }
}
