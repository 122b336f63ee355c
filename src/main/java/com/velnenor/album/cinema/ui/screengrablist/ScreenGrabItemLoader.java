/*
 * Loads image files that sit directly in one directory from the MediaStore files table, keyed by
 * full path. Each path is split by CinemaContentFileHelper into a directory and a file name, and
 * rows that do not split into at least two parts are skipped. Flag state comes from a project
 * database opened from the directory's parent, whose flagged rows are matched by either file name
 * or media id.
 */
package com.velnenor.album.cinema.ui.screengrablist;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.os.CancellationSignal;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.common.database.SqlOps;
import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;
import com.velnenor.album.cinema.util.MediaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ItemLoader for ScreenGrabItem.
 */
class ScreenGrabItemLoader extends BaseItemLoader<Map<String, ScreenGrabItem>> {

    private static final String SELECTION = SqlOps.concat(SqlOps.concat(
            // Media type is image.
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?",
            " AND ",
            // Path filtering : only files placed directly in the directory.
            MediaStore.Files.FileColumns.DATA + " GLOB ? "),
            " AND ",
            MediaStore.Files.FileColumns.DATA + " NOT GLOB ? ");

    /**
     * Fills the media type placeholder. The two path patterns are appended in the constructor.
     */
    private static final String[] SELECTION_ARGS = new String[]{
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
    };

    private final String mDirectory;
    private String[] mSelectionArgs;

    public ScreenGrabItemLoader(Context context, String directory) {
        super(context, MediaUtils.URI_FILES);
        mDirectory = directory;
        // Glob special characters in the directory are escaped so they match literally. The
        // appended patterns follow the placeholder order after the media type.
        String dir = SqlOps.escapeGlob(mDirectory);
        mSelectionArgs = DatabaseUtils.appendSelectionArgs(
                SELECTION_ARGS, new String[]{dir + "/*" , dir + "/*/*"});
    }

    @Override
    protected Cursor query(Context context, CancellationSignal signal) {
        // A null projection returns all columns, and a null sort order leaves ordering to the
        // provider. The adapter sorts the items itself.
        return ContentResolverCompat.query(getContext().getContentResolver(),
                        MediaUtils.URI_FILES,
                        null,
                        SELECTION,
                        mSelectionArgs,
                        null,
                        signal);
    }

    @Override
    protected Map<String, ScreenGrabItem> readCursor(OptCursor cursor) {
        Map<String, ScreenGrabItem> resultMap = new HashMap<>();
        // An empty result returns before the project database is opened.
        if (cursor.getCount() <= 0) {
            return resultMap;
        }

        Set<String> flaggedIds = getFlaggedContents();

        while (cursor.moveToNext()) {
            long id = cursor.getLong(MediaStore.Files.FileColumns._ID);
            String mimeType = cursor.getString("mime_type");
            String path = cursor.getString(MediaStore.Files.FileColumns.DATA);
            String[] splited = CinemaContentFileHelper.splitContentPath(path);
            // Index 0 is later stored as the project directory and index 1 as the file name, so
            // both must exist.
            if (splited == null || splited.length < 2) {
                continue;
            }
            String title = cursor.getString("title");
            long dateTaken = cursor.getLong("datetaken");
            long dateModified = cursor.getLong("date_modified");
            int width = cursor.getInt("width");
            int height = cursor.getInt("height");
            int orientation = cursor.getInt("orientation");
            // The content Uri comes from the images collection and the media id.
            Uri uri = ContentUris.withAppendedId(MediaUtils.URI_IMAGES, id);
            // getFlaggedContents puts both ids and paths into one set, so a match on either the
            // file name or the id string marks the item.
            boolean flagged = flaggedIds.contains(splited[1]) || flaggedIds.contains(String.valueOf(id));
            resultMap.put(path, new ScreenGrabItem(id, uri, path, splited[0], splited[1], mimeType, title, dateTaken, dateModified, width, height, orientation, flagged));
        }
        return resultMap;
    }

    private Set<String> getFlaggedContents() {

        Set<String> flaggedIds = new HashSet<>();

        // Opened from the parent of the loaded directory. Try-with-resources closes it on every
        // path out of this block.
        try (CinemaProjectDatabaseHelper project = CinemaProjectDatabaseHelper.open(new File(mDirectory).getParent(), false)) {
            // Without a project database, no item is flagged.
            if (project == null) {
                return flaggedIds;
            }

            // Reads only rows with flagged=1 from the files table, and the cursor is closed after
            // the loop.
            try (final OptCursor cursor = new OptCursor(
                    project.query(
                            "files",
                            null,
                            "flagged=1",
                            null,
                            null))) {
                while (cursor.moveToNext()) {
                    // Both the id and the data value of each flagged row go into the same set that
                    // readCursor checks.
                    flaggedIds.add(cursor.getString("_id"));
                    flaggedIds.add(cursor.getString("_data"));
                }
            }
        }
        return flaggedIds;
    }
}
