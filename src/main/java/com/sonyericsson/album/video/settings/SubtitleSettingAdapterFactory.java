/*
 * Builds the single-choice list adapters for the subtitle settings: pen size, font, edge type, and
 * foreground, background and edge color. Each factory method returns an anonymous
 * PreferenceAdapter subclass over a fixed item list and fills in its hooks. Selecting a row writes
 * the item through UserSetting under a setting key. The initial selection is read from the stored
 * SubtitleSetting, row labels come from SubtitleSettingTextConverter, and
 * buildChangedSettingWithItem derives a changed setting through the setting's builder. The three
 * color adapters also draw a color swatch in each row, and the font adapter renders each row in
 * its own typeface.
 */
package com.sonyericsson.album.video.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.SubtitleConstants.Color;
import com.sonyericsson.album.video.common.SubtitleConstants.EdgeType;
import com.sonyericsson.album.video.common.SubtitleConstants.Font;
import com.sonyericsson.album.video.common.SubtitleConstants.PenSize;
import com.sonyericsson.album.video.common.SubtitleSetting;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.settings.SubtitleSettingItemFragment.PreferenceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory for creating {@link android.widget.ListAdapter}.
 * These adapters will show single choice items.
 */
final class SubtitleSettingAdapterFactory {

    /**
     * All Color values except NONE, built once and shared by the foreground and edge color
     * adapters, so those two lists never offer NONE; the background adapter uses the full
     * Color.values() list instead.
     */
    private static final List<Color> COLOR_LIST_WITHOUT_NONE;

    static {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
        // remove below would throw UnsupportedOperationException on it.
        COLOR_LIST_WITHOUT_NONE = new ArrayList<>(Arrays.asList(Color.values()));
        // Enum constants are unique, so removing the first match leaves every other color in
        // declaration order.
        COLOR_LIST_WITHOUT_NONE.remove(Color.NONE);
    }

    /**
     * Not instantiable; only the static factory methods are used.
     */
    private SubtitleSettingAdapterFactory() {
        // Empty
    }

    /**
     * Creates the adapter shoving the pensizes.
     * @param context the context to use
     * @return the adapter
     */
    static PreferenceAdapter<PenSize> createAdapterForPenSize(final Context context) {
        // Plain single-choice rows, with every PenSize listed in declaration order.
        return new PreferenceAdapter<PenSize>(context,
                R.layout.subtitle_settings_single_choice_listitem,
                Arrays.asList(PenSize.values())) {

            @Override
            void onItemSelected(PenSize item) {
                // Persists the chosen size under the "subtitle_pensize" key; the other adapters
                // follow the same pattern, each with its own key.
                UserSetting.getInstance(context).writePenSizeAsync(
                        "subtitle_pensize", item);
            }

            @Override
            PenSize getInitialSelectedItem() {
                // Reads the currently stored setting so the list opens with the saved value
                // checked.
                return UserSetting.getInstance(context).getSubtitleSetting().getPenSize();
            }

            @Override
            String getItemText(Context context, PenSize item) {
                return SubtitleSettingTextConverter.getPenSizeText(context, item);
            }

            @Override
            SubtitleSetting buildChangedSettingWithItem(
                    SubtitleSetting subtitleSetting, PenSize item) {
                // Derives the changed setting from the given one through its builder, replacing
                // the pen size with the chosen item.
                return subtitleSetting.buildUpon().setPenSize(item).build();
            }
        };
    }

