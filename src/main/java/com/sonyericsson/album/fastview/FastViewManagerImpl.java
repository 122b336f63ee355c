/*
 * Decodes an image through BitmapFactory; in a debuggable build, a debug setting read from a
 * content provider can replace the result with a one-pixel red bitmap.
 */
package com.sonyericsson.album.fastview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.sonyericsson.album.common.util.preferences.Preferences;
import com.sonyericsson.album.debug.AlbumDebugSettingContract;

public final class FastViewManagerImpl {

    public Bitmap getBitmap(Context context, Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFullscreenBitmap(context, uri);

        // FLAG_DEBUGGABLE is read from the running application's info; when it is clear, the
        // preference query is skipped and the decoded bitmap is returned as is.
        boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable) {
            boolean isColored = false;
            // Any exception while building the Uri or querying leaves isColored false, so the
            // decoded bitmap is kept.
            try {
                String key = "fastview_change_color";
                Uri uriDebug = Preferences.getContentUri(AlbumDebugSettingContract.AUTHORITY, key);
                try (Cursor cursor = context.getContentResolver().query(uriDebug, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // The first column of the first row is read as an int, and any non-zero
                        // value turns the override on.
                        isColored = cursor.getInt(0) != 0;
                    }
                }
            } catch (Exception ignored) {
            }

            if (isColored) {
                // Replaces the decoded bitmap, even when that was null, with a 1x1 ARGB_8888
                // bitmap filled red.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawColor(Color.RED);
            }
        }
        return bitmap;
    }
}
