/*
 * Runs in the background and writes each given video's cinema flag into the project database that
 * holds its file. Each file path is split into a project part, which opens the database, and an
 * entry part, which together with the MediaStore id names the row to update.
 */
package com.sonyericsson.album.video.database;

import android.content.ContentUris;
import android.os.AsyncTask;

import com.sonyericsson.album.video.common.PathUtils;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;

import java.io.File;

/**
 * A task to set the cinema flag.
 */
public class CinemaFlagUpdateTask extends AsyncTask<VideoMetadata, Void, Void> {
    @Override
    protected Void doInBackground(VideoMetadata... videoMetadata) {
        if (videoMetadata == null || videoMetadata.length == 0) {
            return null;
        }
        for (VideoMetadata item : videoMetadata) {
            if (item != null) {
                File contentFile = PathUtils.getFile(item.getUri());
                if (contentFile == null) {
                    continue;
                }
                String[] split = CinemaContentFileHelper.splitContentPath(contentFile.getAbsolutePath());
                // With fewer than two parts there is no project and entry to address, so only this
                // item is skipped and the loop goes on.
                if (split == null || split.length < 2) {
                    // It is not managed by Cinema Pro, therefore cannot set the flag.
                    continue;
                }
                // parseId reads the trailing numeric segment of the MediaStore URI, so a URI
                // ending in /42 gives 42.
                long id = ContentUris.parseId(item.getMediaStoreUri());
                boolean isFlagged = item.getCinemaFlagged();
                // open may return null, which is checked before use; try-with-resources closes the
                // helper after each item.
                try (CinemaProjectDatabaseHelper cinemaDbHelper
                             = CinemaProjectDatabaseHelper.open(split[0], true)) {
                    if (cinemaDbHelper != null) {
                        cinemaDbHelper.setFlagged(id, split[1], isFlagged);
                    }
                }
            }
        }
        return null;
    }
}
