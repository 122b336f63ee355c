/*
 * Shows the subtitle settings screen as a preference list: a switch that turns custom subtitle
 * values on or off, plus one row per subtitle attribute built from the shared item table. Each row
 * shows its current value as text or a colour swatch, and it is enabled only while custom values
 * are on. Clicking a row opens the detail page: in a right pane on tablets, or as a new page in
 * the main container on phones. A UserSetting listener is registered in onViewCreated and removed
 * in onDestroyView; it refreshes the rows, the switch and the tablet highlight when stored values
 * change. Turning custom values on goes through a confirmation dialog, and the dialog performs the
 * write itself.
 */
package com.sonyericsson.album.video.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.FragmentController;
import com.sonyericsson.album.video.common.SubtitleConstants;
import com.sonyericsson.album.video.common.SubtitleSetting;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.settings.SubtitleSettingItemFragment.SettingType;

/**
 * This class display subtitle settings fragment.
 *
 */
public class SubtitleSettingsFragment extends PreferenceFragment {
    /**
     * Fragment tag.
     */
    public static final String FRAGMENT_TAG = "SubtitleSettingsFragment";
    /**
     * Bundle key used for both the creation arguments and the saved state, so onCreate can read
     * either source the same way.
     */
    private static final String KEY_SETTING_TYPE = "key_setting_type";
    /**
     * Offset added to an item's array index to get its position in the tablet list view. It is
     * also the fallback position when no item matches.
     */
    private static final int DEFAULT_HIGHLIGHT_INDEX = 3;
    /**
     * Setting type whose detail page is shown or highlighted. It is updated on row clicks and,
     * when state is saved, from the right pane.
     */
    private SettingType mType;
    private UserSetting mUserSetting;
    /**
     * Set only on tablets in onViewCreated. It stays null on phones, which makes
     * highlightPreference return immediately there.
     */
    private ListView mListView;
    /**
     * Static array shared with every instance of this fragment, so the same item objects serve all
     * of them.
     */
    private final ListItem[] mItems = SubtitleSettingsFragmentListItems.getItems();

    private final UserSetting.UserSettingListener mUserSettingListener = new UserSetting.UserSettingListener() {
        @Override
        public void onSharedPreferenceChanged(String key) {
            // The switch key leads to both branches, because contains() also matches it. A switch
            // change therefore re-syncs the highlight and the switch and also refreshes every row.
            if ("is_enabled_subtitle_custom_values_prefs".equals(key)) {
                highlightPreference();
                updateSubtitleSettingAvailability();
            }
            if (SubtitleSettingsFragmentListItems.contains(key)) {
                notifyChange();
            }
        }
    };

    /**
     * One row of the settings list: resource ids for the preference key string and the title, plus
     * hooks for enablement, binding and clicks. The base hooks keep the row enabled and do nothing
     * on bind or click.
     */
    static class ListItem {
        final int mKeyId;
        final int mTextId;

        ListItem(int keyId, int textId) {
            mKeyId = keyId;
            mTextId = textId;
        }

        boolean isEnabled(Context context) {
            return true;
        }

        void onViewBound(View view) {
        }

        void onClicked(Activity activity) {
        }
    }

