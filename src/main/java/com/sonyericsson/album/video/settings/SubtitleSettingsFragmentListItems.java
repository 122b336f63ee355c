/*
 * Holds the fixed, ordered table of subtitle setting rows and the set of stored keys whose change
 * should refresh those rows. The table order is the display order, and getIndexFromType maps it to
 * list positions. Text rows turn the current value into display text through
 * SubtitleSettingTextConverter. Colour rows supply the current colour and opacity, and
 * ColorSettingItem draws the swatch from them.
 */
package com.sonyericsson.album.video.settings;

import android.content.Context;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.SubtitleConstants;
import com.sonyericsson.album.video.common.SubtitleSetting;

final class SubtitleSettingsFragmentListItems {
    /**
     * Six rows in order: font, font size, character colour, edge type, edge colour, background
     * colour. Every entry extends SubtitleSettingItem, which the fragment's casts to that type
     * require.
     */
    private static final SubtitleSettingsFragment.ListItem[] SUBTITLE_SETTING_ITEMS =
            new SubtitleSettingsFragment.ListItem[] {
            new SubtitleSettingsFragment.SubtitleSettingItem(
                    R.string.pref_key_sbt_font_style,
                    R.string.mv_settings_sbt_font_style_txt,
                    SubtitleSettingItemFragment.SettingType.FONT) {
                @Override
                String getSelectedItemString(Context context, SubtitleSetting setting) {
                    return SubtitleSettingTextConverter.getFontText(context, setting.getFont());
                }
            },
            new SubtitleSettingsFragment.SubtitleSettingItem(
                    R.string.pref_key_sbt_font_size,
                    R.string.mv_settings_sbt_font_size_txt,
                    SubtitleSettingItemFragment.SettingType.FONT_SIZE) {
                @Override
                String getSelectedItemString(Context context, SubtitleSetting setting) {
                    return SubtitleSettingTextConverter
                            .getPenSizeText(context, setting.getPenSize());
                }

            },
            new SubtitleSettingsFragment.ColorSettingItem(
                    R.string.pref_key_sbt_font_color,
                    R.string.mv_settings_sbt_font_color_txt,
                    SubtitleSettingItemFragment.SettingType.CHARACTOR_COLOR) {
                @Override
                SubtitleConstants.Color getCurrentColor(SubtitleSetting subtitleSetting) {
                    return subtitleSetting.getFgColor();
                }

                @Override
                SubtitleConstants.Opacity getCurrentOpacity(SubtitleSetting subtitleSetting) {
                    return subtitleSetting.getFgOpacity();
                }
            },
            new SubtitleSettingsFragment.SubtitleSettingItem(
                    R.string.pref_key_sbt_edge_type,
                    R.string.mv_settings_sbt_edge_type_txt,
                    SubtitleSettingItemFragment.SettingType.EDGE_TYPE) {
                @Override
                String getSelectedItemString(Context context, SubtitleSetting setting) {
                    return SubtitleSettingTextConverter.getEdgeTypeText(context,
                            setting.getEdgeType());
                }
            },
            new SubtitleSettingsFragment.ColorSettingItem(
                    R.string.pref_key_sbt_edge_color,
                    R.string.mv_settings_sbt_edge_color_txt,
                    SubtitleSettingItemFragment.SettingType.EDGE_COLOR) {
                @Override
                SubtitleConstants.Color getCurrentColor(SubtitleSetting subtitleSetting) {
                    return subtitleSetting.getEdgeColor();
                }

                @Override
                SubtitleConstants.Opacity getCurrentOpacity(SubtitleSetting subtitleSetting) {
                    // Edge colour has no stored opacity, so its swatch is always drawn solid.
                    return SubtitleConstants.Opacity.SOLID;
                }
            },
            new SubtitleSettingsFragment.ColorSettingItem(
                    R.string.pref_key_sbt_background_color,
                    R.string.mv_settings_sbt_back_color_txt,
                    SubtitleSettingItemFragment.SettingType.BACKGROUND_COLOR) {
                @Override
                SubtitleConstants.Color getCurrentColor(SubtitleSetting subtitleSetting) {
                    return subtitleSetting.getBgColor();
                }

                @Override
                SubtitleConstants.Opacity getCurrentOpacity(SubtitleSetting subtitleSetting) {
                    return subtitleSetting.getBgOpacity();
                }
            },
    };

    private SubtitleSettingsFragmentListItems() {
    }

    /**
     * Matches raw stored keys rather than the preference key resources. The custom-values switch
     * key is included, so toggling it also refreshes every row. Any other key, and null, gives
     * false.
     */
    static boolean contains(String key) {
        return "is_enabled_subtitle_custom_values_prefs".equals(key)
                || "subtitle_fg_color".equals(key)
                || "subtitle_bg_color".equals(key)
                || "subtitle_edge_color".equals(key)
                || "subtitle_fg_opacity".equals(key)
                || "subtitle_bg_opacity".equals(key)
                || "subtitle_pensize".equals(key)
                || "subtitle_font".equals(key)
                || "subtitle_edge_type".equals(key);
    }

    /**
     * Returns the same array instance on every call, so callers must not modify it.
     */
    static SubtitleSettingsFragment.ListItem[] getItems() {
        return SUBTITLE_SETTING_ITEMS;
    }
}
