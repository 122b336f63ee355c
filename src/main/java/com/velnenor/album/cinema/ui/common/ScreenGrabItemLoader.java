/*
 * Queries the media store's files table for rows directly inside a project's SCREEN_GRABS folder
 * and reduces them to one ScreenGrabItem holding the newest file and the row count. The folder
 * comes either from a project path or from a directory Uri that is resolved to a path. query
 * builds the cursor, and readCursor turns its first row into the item.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.os.CancellationSignal;

import com.velnenor.album.cinema.common.database.NullCursor;
import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.common.database.SqlOps;
import com.velnenor.album.cinema.util.FileUtils;
import com.velnenor.album.cinema.util.MediaUtils;

public class ScreenGrabItemLoader extends BaseItemLoader<ScreenGrabItem> {
    /**
     * "*" together with COUNT(*) returns each grouped row's columns plus the number of rows in its
     * group.
     */
    private static final String[] PROJECTION = {"*", "COUNT(*)"};
    // Closes the provider's WHERE parenthesis to append a GROUP BY / HAVING that keeps the newest row per bucket
    private static final String SELECTION = SqlOps.concat(SqlOps.concat("media_type=?", " AND ", "_data GLOB ? "), " AND ", "_data NOT GLOB ? ")
            + ") GROUP BY bucket_id HAVING ( MAX (_id)=_id";
    /**
     * This argument fills media_type=?; query appends the two glob patterns after it, matching the
     * order of the placeholders.
     */
    private static final String[] SELECTION_ARGS = {String.valueOf(1)};
    /**
     * Newest first, so the cursor's first row is the group with the highest _id.
     */
    private static final String SORT_ORDER = "_id DESC ";
    /**
     * Each constructor sets one of these two fields and leaves the other null;
     * getScreenGrabDirectory tries the path first.
     */
    private final String mProjectDirectory;
    private final Uri mProjectDirectoryUri;

    public ScreenGrabItemLoader(Context context, String projectDirectory) {
        super(context, MediaUtils.URI_FILES);
        this.mProjectDirectoryUri = null;
        this.mProjectDirectory = projectDirectory;
    }

    public ScreenGrabItemLoader(Context context, Uri projectDirectoryUri) {
        super(context, MediaUtils.URI_FILES);
        this.mProjectDirectoryUri = projectDirectoryUri;
        this.mProjectDirectory = null;
    }

    @Override
    protected Cursor query(Context context, CancellationSignal cancellationSignal) {
        String screenGrabPath = getScreenGrabDirectory();
        if (screenGrabPath == null) {
            // If no folder can be determined, no query is made.
            return new NullCursor();
        }
        screenGrabPath = SqlOps.escapeGlob(screenGrabPath);
        // With folder /p/SCREEN_GRABS, the file /p/SCREEN_GRABS/a.jpg matches the first pattern
        // but not the second, so it is kept. /p/SCREEN_GRABS/x/b.jpg matches both, because GLOB's
        // * also matches "/", so it is excluded. Only direct children are counted.
        String[] selectionArgs = DatabaseUtils.appendSelectionArgs(SELECTION_ARGS, new String[]{screenGrabPath + "/*", screenGrabPath + "/*/*"});
        ContentResolver resolver = getContext().getContentResolver();
        return ContentResolverCompat.query(resolver, MediaUtils.URI_FILES, PROJECTION, SELECTION, selectionArgs, SORT_ORDER, cancellationSignal);
    }

    @Override // com.velnenor.album.cinema.ui.common.BaseItemLoader
    protected ScreenGrabItem readCursor(OptCursor cursor) {
        // The folder is computed again here; for the Uri form this is another lookup and can give
        // null.
        String screenGrabPath = getScreenGrabDirectory();
        // An empty cursor still yields an item keyed by the folder, with a null file, orientation
        // 0 and count 0.
        if (cursor.moveToFirst()) {
            String screenGrabFilePath = cursor.getString("_data");
            int orientation = cursor.getInt("orientation");
            int numberOfScreenGrabs = cursor.getInt("COUNT(*)");
            return new ScreenGrabItem(screenGrabFilePath, orientation, numberOfScreenGrabs, screenGrabPath);
        }
        return new ScreenGrabItem(null, 0, 0, screenGrabPath);
    }

    private String getScreenGrabDirectory() {
        if (this.mProjectDirectory != null) {
            return FileUtils.concat(this.mProjectDirectory, "SCREEN_GRABS");
        }
        if (this.mProjectDirectoryUri != null) {
            String bucketDirectory = MediaUtils.getDirectoryMediaItemData(getContext(), this.mProjectDirectoryUri);
            if (bucketDirectory == null) {
                return null;
            }
            return FileUtils.concat(bucketDirectory, "SCREEN_GRABS");
        }
        return null;
    }
}
