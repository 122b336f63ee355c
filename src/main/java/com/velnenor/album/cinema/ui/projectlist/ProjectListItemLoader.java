/*
 * Queries project rows through ProjectListDataRepository and turns each row into a
 * ProjectListItem. The items are returned in a map keyed by the project bucket name. query
 * supplies the cursor and readCursor converts it row by row.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.os.CancellationSignal;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.album.cinema.util.MediaUtils;

import java.util.HashMap;
import java.util.Map;

class ProjectListItemLoader extends BaseItemLoader<Map<String, ProjectListItem>> {

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public ProjectListItemLoader(Context context) {
        super(context, MediaUtils.URI_FILES);
    }

    @Override
    protected Cursor query(Context context, CancellationSignal signal) {
        return ProjectListDataRepository.query(getContext(), false, signal);
    }

    @Override
    protected Map<String, ProjectListItem> readCursor(OptCursor cursor) {
        Map<String, ProjectListItem> results = new HashMap<>();

        while (cursor.moveToNext()) {
            String projectDir = cursor.getString("project_bucket_name");

            String projectDirDisplayName =
                    cursor.getString("project_bucket_display_name");
            String latestDataPath = cursor.getString("latest_data");
            String latestDataType = cursor.getString("latest_data_mime_type");
            int latestDataOrientation = cursor.getInt("latest_data_orientation");

            long latestDataTimestamp = cursor.getLong("latest_data_date_taken");
            // If date taken is missing or not positive, the timestamp falls back to date modified
            // times 1000 (1500 becomes 1500000), so every item still has a time to sort by.
            if (latestDataTimestamp <= 0) {
                latestDataTimestamp = cursor.getLong("latest_data_date_modified") * 1000;
            }

            int numberOfClips = cursor.getInt("number_of_clips");
            int numberOfScreenGrabs = cursor.getInt("number_of_screen_grabs");


            // If a bucket name repeats, the later row overwrites the earlier one in the map.
            results.put(projectDir, new ProjectListItem(projectDir, projectDirDisplayName, latestDataPath, latestDataType, latestDataOrientation, latestDataTimestamp, numberOfClips, numberOfScreenGrabs));
        }
        return results;
    }
}
