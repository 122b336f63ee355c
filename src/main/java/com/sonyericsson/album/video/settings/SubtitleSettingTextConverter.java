package com.sonyericsson.album.video.settings;

import android.content.Context;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.SubtitleConstants.Color;
import com.sonyericsson.album.video.common.SubtitleConstants.EdgeType;
import com.sonyericsson.album.video.common.SubtitleConstants.Font;
import com.sonyericsson.album.video.common.SubtitleConstants.PenSize;

/**
 * Helper class used to retrieve the correct string resource for the different subtitle settings.
 */
final class SubtitleSettingTextConverter {

    private SubtitleSettingTextConverter() {
        // empty
    }

    /**
     * Returns the correct string resource for the color.
     * @param context the context to retrieve the string resource through
     * @param item the color
     * @return the resource string
     * @throws IllegalArgumentException if the color is not supported
     */
    static String getColorText(Context context, Color item) {
        int resId;
        // A switch on a null enum throws NullPointerException before any case is reached.
        switch (item) {
            case NONE:
                // Color.NONE and EdgeType.NONE share the same "none" string.
                resId = R.string.mv_settings_sbt_none_txt;
                break;
            case RED:
                resId = R.string.mv_settings_sbt_color_red_txt;
                break;
            case BLUE:
                resId = R.string.mv_settings_sbt_color_blue_txt;
                break;
            case GREEN:
                resId = R.string.mv_settings_sbt_color_green_txt;
                break;
            case YELLOW:
                resId = R.string.mv_settings_sbt_color_yellow_txt;
                break;
            case CYAN:
                resId = R.string.mv_settings_sbt_color_cyan_txt;
                break;
            case MAGENTA:
                resId = R.string.mv_settings_sbt_color_magenta_txt;
                break;
            case WHITE:
                resId = R.string.mv_settings_sbt_color_white_txt;
                break;
            case BLACK:
                resId = R.string.mv_settings_sbt_color_black_txt;
                break;
            // Reached only by a Color constant with no case above. A new constant needs its own
            // case and string, or binding its row throws.
            default:
                throw new
                        IllegalArgumentException("Color(" + item.name()
                        + ") does not have name resource!");
        }
        return context.getString(resId);
    }

    /**
     * Returns the correct string resource for the pen size.
     * @param context the context to retrieve the string resource through
     * @param item the pen size
     * @return the resource string
     * @throws IllegalArgumentException if the pen size is not supported
     */
    static String getPenSizeText(Context context, PenSize item) {
        int resId;
        switch (item) {
            // STANDARD maps to the "normal" font size text.
            case STANDARD:
                resId = R.string.mv_settings_sbt_fontsize_normal_txt;
                break;
            case SMALL:
                resId = R.string.mv_settings_sbt_fontsize_small_txt;
                break;
            case LARGE:
                resId = R.string.mv_settings_sbt_fontsize_large_txt;
                break;
            default:
                // Reached only by a PenSize constant with no case above.
                throw new
                        IllegalArgumentException("PenSize(" + item.name()
                        + ") does not have name resource!");
        }
        return context.getString(resId);
    }

    /**
     * Returns the correct string resource for the font.
     * @param context the context to retrieve the string resource through
     * @param item the font
     * @return the resource string
     * @throws IllegalArgumentException if the font is not supported
     */
    static String getFontText(Context context, Font item) {
        int resId;
        switch (item) {
            // DEFAULT uses the generic default text, not a font name.
            case DEFAULT:
                resId = R.string.mv_settings_sbt_default_txt;
                break;
            case MONO_WITH_SERIF:
                resId = R.string.mv_settings_sbt_fontname_mono_with_serif_txt;
                break;
            case PROP_WITH_SERIF:
                resId = R.string.mv_settings_sbt_fontname_prop_with_serif_txt;
                break;
            case MONO_WITHOUT_SERIF:
                resId = R.string.mv_settings_sbt_fontname_mono_without_serif_txt;
                break;
            case PROP_WITHOUT_SERIF:
                resId = R.string.mv_settings_sbt_fontname_prop_without_serif_txt;
                break;
            case CASUAL:
                resId = R.string.mv_settings_sbt_fontname_casual_txt;
                break;
            case CURSIVE:
                resId = R.string.mv_settings_sbt_fontname_cursive_txt;
                break;
            case SMALL_CAPTIONS:
                resId = R.string.mv_settings_sbt_fontname_smallcaptions_txt;
                break;
            default:
                // Reached only by a Font constant with no case above. Each new font needs both a
                // case here and an asset file for the adapter.
                throw new
                        IllegalArgumentException("Font(" + item.name()
                        + ") does not have name resource!");
        }
        return context.getString(resId);
    }

    /**
     * Returns the correct string resource for the edge type.
     * @param context the context to retrieve the string resource through
     * @param item the edge type
     * @return the resource string
     * @throws IllegalArgumentException if the edge type is not supported
     */
    static String getEdgeTypeText(Context context, EdgeType item) {
        int resId;
        switch (item) {
            case NONE:
                resId = R.string.mv_settings_sbt_none_txt;
                break;
            case DEPRESSED:
                resId = R.string.mv_settings_sbt_edgetype_depressed_txt;
                break;
            case RAISED:
                resId = R.string.mv_settings_sbt_edgetype_raised_txt;
                break;
            // RIGHT_SHADOW is shown with the drop shadow text.
            case RIGHT_SHADOW:
                resId = R.string.mv_settings_sbt_edgetype_dropshadow_txt;
                break;
            case UNIFORM:
                resId = R.string.mv_settings_sbt_edgetype_uniform_txt;
                break;
            default:
                // Reached only by an EdgeType constant with no case above.
                throw new
                        IllegalArgumentException("EdgeType(" + item.name()
                        + ") does not have name resource!");
        }
        return context.getString(resId);
    }

}
