/*
 * Builds one debug list row per Action, in enum order. PURGE_CACHE is a plain text row. The two
 * toggle actions use a checkable row whose check state is read from SharedPreferences each time it
 * is drawn, so a changed flag appears once the list is refreshed. The ViewType number tells the
 * list which layout a recycled view came from, which lets getView reuse convertView and cast it
 * without checking.
 */
package com.sonyericsson.album.debug.picnic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sonyericsson.album.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Picnic items.
 */
public class PicnicAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Action> mList;
    private final SharedPreferences mPrefs;

    private static enum ViewType {
        TEXT_VIEW(0),
        /**
         * Type numbers must run from 0 to getViewTypeCount() - 1, so a new ViewType takes the next
         * number.
         */
        CHECKED_TEXT_VIEW(1);

        private final int mType;
        ViewType(int type) {
            mType = type;
        }
    }

    /**
     * Each action carries its row label and the row kind that selects its layout.
     */
    protected static enum Action {
        PURGE_CACHE("Purge cache", ViewType.TEXT_VIEW),
        CACHE_FILE_BACKEND("File based cache backend.", ViewType.CHECKED_TEXT_VIEW),
        USE_NATIVE_LIBRARIES("Use native libraries.", ViewType.CHECKED_TEXT_VIEW);

        private final String mText;
        private final ViewType mViewType;

        Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }
    }

    /**
     * Creates a PicnicAdapter.
     *
     * @param context A context.
     * @param prefs The preferences holding the debug settings.
     */
    public PicnicAdapter(Context context, SharedPreferences prefs) {
        mContext = context;
        mList = new ArrayList<>();
        // Positions follow declaration order: 0 is PURGE_CACHE, 1 is CACHE_FILE_BACKEND and 2 is
        // USE_NATIVE_LIBRARIES.
        for (Action type : Action.values()) {
            mList.add(type);
        }
        mPrefs = prefs;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Action getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, position 1 (CACHE_FILE_BACKEND) returns 1, so only views inflated for
        // checkable rows are passed back for it.
        return mList.get(position).mViewType.mType;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @SuppressWarnings("PMD.CompareObjectsWithEquals")
    @SuppressLint("CutPasteId")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View returnedView = convertView;

        final Action action = mList.get(position);
        switch (action) {
            case CACHE_FILE_BACKEND: // Fall through
            case USE_NATIVE_LIBRARIES:
                // A non-null convertView here came from a row of the same view type, so it already
                // holds the checkable layout.
                if (returnedView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    returnedView = layoutInflater.inflate(
                            R.layout.list_item_debug_details_row, parent, false);
                }
                final CheckedTextView checkedTextView = (CheckedTextView) returnedView.
                        findViewById(R.id.list_item_row_title);
                checkedTextView.setText(action.mText);

                String prefKey;
                boolean checked;
                switch (action) {
                    case CACHE_FILE_BACKEND:
                        prefKey = mContext.getString(R.string.debug_prefs_use_picnic_file_cache);
                        // An unset file cache flag counts as on. PicnicFragment uses the same
                        // default when flipping it, so the shown check matches the value a tap
                        // inverts.
                        checked = mPrefs.getBoolean(prefKey, true);
                        checkedTextView.setChecked(checked);
                        break;
                    case USE_NATIVE_LIBRARIES:
                        prefKey = mContext.getString(R.string.debug_prefs_use_picnic_natives);
                        // An unset native libraries flag counts as off, which matches
                        // PicnicFragment's default for this key.
                        checked = mPrefs.getBoolean(prefKey, false);
                        checkedTextView.setChecked(checked);
                        break;
                    default:
                        // Do nothing.
                }
                break;
            case PURGE_CACHE:
                if (returnedView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) mContext.
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    returnedView = layoutInflater.inflate(
                            R.layout.list_item_debug_online_provider, parent, false);
                }
                final TextView combinedTextView = (TextView) returnedView.
                        findViewById(R.id.list_item_row_title);
                // The plain row only needs its label; it has no stored state to show.
                combinedTextView.setText(action.mText);
                break;
            default:
                // Reached only by an Action with no case above, so every new Action needs a branch
                // here.
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }
        return returnedView;
    }
}
