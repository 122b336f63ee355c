/*
 * Tints this app's entry in the recent-tasks screen with the primary color resource, and does
 * nothing below API 21, where task descriptions do not exist.
 */
package com.sonyericsson.album.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.album.R;

public class ColorRecentUtils {

    private ColorRecentUtils() {
    }

    public static void applyColorToRecentView(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(activity, R.color.material_primary_color);
            // Null label and icon leave the task's own label and icon; only the color changes.
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null, null, color);
            activity.setTaskDescription(td);
        }
    }
}
