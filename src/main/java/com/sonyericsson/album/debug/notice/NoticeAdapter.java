/*
 * Lists every notice debug action as a row, choosing per action between a checkbox row and a plain
 * text row, and fills each row from the default shared preferences or from NoticeDebugValueHelper.
 * Each action's text serves both as the row label and as the preference key, so the rows show what
 * NoticeFragment and the helper write under those keys. The list is fixed at construction, and the
 * position-to-action mapping in getItem is what NoticeFragment uses to decide what a click does.
 */
package com.sonyericsson.album.debug.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
 * The adapter class for the notice functionality debug view.
 */
class NoticeAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Supplies the two URI values, which fall back to the defaults in NoticeValues when nothing is
     * stored.
     */
    private final NoticeDebugValueHelper mNoticeValueHelper;
    private final SharedPreferences mSharedPreferences;
    private final List<Action> mList;

    /**
     * The constructor.
     *
     * @param context The context.
     */
    public NoticeAdapter(Context context) {
        mNoticeValueHelper = new NoticeDebugValueHelper(context);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Built once in enum declaration order, so position 0 is ENABLE_NOTICE_DEBUG and position
        // 4 is GENERIC_INFO_URI_JAPAN; reordering the enum reorders the list.
        mList = new ArrayList<>();
        for (Action action : Action.values()) {
            mList.add(action);
        }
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
        // Reports the id of the action's ViewType so the ListView only hands back a recycled view
        // inflated from the matching layout; ids must stay within 0 to getViewTypeCount() minus
        // one.
        return mList.get(position).mViewType.getType();
    }

    @Override
    public int getViewTypeCount() {
        // Counts every ViewType constant, which keeps each id from getItemViewType below the count
        // as long as the ids stay dense from 0.
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Action action = mList.get(position);
        View view;
        switch (action) {
            case ENABLE_NOTICE_DEBUG:
                view = getCheckedTextView(action, convertView, parent);
                break;

            case RESET_NOTICE_DEBUG:
                view = getStringView(action, convertView, parent);
                break;

            case GENERIC_INFO_URI:
                view = getStringView(action, convertView, parent, mNoticeValueHelper
                        .getGenericInfoUriGlobal());
                break;

            case GENERIC_INFO_URI_JAPAN:
                view = getStringView(action, convertView, parent, mNoticeValueHelper
                        .getGenericInfoUriJapan());
                break;

            case GENERIC_INFO_VERSION:
            // Any action without its own case also lands here and is shown as a long stored under
            // its text key, 0 when absent; a stored 42 renders as two lines, the key and then 42.
            default:
                view = getStringView(action, convertView, parent, String.valueOf(mSharedPreferences
                        .getLong(action.mText, 0)));
                break;
        }

        return view;
    }

    private View getCheckedTextView(Action action, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_debug_details_row,
                    parent,
                    false
            );
        }

        CheckedTextView tv = (CheckedTextView)view.findViewById(R.id.list_item_row_title);
        tv.setText(action.mText);
        // The checked state mirrors the boolean stored under the action's text, false when absent;
        // NoticeFragment flips that value and refreshes the list to redraw it.
        tv.setChecked(mSharedPreferences.getBoolean(action.mText, false));

        return view;
    }

    private View getStringView(Action action, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1,
                    parent,
                    false
            );
        }

        TextView tv = (TextView)view.findViewById(android.R.id.text1);
        tv.setText(action.mText);

        return view;
    }

    private View getStringView(Action action, View convertView, ViewGroup parent, String value) {
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1,
                    parent,
                    false
            );
        }

        TextView tv = (TextView)view.findViewById(android.R.id.text1);
        tv.setSingleLine(false); // Allow multi line
        tv.setText(action.mText + "\n" + value);

        return view;
    }

    /**
     * The enum representing the different actions on the notice debug view list.
     */
    enum Action {
        /**
         * These text strings equal the keys in NoticeValues, so the adapter, the fragment and the
         * helper all read and write the same preference entries.
         */
        ENABLE_NOTICE_DEBUG("enable_notice_debug", ViewType.CHECKED_TEXT_VIEW),
        RESET_NOTICE_DEBUG("reset_notice_debug", ViewType.TEXT_VIEW),
        GENERIC_INFO_VERSION("generic_info_version", ViewType.EDIT_LONG_VIEW),
        GENERIC_INFO_URI("generic_info_uri", ViewType.EDIT_STRING_VIEW),
        GENERIC_INFO_URI_JAPAN("generic_info_uri_japan", ViewType.EDIT_STRING_VIEW);

        final String mText;
        final ViewType mViewType;

        Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }
    }

    /**
     * Ids must be distinct and dense from 0 because ListView uses them as indexes into its view
     * recycling buckets.
     */
    enum ViewType {
        EDIT_STRING_VIEW(0),
        EDIT_LONG_VIEW(1),
        EDIT_INT_VIEW(2),
        CHECKED_TEXT_VIEW(3),
        TEXT_VIEW(4);

        private final int mType;

        ViewType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }
}
