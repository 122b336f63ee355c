/*
 * Loads the picker's items by querying ProjectListDataRepository and turning each cursor row into
 * a ProjectPickerItem keyed by its bucket name. Before the rows are read, the map also gets a
 * placeholder item for creating a new project. Its Long.MAX_VALUE timestamp makes the adapter's
 * newest-first order put it at the top.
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

/**
 * ItemLoader for ProjectPickerItem.
 */
class ProjectPickerItemLoader extends BaseItemLoader<Map<String, ProjectPickerItem>> {

    public ProjectPickerItemLoader(Context context) {
        super(context, MediaUtils.URI_FILES);
    }

    @Override
    protected Cursor query(Context context, CancellationSignal signal) {
        // The cancellation signal is passed through, so a cancelled load can stop the query.
        return ProjectListDataRepository.query(getContext(), true, signal);
    }

    @Override
    protected Map<String, ProjectPickerItem> readCursor(final OptCursor cursor) {
        Map<String, ProjectPickerItem> _result = new HashMap<>();
        // Added before any cursor row, so the result holds the new-project entry even when the
        // query returns no rows.
        _result.put("", createNewProjectPickerItem());
        while (cursor.moveToNext()) {
            String project_bucket_name = cursor.getString("project_bucket_name");
            String project_bucket_display_name = cursor.getString("project_bucket_display_name");
            String latest_data = cursor.getString("latest_data");
            String latest_data_mime_type = cursor.getString("latest_data_mime_type");
            long latest_data_date_taken = cursor.getLong("latest_data_date_taken");
            // Date taken of zero or less counts as missing. The modified date is then multiplied
            // by 1000 to get milliseconds, so 1500000000 becomes 1500000000000.
            if (latest_data_date_taken <= 0) {
                latest_data_date_taken = cursor.getLong("latest_data_date_modified") * 1000;
            }
            int number_of_clips = cursor.getInt("number_of_clips");
            int number_of_screen_grabs = cursor.getInt("number_of_screen_grabs");
            // Keyed by bucket name, so a later row with the same name replaces an earlier one.
            _result.put(project_bucket_name, new ProjectPickerItem(project_bucket_name, project_bucket_display_name, latest_data, latest_data_mime_type, latest_data_date_taken, number_of_clips, number_of_screen_grabs, false));
        }
        return _result;
    }

    private ProjectPickerItem createNewProjectPickerItem() {
        // Long.MAX_VALUE beats every real timestamp under the adapter's descending compare. The
        // empty fields and the true flag make the row show the new-project layout.
        return new ProjectPickerItem("","", "", "", Long.MAX_VALUE, 0, 0, true);
    }
}
