/*
 * Shows the banner list preference as a single-choice dialog whose rows can carry a sub-title, and
 * saves the pick only when Apply is pressed. onCreateDialogView returns null, so the dialog
 * content comes from onPrepareDialogBuilder, which inflates the list, attaches CustomListAdapter
 * and pre-checks the stored value. The Apply handler reads the checked row, lets the change
 * listener veto it, stores it with setValue and then sends one IddBannerSlideshowSettingEvent with
 * the old and new types.
 */
package com.sonyericsson.album.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.banner.idd.IddBannerSettingsType;
import com.sonyericsson.album.banner.idd.IddBannerSlideshowSettingEvent;

/**
 * A subclass of {@link ListPreference} that shows on screen banner preference dialog.
 * Each item also has description.
 */
public class BannerSettingPreference extends ListPreference {

    @TargetApi(21)
    public BannerSettingPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(21)
    public BannerSettingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BannerSettingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerSettingPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final Context context = builder.getContext();
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.banner_setting_dialog, null);
        final ListView listView = (ListView) dialogView.findViewById(R.id.dialog_list);
        CustomListAdapter customListAdapter =
                new CustomListAdapter(context, getEntries(), getEntryValues());
        listView.setAdapter(customListAdapter);
        builder.setView(dialogView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        builder.setPositiveButton(context.getString(R.string.album_dialog_button_apply_txt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The previous type is read before setValue, because afterwards getValue
                        // already returns the new value and both sides of the tracked event would
                        // match.
                        IddBannerSettingsType previous =
                                IddBannerSettingsType.getType(getContext(),
                                        getValue());
                        int newlySelected = listView.getCheckedItemPosition();
                        // With no checked row (position -1) there is nothing to apply, so the
                        // value is kept and no event is sent.
                        if (newlySelected < 0) {
                            return;
                        }
                        String newValue = getEntryValues()[newlySelected].toString();
                        // The value is stored only if the change listener accepts it.
                        if (!callChangeListener(newValue)) {
                            // A vetoed change also skips the tracking event.
                            return;
                        }
                        setValue(newValue);

                        IddBannerSettingsType current =
                                IddBannerSettingsType.getType(getContext(), newValue);
                        IddBannerSlideshowSettingEvent.trackEvent(previous, current);
                    }
                });
        // Cancel has no listener, so the dialog just closes and, because onDialogClosed is empty,
        // the stored value stays as it was.
        builder.setNegativeButton(context.getString(R.string.gui_cancel_txt), null);
        // Pre-checks the row of the stored value. findIndexOfValue gives its position in the entry
        // values, which matches the adapter rows because the adapter was built from the same
        // entries order.
        listView.setItemChecked(findIndexOfValue(getValue()), true);
    }

    /**
     * Left empty so closing the dialog writes nothing, and the value is set only by the Apply
     * listener.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    }

    @Override
    protected View onCreateDialogView() {
        return null;
    }

    private static class CustomListAdapter extends BaseAdapter {
        private final CharSequence[] mEntries;
        private final CharSequence[] mEntryValues;
        private final Context mContext;

        CustomListAdapter(Context context, final CharSequence[] entries, final CharSequence[] entryValues) {
            mContext = context;
            mEntries = entries;
            mEntryValues = entryValues;
        }

        @Override
        public int getCount() {
            return mEntries.length;
        }

        @Override
        public Object getItem(int position) {
            return mEntries[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Recycled rows are reused, so the fields below are reset on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.banner_setting_preference_dialog_item, parent, false);
            }

            CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.text);
            textView.setText(mEntries[position]);

            TextView subTextView = (TextView) convertView.findViewById(R.id.sub_text);
            // Hidden first, so a recycled row that showed a sub-title before does not keep it when
            // this entry has none.
            subTextView.setVisibility(View.GONE);
            String subText = getSubText(position);
            if (!TextUtils.isEmpty(subText)) {
                subTextView.setText(subText);
                subTextView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Matches the entry value against three known preference values. For example, an entry
         * whose value equals prefs_banner_random gets the random sub-title, while any other value
         * returns null and the sub-title stays hidden.
         */
        private String getSubText(int position) {
            CharSequence entryValue = mEntryValues[position];
            if (entryValue.equals(mContext.getString(R.string.prefs_banner_recommend))) {
                return mContext.getString(R.string.album_control_sub_title_recommend_txt);
            } else if (entryValue.equals(mContext.getString(R.string.prefs_banner_favorites))) {
                return mContext.getString(R.string.album_control_sub_title_favorites_txt);
            } else if (entryValue.equals(mContext.getString(R.string.prefs_banner_random))) {
                return mContext.getString(R.string.album_control_sub_title_random_txt);
            }
            return null;
        }
    }
}