    /**
     * Creates the adapter showing the foreground colors.
     * @param context the context to use
     * @return the adapter
     */
    static PreferenceAdapter<Color> createAdapterForFgColor(final Context context) {
        // Uses the color row layout, which holds both the oval swatch and the separate NONE
        // drawable that setColorCircleOnItem switches between.
        return new PreferenceAdapter<Color>(context,
                R.layout.subtitle_setting_color_listitem,
                COLOR_LIST_WITHOUT_NONE) {

            @Override
            void onItemSelected(Color item) {
                UserSetting.getInstance(context).writeColorAsync(
                        "subtitle_fg_color", item);
            }

            @Override
            Color getInitialSelectedItem() {
                return UserSetting.getInstance(context).getSubtitleSetting().getFgColor();
            }

            @Override
            String getItemText(Context context, Color item) {
                return SubtitleSettingTextConverter.getColorText(context, item);
            }

            @TargetApi(21)
            @Override
            void onViewBound(View view, Color item) {
                // Lets the base adapter bind the row first, then adds the swatch on top of that
                // binding.
                super.onViewBound(view, item);
                setColorCircleOnItem(view, R.id.row_select_item_shape, item);
            }

            @Override
            SubtitleSetting buildChangedSettingWithItem(
                    SubtitleSetting subtitleSetting, Color item) {
                return subtitleSetting.buildUpon().setFgColor(item).build();
            }
        };
    }

    /**
     * Creates the adapter with the background colors.
     * @param context the context to use
     * @return the adapter
     */
    static PreferenceAdapter<Color> createAdapterForBgColor(final Context context) {
        // The background list keeps NONE, so its NONE row shows the none drawable instead of a
        // colored oval.
        return new PreferenceAdapter<Color>(context,
                R.layout.subtitle_setting_color_listitem,
                Arrays.asList(Color.values())) {

            @Override
            void onItemSelected(Color item) {
                // Written under "subtitle_bg_color", while the foreground and edge colors use
                // their own keys through the same writeColorAsync call.
                UserSetting.getInstance(context).writeColorAsync(
                        "subtitle_bg_color", item);
            }

            @Override
            Color getInitialSelectedItem() {
                return UserSetting.getInstance(context).getSubtitleSetting().getBgColor();
            }

            @Override
            String getItemText(Context context, Color item) {
                return SubtitleSettingTextConverter.getColorText(context, item);
            }

            @TargetApi(21)
            @Override
            void onViewBound(View view, Color item) {
                super.onViewBound(view, item);
                setColorCircleOnItem(view, R.id.row_select_item_shape, item);
            }

            @Override
            SubtitleSetting buildChangedSettingWithItem(
                    SubtitleSetting subtitleSetting, Color item) {
                return subtitleSetting.buildUpon().setBgColor(item).build();
            }
        };
    }

