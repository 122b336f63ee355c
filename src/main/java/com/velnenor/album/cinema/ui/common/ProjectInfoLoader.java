/*
 * Loads a ProjectInfo from the given config file on a background thread through LazyLoader, and
 * reads the file only when storage permission is granted, so a null result covers missing
 * permission as well as an unreadable or malformed file.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.util.PermissionUtils;

import java.io.File;

public class ProjectInfoLoader extends LazyLoader<ProjectInfo> {
    private final File mConfigFile;

    public ProjectInfoLoader(@NonNull Context context, File configFile) {
        super(context);
        this.mConfigFile = configFile;
    }

    @Override // com.velnenor.album.cinema.common.app.LazyLoader
    protected ProjectInfo doInBackground() {
        if (PermissionUtils.hasStoragePermission(getContext())) {
            return ProjectInfo.loadFrom(this.mConfigFile);
        }
        return null;
    }
}
