package com.sonyericsson.album.online.socialengine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Utility methods for use with the online service.
 */
public class OnlineServiceUtils {

    /**
     * A list of Columns from Plugin for query
     */
    private static final String[] PLUGIN_PROJECTION = {
            "_id",
            "name",
            "enabled"
    };

    /**
     * Gets the plugin name for an id.
     *
     * @param context The context.
     * @param pluginId The plugin id.
     * @return The plugin name, or an empty string if it could not be found.
     */
    public static String getPluginName(Context context, String pluginId) {
        String displayName = "";
        ContentResolver contentResolver = context.getContentResolver();
        Uri pluginUri = SocialEngineUriBuilder.getPluginUri(pluginId);
        // query may return null, for example when no provider serves the uri; the empty default is
        // then returned.
        Cursor cursor = contentResolver.query(pluginUri, PLUGIN_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                // Only the first row is read; with no rows the result stays the empty string.
                if (cursor.moveToNext()) {
                    // Throws IllegalArgumentException if the result has no "name" column; the
                    // finally block still closes the cursor.
                    int index = cursor.getColumnIndexOrThrow("name");
                    displayName = cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
        }
        return displayName;
    }
}
