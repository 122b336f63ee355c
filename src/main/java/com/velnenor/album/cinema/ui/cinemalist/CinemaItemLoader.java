/*
 * Reads cinema video rows from the media-store query in CinemaListDataRepository and turns each
 * row into a CinemaItem keyed by file path. The flag state comes from a separate project database,
 * opened once per read. Its flagged rows are matched against each video's content id or media id.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.os.CancellationSignal;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.MediaUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class gets cinema video files information.
 */
class CinemaItemLoader extends BaseItemLoader<Map<String, CinemaItem>> {

    /**
     * Constructs {@link CinemaItemLoader}.
     * @param context context
     */
    public CinemaItemLoader(Context context) {
        super(context, MediaUtils.URI_FILES);
    }

    @Override
    protected Cursor query(Context context, CancellationSignal signal) {
        // The context parameter is ignored; the loader's own context is used.
        return CinemaListDataRepository.query(getContext(), signal);
    }

    @Override
    protected Map<String, CinemaItem> readCursor(OptCursor cursor) {

        Map<String, CinemaItem> items = new HashMap<>();

        // An empty cursor returns at once, without opening the project database.
        if (cursor.getCount() <= 0) {
            return items;
        }

        // Find flagged files.
        Set<String> flaggedFiles = getFlaggedContents();

        // Read a cinema list cursor.
        while (cursor.moveToNext()) {

            long id            = cursor.getLong("_id");
            String filePath    = cursor.getString("_data");

            // Get each item information.
            String[] values = CinemaContentFileHelper.splitContentPath(filePath);
            // Rows whose path does not split into at least two parts are skipped; the first two
            // parts are the project id and the content id.
            if (values == null || values.length < 2) {
                continue;
            }
            String projectId  = values[0];
            String contentId  = values[1];

            String mimeType   = cursor.getString("mime_type");
            String title      = cursor.getString("title");
            long dateTaken    = cursor.getLong("datetaken");
            long dateModified = cursor.getLong("date_modified");
            int width         = cursor.getInt("width");
            int height        = cursor.getInt("height");
            long duration     = cursor.getLong("duration");

            Uri uri = ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, id);

            // Check if this content is flagged.
            boolean flagged = flaggedFiles.contains(contentId)
                    || flaggedFiles.contains(String.valueOf(id));

            // An item is flagged when the flagged set holds its content id or its media id as a
            // string.
            CinemaItem item = new CinemaItem(
                    id, uri, filePath, projectId, contentId, mimeType, title,
                    dateTaken, dateModified, width, height, duration, flagged);
            // If two rows share a path, the later row replaces the earlier one.
            items.put(filePath, item);
        }

        return items;
    }

    private Set<String> getFlaggedContents() {

        Set<String> result = new HashSet<>();

        // A null helper yields an empty set; try-with-resources skips closing a null resource and
        // closes the helper and cursor otherwise.
        try (CinemaProjectDatabaseHelper helper = CinemaProjectDatabaseHelper.open(
                Constants.CINEMA_DIR, false)) {

            if (helper == null) {
                return result;
            }

            try (OptCursor cursor = new OptCursor(
                    helper.query("files", null, "flagged=1", null, null))) {

                while (cursor.moveToNext()) {
                    // Both the id and the path of each flagged row go into one set, so a match on
                    // either value counts.
                    result.add(cursor.getString("_id"));
                    result.add(cursor.getString("_data"));
                }
            }
        }

        return result;
    }
}
