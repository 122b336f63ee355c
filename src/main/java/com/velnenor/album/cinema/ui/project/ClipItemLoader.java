/*
 * Loads a project's video clips from the media store into a map keyed by file path. query first
 * resolves the project directory's file path, then selects video files lying directly inside it.
 * readCursor reads the project's flagged entries once per load, then builds one ClipItem per row,
 * skipping rows whose path cannot be split into at least two parts. A clip is marked flagged when
 * the project database lists either its relative name or its media id.
 */
package com.velnenor.album.cinema.ui.project;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.os.CancellationSignal;

import com.velnenor.album.cinema.common.database.NullCursor;
import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.common.database.SqlOps;
import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;
import com.velnenor.album.cinema.util.MediaUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ClipItemLoader
        extends BaseItemLoader<Map<String, ClipItem>> {
    /**
     * Three placeholders: the media type, then a pattern every path must match, then a pattern
     * that must not match.
     */
    private static final String SELECTION = SqlOps.concat(SqlOps.concat(
            "media_type=?", " AND ", "_data GLOB ? "), " AND ",
            "_data NOT GLOB ? ");
    /**
     * Only the media-type argument is fixed here; query appends the two path patterns for each
     * load.
     */
    private static final String[] SELECTION_ARGS
            = new String[] {String.valueOf(FileColumns.MEDIA_TYPE_VIDEO)};
    private final Uri mProjectDirectoryUri;

    public ClipItemLoader(Context context, Uri projectDirectoryUri) {
        super(context, MediaUtils.URI_FILES);
        mProjectDirectoryUri = projectDirectoryUri;
    }

    @Override
    protected Cursor query(Context context, CancellationSignal cancellationSignal) {
        String projectPath = MediaUtils.getDirectoryMediaItemData(getContext(), mProjectDirectoryUri);
        if (projectPath == null) {
            // Without a resolvable directory path, the media store is never queried and an empty
            // placeholder cursor is returned.
            return new NullCursor();
        }
        // Files directly under the project directory, excluding deeper nested ones.
        String[] selectionArgs = DatabaseUtils.appendSelectionArgs(SELECTION_ARGS,
                new String[] {SqlOps.escapeGlob(projectPath) + "/*",
                        SqlOps.escapeGlob(projectPath) + "/*/*"});
        // GLOB's * also matches "/", so the second pattern is what drops nested files. For "/p/A",
        // "/p/A/c.mp4" is kept and "/p/A/s/c.mp4" is excluded. Escaping makes glob characters in
        // the directory name match literally.
        return ContentResolverCompat.query(getContext().getContentResolver(),
                MediaUtils.URI_FILES, null, SELECTION, selectionArgs, null,
                cancellationSignal);
    }

    @Override
    protected Map<String, ClipItem> readCursor(OptCursor cursor) {
        Map<String, ClipItem> items = new HashMap<>();

        // An empty result returns an empty map without opening the project database.
        if (cursor.getCount() <= 0) {
            return items;
        }

        // Read once per load and shared by every row below.
        Set<String> flaggedContents = getFlaggedContents();

        while (cursor.moveToNext()) {
            long id = cursor.getLong(BaseColumns._ID);
            String filePath = cursor.getString(MediaColumns.DATA);
            String[] relativePath = CinemaContentFileHelper.splitContentPath(filePath);

            // Rows whose path does not split into at least two parts are skipped, since both parts
            // are needed for the item and the flag lookup.
            if (relativePath == null || relativePath.length < 2) {
                continue;
            }

            String mimeType = cursor.getString(MediaColumns.MIME_TYPE);
            String title = cursor.getString(MediaColumns.TITLE);
            long dateTaken = cursor.getLong(Video.VideoColumns.DATE_TAKEN);
            long dateModified = cursor.getLong(MediaColumns.DATE_MODIFIED);
            int width = cursor.getInt(MediaColumns.WIDTH);
            int height = cursor.getInt(MediaColumns.HEIGHT);
            long duration = cursor.getLong(Video.VideoColumns.DURATION);
            Uri contentUri = ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, id);
            // The set mixes ids and paths from the project database, so a clip matches on either
            // its second path part or its media id as a string.
            boolean flagged = (flaggedContents.contains(relativePath[1])
                    || flaggedContents.contains(String.valueOf(id)));

            // Keyed by full file path, the same value the adapter uses as the clip thumbnail cache
            // key.
            items.put(filePath, new ClipItem(
                    id,
                    contentUri,
                    filePath,
                    relativePath[0],
                    relativePath[1],
                    mimeType,
                    title,
                    dateTaken,
                    dateModified,
                    width,
                    height,
                    duration,
                    flagged));
        }

        return items;
    }

    /**
     * An unresolvable directory or a database that does not open gives an empty set, so no clip is
     * flagged. try-with-resources closes the cursor and the database.
     */
    private Set<String> getFlaggedContents() {
        Set<String> flaggedContents = new HashSet<>();

        String projectPath = MediaUtils.getDirectoryMediaItemData(getContext(), mProjectDirectoryUri);
        if (projectPath == null) {
            return flaggedContents;
        }

        try (CinemaProjectDatabaseHelper database
                     = CinemaProjectDatabaseHelper.open(projectPath, false)) {
            if (database == null) {
                return flaggedContents;
            }

            try (OptCursor cursor = new OptCursor(
                    database.query("files",
                            null, "flagged=1", null, null))) {
                // Both columns of each flagged row go into one set, which is why a clip can match
                // on either value.
                while (cursor.moveToNext()) {
                    flaggedContents.add(cursor.getString("_id"));
                    flaggedContents.add(cursor.getString("_data"));
                }
            }
        }

        return flaggedContents;
    }
}
