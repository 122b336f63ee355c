/*
 * Shows a list preference as a dialog without buttons, where each row shows an entry, a sub-title
 * string resource, and a check mark on the stored value. setSubTextResIds must be called with one
 * resource id per entry before the dialog opens, and onPrepareDialogBuilder checks the lengths
 * again, throwing IllegalStateException if the ids are missing or the lengths differ. Tapping a
 * row dismisses the dialog and stores that row's value if the change listener accepts it. When
 * entries or entry values are null, the stock ListPreference dialog is used instead.
 */
package com.sonyericsson.album.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;

/**
 * A subclass of {@link ListPreference} that shows on screen preference dialog.
 * Each item also has description.
 */
public class CustomListPreference extends ListPreference {

    /**
     * Holds the sub-title string resource ids, one per entry in the same order, and is null until
     * setSubTextResIds is called.
     */
    private int[] mSubTextResIds;

    @TargetApi(21)
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(21)
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Both arrays must be set for the custom dialog; otherwise the base class prepares the
        // dialog.
        if (getEntries() != null && getEntryValues() != null) {
            checkSubTextAndEntriesLength(mSubTextResIds);
            // The buttons are cleared because a single tap on a row both selects and closes.
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(null, null);
            final Context context = builder.getContext();
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = layoutInflater.inflate(R.layout.custom_list_preference_dialog, null);
            ListView listView = (ListView) dialogView.findViewById(R.id.dialog_list);
            CustomListAdapter customListAdapter =
                    new CustomListAdapter(context, getValue(), getEntries(), getEntryValues(), mSubTextResIds);
            listView.setAdapter(customListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog is dismissed first, so it closes even when the change listener
                    // then rejects the value.
                    Dialog dialog = getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    String newValue = getEntryValues()[position].toString();
                    if (callChangeListener(newValue)) {
                        setValue(newValue);
                    }
                }
            });
            builder.setView(dialogView);
        } else {
            super.onPrepareDialogBuilder(builder);
        }

    }

    /**
     * Left empty so closing the dialog writes nothing, and the value is stored only from the row
     * click listener.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    }

    /**
     * Returning null makes the dialog use the view set on the builder in onPrepareDialogBuilder.
     */
    @Override
    protected View onCreateDialogView() {
        return null;
    }

    /**
     * Set subText array.
     * @param subTextResIds The array of subText
     */
    public void setSubTextResIds(int[] subTextResIds) {
        // Entries must already be set, since their length is compared; for example, three entries
        // with two ids throws.
        checkSubTextAndEntriesLength(subTextResIds);
        // Stored as a copy, so later edits to the caller's array do not change the shown
        // sub-titles.
        mSubTextResIds = subTextResIds.clone();
    }

    private void checkSubTextAndEntriesLength(int[] subTextResIds) {
        if (getEntries() == null || subTextResIds == null) {
            throw new IllegalStateException(
                    "CustomListPreference requires an entries array and a subTextResIds array.");
        }

        if (getEntries().length != subTextResIds.length) {
            throw new IllegalStateException(
                    "An entries array length and a subTextResIds array length is wrong.");
        }
    }

    private static class CustomListAdapter extends BaseAdapter {
        private final CharSequence[] mEntries;
        private final Context mContext;
        private final CharSequence mCurrentValue;
        private final CharSequence[] mEentryValues;
        private final int[] mSubTextResIds;

        CustomListAdapter(Context context, CharSequence currentValue, final CharSequence[] entries,
                          final CharSequence[] entryValues, int[] subTextResIds) {
            mContext = context;
            mCurrentValue = currentValue;
            mEntries = entries;
            mEentryValues = entryValues;
            mSubTextResIds = subTextResIds;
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
            // A new row is inflated on every call and convertView is not reused, so each row
            // starts unchecked and only the row whose value equals the stored value gets checked.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_list_preference_dialog_item, null);
            CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.dialog_text);
            textView.setText(mEntries[position]);
            if (mCurrentValue != null && mCurrentValue.equals(mEentryValues[position])) {
                textView.setChecked(true);
            }
            TextView subTextView = (TextView) convertView.findViewById(R.id.dialog_sub_text);
            // Passes a resource id, so setText looks up the string, and the earlier length check
            // keeps the position within the array.
            subTextView.setText(mSubTextResIds[position]);

            return convertView;
        }
    }
}