    /**
     * Returns a {@link SubtitleSettingsFragment} instance created with the arguments.
     *
     * @param type Setting item type.
     * @return A {@link SubtitleSettingsFragment} instance.
     */
    public static SubtitleSettingsFragment newInstance(SettingType type) {
        SubtitleSettingsFragment f = new SubtitleSettingsFragment();
        Bundle args = new Bundle();
        // The enum is stored by name so that onCreate can rebuild it with valueOf.
        args.putString(KEY_SETTING_TYPE, type.name());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String typeName = null;
        if (savedInstanceState != null) {
            typeName = savedInstanceState.getString(KEY_SETTING_TYPE);
        }
        // A name in the saved state wins over the arguments. If neither holds a name, valueOf
        // receives null and throws, so the fragment must be created through newInstance.
        mType = SettingType.valueOf(TextUtils.isEmpty(typeName)
                ? getArguments().getString(KEY_SETTING_TYPE)
                : typeName);
        mUserSetting = UserSetting.getInstance(getActivity());
        // The preferences must be inflated first: the next two calls look up preferences by key
        // and cast the results.
        addPreferencesFromResource(R.xml.subtitle_settings);
        updateSubtitleSettingAvailability();
        // Rows are appended to the font-settings category in table order.
        setupSubtitleSettingItems();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated in the fragment lifecycle, so on tablets mListView is already
        // set here.
        highlightPreference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        setActionBarTitle();
        // Tablets inflate a two-pane layout that holds the list and the right pane container.
        // Phones use the default preference layout.
        if (DeviceProperty.isTablet(getActivity().getResources())) {
            view = inflater.inflate(R.layout.subtitle_settings_fragment_two_pane, container, false);
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DeviceProperty.isTablet(getActivity().getResources())) {
            mListView = (ListView) view.findViewById(android.R.id.list);

            // Fills the right pane with the detail page for the current mType.
            FragmentController.loadFragment(getFragmentManager(),
                    R.id.subtitle_right_pane_container,
                    SubtitleSettingItemFragment.newInstance(mType, true),
                    null, false);
        }
        // Registration here is paired with removal in onDestroyView. notifyChange then brings the
        // rows in line with any values that changed while no view existed.
        UserSetting.getInstance(getActivity()).addListener(mUserSettingListener);
        notifyChange();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UserSetting.getInstance(getActivity()).removeListener(mUserSettingListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On tablets the right pane may have switched to another type through setSettingType. That
        // type is saved so a recreated fragment reopens it. When no fragment sits at that id,
        // nothing is saved and onCreate falls back to the arguments.
        SubtitleSettingItemFragment fragment = (SubtitleSettingItemFragment) getFragmentManager()
                .findFragmentById(R.id.subtitle_right_pane_container);
        if (fragment == null || fragment.getSettingType() == null) {
            return;
        }
        mType = fragment.getSettingType();
        outState.putString(KEY_SETTING_TYPE, mType.name());
    }

    /**
     * Syncs the custom-values switch with the stored flag and attaches the listener that gates
     * turning it on. Called from onCreate and each time the stored flag changes.
     */
    private void updateSubtitleSettingAvailability() {
        TwoStatePreference useCustomPref = (TwoStatePreference) findPreference(
                getString(R.string.pref_key_sbt_use_custom_settings));
        useCustomPref.setSummary(SubtitleSettingsUtils.getUseCustomSummaryStringId());
        useCustomPref.setChecked(mUserSetting.getSubtitleSetting().isEnabled());
        useCustomPref.setOnPreferenceChangeListener(mOnAvailabilityChangeListener);
    }

    private void setupSubtitleSettingItems() {
        PreferenceCategory headerFontSetting = (PreferenceCategory) findPreference(
                getString(R.string.pref_key_sbt_header_font_settings));
        for (int i = 0; i < mItems.length; i++) {
            createPreference(headerFontSetting, mItems[i]);
        }
    }

    /**
     * The anonymous preference forwards view binding to the item so the item can draw its current
     * value. Both enabled and selectable follow item.isEnabled.
     */
    private void createPreference(PreferenceCategory parent, final ListItem item) {
        SubtitleSettingsPreference pref = new SubtitleSettingsPreference(getActivity()) {
            @Override
            void onViewBound(View view) {
                item.onViewBound(view);
            }
        };
        pref.setTitle(item.mTextId);
        pref.setKey(getString(item.mKeyId));
        pref.setEnabled(item.isEnabled(getActivity()));
        pref.setSelectable(item.isEnabled(getActivity()));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                item.onClicked(getActivity());
                // The cast relies on every table entry being a SubtitleSettingItem, which holds
                // for all six entries.
                mType = ((SubtitleSettingItem) item).mType;
                return true;
            }
        });
        parent.addPreference(pref);
    }

    /**
     * Re-applies enablement to each row and refreshes it. Keys with no matching preference are
     * skipped.
     */
    private void notifyChange() {
        for (int i = 0; i < mItems.length; i++) {
            Preference target = findPreference(getString(mItems[i].mKeyId));
            if (target == null) {
                continue;
            }
            target.setEnabled(mItems[i].isEnabled(getActivity()));
            target.setSelectable(mItems[i].isEnabled(getActivity()));
            ((SubtitleSettingsPreference) target).refresh();
        }
    }

    /**
     * Turning the switch on is refused: returning false keeps it unchecked, and the confirmation
     * dialog is shown instead. If the user confirms, the dialog writes the flag, the listener
     * fires, and updateSubtitleSettingAvailability then checks the switch. Turning it off is
     * written directly.
     */
    private final Preference.OnPreferenceChangeListener mOnAvailabilityChangeListener
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (!mUserSetting.getSubtitleSetting().isEnabled() && (Boolean) newValue) {
                showConfirmationDialog();
                return false;
            }
            mUserSetting.writeAsync("is_enabled_subtitle_custom_values_prefs", (Boolean) newValue);
            return true;
        }
    };

    /**
     * Tablet only. With custom values on, single-choice mode marks the row for mType. With them
     * off, all marks are cleared.
     */
    private void highlightPreference() {
        if (mListView == null) {
            return;
        }
        UserSetting userSetting = UserSetting.getInstance(getActivity());
        if (userSetting.getSubtitleSetting().isEnabled()) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Example: mType CHARACTOR_COLOR is at index 2 of the table, so position 2 + 3 = 5 is
            // checked.
            int index = getIndexFromType(mType);
            mListView.setItemChecked(index, true);
        } else {
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    private int getIndexFromType(SettingType type) {
        for (int i = 0; i < mItems.length; ++i) {
            if (type.equals(((SubtitleSettingItem) mItems[i]).mType)) {
                return i + DEFAULT_HIGHLIGHT_INDEX;
            }
        }
        // Position 3, the first item row, is used when mType matches no item.
        return DEFAULT_HIGHLIGHT_INDEX;
    }

    /**
     * Does nothing when the fragment is detached. It also shows no dialog when this screen is not
     * registered under FRAGMENT_TAG.
     */
    private void showConfirmationDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            ConfirmationDialog.newInstance().show(
                    fragment.getFragmentManager(), ConfirmationDialog.TAG);
        }
    }

    private void setActionBarTitle() {
        int titleStringId = SubtitleSettingsUtils.getTitleStringId();
        SubtitleSettingsUtils.setActionBarTitle(getActivity(), titleStringId);
    }

    /**
     * Row tied to one setting type. It is enabled only while custom values are on, its clicks open
     * the detail page for mType, and binding shows the current value as text.
     */
    abstract static class SubtitleSettingItem extends ListItem {
        protected final SettingType mType;

        SubtitleSettingItem(int keyId, int textId, SettingType type) {
            super(keyId, textId);
            mType = type;
        }

        @Override
        void onViewBound(View view) {
            super.onViewBound(view);
            setCurrentValueText(view);
        }

        /**
         * Reads the current SubtitleSetting on every bind, so the displayed text follows the
         * stored values.
         */
        void setCurrentValueText(View view) {
            UserSetting userSetting = UserSetting.getInstance(view.getContext());
            setText(view, getSelectedItemString(view.getContext(),
                    userSetting.getSubtitleSetting()));
        }

        void setText(View target, String string) {
            TextView textView = (TextView) target.findViewById(R.id.row_select_item_text);
            textView.setText(string);
            textView.setVisibility(View.VISIBLE);
        }

        @Override
        void onClicked(Activity activity) {
            // On tablets the existing right pane is retargeted rather than replaced; if the pane
            // is empty, the click does nothing. On phones a new detail page is loaded into the
            // main container.
            if (DeviceProperty.isTablet(activity.getResources())) {
                SubtitleSettingItemFragment fragment = (SubtitleSettingItemFragment) activity
                        .getFragmentManager().findFragmentById(
                                R.id.subtitle_right_pane_container);
                if (fragment != null) {
                    fragment.setSettingType(mType);
                }
            } else {
                SubtitleSettingItemFragment fragment = SubtitleSettingItemFragment.newInstance(
                        mType, false);
                FragmentController.loadFragment(activity.getFragmentManager(),
                        R.id.fragment_container,
                        fragment, "SubitleSettingsItemFragment", true);
            }
        }

        @Override
        boolean isEnabled(Context context) {
            UserSetting userSetting = UserSetting.getInstance(context);
            SubtitleSetting setting = userSetting.getSubtitleSetting();

            return setting.isEnabled() ? true : false;
        }

        abstract String getSelectedItemString(Context context, SubtitleSetting setting);
    }

    /**
     * Row that shows its current value as a colour swatch instead of text. The colour NONE is
     * shown with a separate "none" shape.
     */
    abstract static class ColorSettingItem extends SubtitleSettingItem {
        /**
         * The alpha channel occupies the top byte of an ARGB int, so opacity values are shifted up
         * by 24 bits.
         */
        private static final int SHIFT_TO_ALPHA = 24;
        /**
         * Keeps only the RGB bytes of a colour value, discarding its own alpha.
         */
        private static final int RGB_MASK = 0x00FFFFFF;
        /**
         * Alpha out of 255 used to dim the swatch of a disabled row.
         */
        private static final int DISABLED_SHAPE_COLOR_ALPHA = 78;

        ColorSettingItem(int keyId, int textId, SettingType type) {
            super(keyId, textId, type);
        }

        @Override
        void setCurrentValueText(View view) {
            UserSetting userSetting = UserSetting.getInstance(view.getContext());
            SubtitleConstants.Color colorEnum = getCurrentColor(
                    userSetting.getSubtitleSetting());
            // For NONE, only the "none" shape is made visible, and setShapeColor is not called.
            if (SubtitleConstants.Color.NONE.equals(colorEnum)) {
                View middleCircleShape = view
                        .findViewById(R.id.row_select_none_item_shape);
                if (middleCircleShape != null) {
                    middleCircleShape.setVisibility(View.VISIBLE);
                    middleCircleShape.setContentDescription(SubtitleSettingTextConverter
                            .getColorText(view.getContext(), SubtitleConstants.Color.NONE));
                }
            } else {
                SubtitleConstants.Opacity opacityEnum = getCurrentOpacity(
                        userSetting.getSubtitleSetting());
                setShapeColor(view, colorEnum, opacityEnum);
            }
        }

        @Override
        String getSelectedItemString(Context context, SubtitleSetting setting) {
            return SubtitleSettingTextConverter.getColorText(context,
                    getCurrentColor(setting));
        }

        abstract SubtitleConstants.Color getCurrentColor(
                SubtitleSetting subtitleSetting);

        abstract SubtitleConstants.Opacity getCurrentOpacity(
                SubtitleSetting subtitleSetting);

        private void setShapeColor(View target, SubtitleConstants.Color colorEnum,
                SubtitleConstants.Opacity opacityEnum) {
            // Example: a colour value of 0xFF123456 masks to 0x00123456. An opacity value of 128
            // (0x80) shifted by 24 then gives 0x80123456. A null opacity falls back to SOLID.
            int colorMask = colorEnum.mValue & RGB_MASK;
            int color = colorMask;
            if (opacityEnum != null) {
                color = colorMask | (opacityEnum.mValue << SHIFT_TO_ALPHA);
            } else {
                color = colorMask | (SubtitleConstants.Opacity.SOLID.mValue << SHIFT_TO_ALPHA);
            }
            View shape = target.findViewById(R.id.row_select_item_shape);
            // mutate gives this view its own drawable state, so the colour and alpha changes do
            // not leak to other views that share the background.
            GradientDrawable drawable = (GradientDrawable) shape.getBackground().mutate();
            // A disabled row's swatch is dimmed through drawable alpha. The value 255 restores
            // full strength, which is needed because rows are rebound.
            if (!isEnabled(target.getContext())) {
                drawable.setAlpha(DISABLED_SHAPE_COLOR_ALPHA);
            } else {
                drawable.setAlpha(255);
            }
            drawable.setColor(color);
            shape.setBackground(drawable.mutate());
            shape.setVisibility(View.VISIBLE);
            shape.setContentDescription(SubtitleSettingTextConverter
                    .getColorText(target.getContext(), colorEnum));
        }

        @Override
        boolean isEnabled(Context context) {
            UserSetting userSetting = UserSetting.getInstance(context);
            SubtitleSetting subtitleSetting = userSetting.getSubtitleSetting();

            // The edge colour row is also disabled when the edge type is NONE, even with custom
            // values on.
            boolean isEnabled = subtitleSetting.isEnabled();

            if (isEnabled) {
                if (mType.equals(SettingType.EDGE_COLOR)) {
                    SubtitleConstants.EdgeType edge = subtitleSetting.getEdgeType();
                    isEnabled = !edge.equals(SubtitleConstants.EdgeType.NONE);
                }
            }

            return isEnabled;
        }
    }

    /**
     * Confirmation dialog.
     */
    public static class ConfirmationDialog extends DialogFragment {
        /**
         * Tag built from the outer class name plus the nested class name.
         */
        public static final String TAG = SubtitleSettingsFragment.class.getSimpleName()
                + "$ConfirmationDialog";

        static DialogFragment newInstance() {
            return new ConfirmationDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The context is null when the fragment is detached, and then no dialog is built.
            final Context context = getActivity();
            if (context == null) {
                return null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(context
                    .getString(R.string.mv_dialog_title_note_txt));

            builder.setMessage(SubtitleSettingsUtils.getUseCustomConfirmationString(context));

            builder.setPositiveButton(context.getString(R.string.gui_ok_txt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes the flag as true. The fragment's listener then checks the
                            // switch and re-enables the rows.
                            setChecked(context, true);
                        }
                    });
            // Cancel writes nothing, so the switch stays unchecked because its change was refused.
            builder.setNegativeButton(context.getString(R.string.gui_cancel_txt),
                    null);

            return builder.create();
        }

        private static void setChecked(Context context, boolean isEnabled) {
            UserSetting userSetting = UserSetting.getInstance(context);
            userSetting.writeAsync("is_enabled_subtitle_custom_values_prefs", isEnabled);
        }
    }
}
