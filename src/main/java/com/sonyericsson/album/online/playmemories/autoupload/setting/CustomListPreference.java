/*
 * A ListPreference whose dialog shows each entry as a checkable row with a second line of text,
 * taken from a parallel array of string resource ids. onPrepareDialogBuilder replaces the standard
 * single-choice list with an inflated layout holding a ListView fed by CustomListAdapter. It also
 * removes the positive and negative buttons, so tapping a row is the only way to choose. A tap
 * closes the dialog, offers the chosen entry value to the change listener and stores it if the
 * listener accepts. setSubTextResIds must be called after the entries are set and before the
 * dialog opens, because both it and the dialog require the two arrays to have equal length.
 */
package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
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
 * Class for Custom List Preference layout.
 */
public class CustomListPreference extends ListPreference {
    /**
     * Sub-text string resource ids, one per entry in entry order, set only through
     * setSubTextResIds. It stays null until then, and opening the dialog while entries exist but
     * this is null throws.
     */
    private int[] mSubTextResIds;

    /**
     * Constructor.
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the def style attr
     * @param defStyleRes the def style res
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Constructor.
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the def style attr
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor.
     * @param context the context
     * @param attrs the attrs
     */
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context the context
     */
    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Without entries or entry values the custom list cannot be built, so the dialog falls
        // back to the default ListPreference behaviour.
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
            return;
        }
        // Throws IllegalStateException if the sub texts were never set or their count differs from
        // the entries. For example, 3 entries and 2 ids would otherwise fail with an index error
        // in getView for the third row.
        checkSubTextAndEntriesLength(mSubTextResIds);

        // With both buttons cleared, a row tap is the only way to pick a value. onDialogClosed is
        // empty, so a button result would not be saved anyway.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);

        Context context = builder.getContext();

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = mInflater.inflate(R.layout.custom_list_preference_dialog, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.dialog_list);

        // Setting List Adapter
        CustomListAdapter mAdapter = new CustomListAdapter(
                context, getValue(), getEntries(), getEntryValues(), mSubTextResIds);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Any tap closes the dialog, including a tap on the row already selected and one
                // the change listener then rejects.
                Dialog dialog = getDialog();
                if (null != dialog) {
                    dialog.dismiss();
                }
                // The position indexes the entry values directly because the adapter shows one row
                // per entry in the same order.
                String value = getEntryValues()[position].toString();
                // setValue runs only when callChangeListener accepts the value.
                if (callChangeListener(value)) {
                    setValue(value);
                }
            }
        });
        builder.setView(dialogView);
    }

    /**
     * Returning null gives no default content view; the content is supplied instead through
     * builder.setView in onPrepareDialogBuilder.
     */
    @Override
    protected View onCreateDialogView() {
        return null;
    }

    /**
     * Left empty so the base ListPreference does not act on the dialog result; values are saved
     * only in the row click listener.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    }

    /**
     * Set the resource ids for additional texts shown under the main texts
     * in the dialog.
     *
     * Call this after setEntries with a list of equal length.
     *
     * @param subTextResIds the resource ids to get the sub texts from
     */
    public void setSubTextResIds(int[] subTextResIds) {
        checkSubTextAndEntriesLength(subTextResIds);
        // Stores a copy, so later changes to the caller's array do not reach the dialog.
        mSubTextResIds = subTextResIds.clone();
    }

    /**
     * Precondition for both callers: entries must be set, the ids must be non-null, and both
     * arrays must have the same length. Any breach throws IllegalStateException.
     */
    private void checkSubTextAndEntriesLength(int[] subTextResIds) {
        if (getEntries() == null || subTextResIds == null) {
            throw new IllegalStateException("CustomListPreference requires an entries array and a subTextResIds array.");
        }
        if (getEntries().length != subTextResIds.length) {
            throw new IllegalStateException("An entries array length and a subTextResIds array length is wrong.");
        }
    }

    /**
     * Builds one row per entry. The current value is captured once at construction, so the check
     * mark shows the value as it was when the dialog opened.
     */
    private static class CustomListAdapter extends BaseAdapter {
        private final Context mContext;
        private final CharSequence mCurrentValue;
        private final CharSequence[] mEntries;
        /**
         * Indexed in parallel with mEntries; getView reads it at every row position.
         */
        private final CharSequence[] mEentryValues;
        private final int[] mSubTextResIds;

        CustomListAdapter(
                Context context, CharSequence currentValue,
                CharSequence[] entries, CharSequence[] entryValues, int[] subTextResIds) {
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
        public View getView(int position, View convertView, ViewGroup parentView) {
            // convertView is ignored, so a fresh row is inflated on every call.
            View view = LayoutInflater.from(mContext).inflate(R.layout.custom_list_preference_dialog_item, null);

            CheckedTextView dialogText = (CheckedTextView) view.findViewById(R.id.dialog_text);
            dialogText.setText(mEntries[position]);
            // Only the row whose entry value equals the stored value is checked. A null value, or
            // one not in the list, leaves every row unchecked.
            if (mCurrentValue != null && mCurrentValue.equals(mEentryValues[position])) {
                dialogText.setChecked(true);
            }

            TextView dialogSubText = (TextView) view.findViewById(R.id.dialog_sub_text);
            // The int overload of setText treats the value as a string resource id.
            dialogSubText.setText(mSubTextResIds[position]);

            return view;
        }
    }
}