    /**
     * Creates the adapter with the fonts.
     * @param context the context to use
     * @return the adapter
     */
    static PreferenceAdapter<Font> createFontAdapter(final Context context) {
        // Font rows share the plain single-choice layout, and onViewBound then changes only their
        // typeface.
        return new PreferenceAdapter<Font>(context,
                R.layout.subtitle_settings_single_choice_listitem,
                Arrays.asList(Font.values())) {

            @Override
            void onItemSelected(Font item) {
                UserSetting.getInstance(context).writeFontAsync(
                        "subtitle_font", item);
            }

            @Override
            Font getInitialSelectedItem() {
                return UserSetting.getInstance(context).getSubtitleSetting().getFont();
            }

            @Override
            String getItemText(Context context, Font item) {
                return SubtitleSettingTextConverter.getFontText(context, item);
            }

            @Override
            SubtitleSetting buildChangedSettingWithItem(SubtitleSetting subtitleSetting,
                                                        Font item) {
                return subtitleSetting.buildUpon().setFont(item).build();
            }

            @TargetApi(21)
            @Override
            void onViewBound(View view, Font item) {
                super.onViewBound(view, item);
                // override the current text setting to change the font-face for that
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                // DEFAULT has no asset file, so it gets the system normal typeface. Without the
                // else branch, a reused row view would keep the typeface of the font it showed
                // before.
                if (!Font.DEFAULT.equals(item)) {
                    // Fonts are loaded from the app's assets under "fonts/". For example, a font
                    // whose mFileName is "a.ttf" loads "fonts/a.ttf", and a new Typeface is
                    // created on every bind.
                    AssetManager am = view.getContext().getAssets();
                    tv.setTypeface(Typeface.createFromAsset(
                            am, "fonts/" + item.mFileName));
                } else {
                    tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }
        };
    }

    /**
     * Creates the adapter with the edge types.
     * @param context the context to use
     * @return the adapter
     */
    static PreferenceAdapter<EdgeType> createAdapterForEdgeType(final Context context) {
        // Every EdgeType is listed, including NONE, which gets the shared "none" label from the
        // text converter.
        return new PreferenceAdapter<EdgeType>(context,
                R.layout.subtitle_settings_single_choice_listitem,
                Arrays.asList(EdgeType.values())) {

            @Override
            void onItemSelected(EdgeType item) {
                UserSetting.getInstance(context).writeEdgeTypeAsync(
                        "subtitle_edge_type", item);
            }

            @Override
            EdgeType getInitialSelectedItem() {
                return UserSetting.getInstance(context).getSubtitleSetting().getEdgeType();
            }

            @Override
            String getItemText(Context context, EdgeType item) {
                return SubtitleSettingTextConverter.getEdgeTypeText(context, item);
            }

            @Override
            SubtitleSetting buildChangedSettingWithItem(
                    SubtitleSetting subtitleSetting, EdgeType item) {
                return subtitleSetting.buildUpon().setEdgeType(item).build();
            }
        };
    }

    /**
     * Creates the adapter with the edge colors.
     * @param context the context to use
     * @return the adapter
     */
    static PreferenceAdapter<Color> createAdapterForEdgeColor(final Context context) {
        // Like the foreground list, the edge color list is built from COLOR_LIST_WITHOUT_NONE, so
        // NONE cannot be chosen here.
        return new PreferenceAdapter<Color>(context,
                R.layout.subtitle_setting_color_listitem,
                COLOR_LIST_WITHOUT_NONE) {

            @Override
            void onItemSelected(Color item) {
                UserSetting.getInstance(context).writeColorAsync(
                        "subtitle_edge_color", item);
            }

            @Override
            Color getInitialSelectedItem() {
                return UserSetting.getInstance(context).getSubtitleSetting().getEdgeColor();
            }

            @Override
            String getItemText(Context context, Color item) {
                return SubtitleSettingTextConverter.getColorText(context, item);
            }

            @TargetApi(21)
            @Override
            void onViewBound(View view, Color item) {
                super.onViewBound(view, item);
                setColorCircleOnItem(view, R.id.row_select_item_shape, item);
            }

            @Override
            SubtitleSetting buildChangedSettingWithItem(
                    SubtitleSetting subtitleSetting, Color item) {
                return subtitleSetting.buildUpon().setEdgeColor(item).build();
            }
        };
    }

    /**
     * Shows either a colored oval or the NONE drawable in a row. The oval's view is given by
     * viewId, and the NONE view is always looked up by R.id.row_select_none_item_shape.
     */
    @TargetApi(21)
    private static void setColorCircleOnItem(final View itemView, final int viewId,
            final Color backgroundColor) {

        final View colorCircleItem = itemView.findViewById(viewId);
        final View noneCircleItem = itemView.findViewById(R.id.row_select_none_item_shape);
        // Rows whose layout lacks either view are left untouched, so the method is harmless on
        // other layouts.
        if (colorCircleItem == null || noneCircleItem == null) {
            return;
        }

        // mutate() gives this view its own drawable state, so setting the color does not change
        // other rows that load the same background resource. The cast requires the background to
        // be a GradientDrawable.
        final GradientDrawable colorCircleItemOval =
                (GradientDrawable) colorCircleItem.getBackground().mutate();
        if (Color.NONE.equals(backgroundColor)) {
            //'none' has different drawable, hide 'color oval' and display none drawable.
            noneCircleItem.setVisibility(View.VISIBLE);
            // The oval is GONE rather than INVISIBLE, so it takes no space while the none drawable
            // is shown.
            colorCircleItem.setVisibility(View.GONE);
        } else {
            //display color oval
            noneCircleItem.setVisibility(View.GONE);
            // mValue is passed directly as the fill color int.
            colorCircleItemOval.setColor(backgroundColor.mValue);
            // Visibility is set on both views in each branch because a reused row may still carry
            // the state left by a NONE item.
            colorCircleItem.setBackground(colorCircleItemOval.mutate());
            colorCircleItem.setVisibility(View.VISIBLE);
        }
    }
}
