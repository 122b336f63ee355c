/*
 * Static helpers that give the subtitle settings screen its string ids, its confirmation and
 * preview text, and its action bar title. They also report whether custom settings apply to a
 * stream.
 */
package com.sonyericsson.album.video.settings;

import android.app.Activity;
import android.content.Context;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ActionBarWrapper;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;

/**
 * Utils for subtitle settings.
 */
public class SubtitleSettingsUtils {
    public static int getTitleStringId() {
        return R.string.mv_settings_subtitle_settings_txt;
    }

    public static int getUseCustomSummaryStringId() {
        return R.string.mv_settings_sbt_enable_custom_sub_txt;
    }

    public static String getUseCustomConfirmationString(Context context) {
        return context.getString(
                R.string.mv_dialog_body_custom_value_not_reflect_txt);
    }

    /**
     * Returns true only for non-null metadata that has a closed caption file or an SRT. Null
     * metadata gives false.
     */
    public static boolean isAvailableCustomSettings(StreamMetadata streamMetadata) {
        boolean isAvailable = false;
        if (streamMetadata != null) {
            isAvailable = streamMetadata.hasClosedCaptionFile()
                    || streamMetadata.hasSrt();
        }
        return isAvailable;
    }

    /**
     * Joins two sample lines with a newline. A null context gives an empty string.
     */
    public static String getPreviewString(Context context) {
        final String SUBTITLE_PREVIEW_DELIM = "\n";
        StringBuilder sb = new StringBuilder();
        if (context != null) {
            sb.append(context.getString(R.string.mv_settings_sbt_sample_message_hello_txt));
            sb.append(SUBTITLE_PREVIEW_DELIM);
            sb.append(context.getString(R.string.mv_settings_sbt_sample_message_txt));
        }
        return sb.toString();
    }

    /**
     * Does nothing when the activity is null or no action bar wrapper is available.
     */
    public static void setActionBarTitle(Activity activity, int stringId) {
        if (activity == null) {
            return;
        }
        String title = activity.getString(stringId);
        ActionBarWrapper wrapper = ActionBarWrapper.get(activity);
        if (wrapper != null) {
            wrapper.setTitle(title);
        }
    }

}
