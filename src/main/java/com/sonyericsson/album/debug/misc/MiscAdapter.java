/*
 * Backs the Misc debug list with one checkable row per Action constant. Each row's state comes
 * from its own source. ACT_AS_THIRD_PARTY_DEVICE is held in the enum constant itself. The FastView
 * colour flag is read from the passed preferences, under a key taken from string resources. The
 * cinema migration row is read from the package manager's enabled setting for
 * MarkInMigrationService. getView works out the checked state again on every bind, so a caller
 * that changes any of these sources only needs to notify the adapter.
 */
package com.sonyericsson.album.debug.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sonyericsson.album.R;
import com.velnenor.album.cinema.service.MarkInMigrationService;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for Misc tab.
 */
public class MiscAdapter extends BaseAdapter {
    private final Context mContext;

    private final List<Action> mList;

    private final SharedPreferences mPrefs;

    /**
     * Creates MiscAdapter.
     *
     * @param context The context.
     * @param prefs The shared preferences.
     */
    public MiscAdapter(Context context, SharedPreferences prefs) {
        mContext = context;
        // The list is filled in declaration order, so position 0 is ACT_AS_THIRD_PARTY_DEVICE and
        // position 2 is the cinema migration row; getItemId returns that same position.
        mList = new ArrayList<>();
        for (Action action : Action.values()) {
            mList.add(action);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Action action = mList.get(position);
        // Inflates only when there is no recycled row; a reused row has its text and checked state
        // overwritten below.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }

        CheckedTextView title = (CheckedTextView)view.findViewById(R.id.list_item_row_title);
        switch (action) {
            case ACT_AS_THIRD_PARTY_DEVICE:
                title.setText(action.mText);
                title.setChecked(action.getBool());
                break;
            case CHANGE_COLOR_OF_FASTVIEW:
                title.setText(action.mText);
                String key = mContext.getString(R.string.debug_prefs_fastview_change_color);
                // A missing preference counts as unchecked.
                title.setChecked(mPrefs.getBoolean(key, false));
                break;
            case CINEMA_MIGRATOIN_SERVICE:
                title.setText(action.mText);
                int state = mContext.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mContext, MarkInMigrationService.class));
                // Both the default state and an explicit enable count as available, so only the
                // other states, such as disabled, leave the row unchecked.
                boolean set = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                // The computed value is stored in the enum constant so that MiscListFragment can
                // read it on click to choose between disabling and restoring the component.
                action.setBool(set);
                title.setChecked(action.getBool());
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Enum constants exist once per process, so mBool is shared by every adapter instance and
     * lasts only as long as the process.
     */
    protected enum Action {
        ACT_AS_THIRD_PARTY_DEVICE("Act as third party device", false),
        CHANGE_COLOR_OF_FASTVIEW("Change color of FastView"),
        CINEMA_MIGRATOIN_SERVICE("Cinema migration service availability");

        private Action(String text) {
            mText = text;
        }

        /**
         * Only ACT_AS_THIRD_PARTY_DEVICE uses this constructor, starting at false; the other
         * constants leave mBool null until setBool is called.
         */
        private Action(String text, Boolean bool) {
            mText = text;
            mBool = bool;
        }

        private final String mText;

        private Boolean mBool;

        /**
         * Unboxes mBool, so a value must be set first; the cinema row gets its value in getView
         * before it is read.
         */
        protected boolean getBool() {
            return mBool;
        }

        protected void setBool(boolean bool) {
            mBool = bool;
        }
    }
}
