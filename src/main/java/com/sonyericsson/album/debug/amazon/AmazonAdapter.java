/*
 * Feeds a debug list with one row per Action constant, in declaration order, and binds each row
 * either as a plain title or as a checkable title. Each Action carries its label and a ViewType.
 * getItemViewType exposes that type's number so the list recycles only rows of the same kind, and
 * getView picks a binder per constant. Checked states and the expiration subtitle are read from an
 * AmazonDebugValueHelper on every bind. So after a stored value changes, calling
 * notifyDataSetChanged is enough to redraw the rows with the new state.
 */
package com.sonyericsson.album.debug.amazon;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sonyericsson.album.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents all the items in the list view.
 */
class AmazonAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final List<Action> mList;
    /**
     * Read on every bind and never written through this adapter.
     */
    private final AmazonDebugValueHelper mValueHelper;

    /**
     * Each constant is one row, and its place in this declaration is its position in the list. The
     * fragment's click handler switches on the same constants, so a new entry does nothing until a
     * case is added there. The label is shown verbatim.
     */
    protected enum Action {
        AMAZON_FUNCTION_AVAILABLE("Amazon function available", ViewType.CHECKED_TEXT_VIEW),
        LOGIN("LOGIN", ViewType.TEXT_VIEW),
        LOGOUT("LOGOUT", ViewType.TEXT_VIEW),
        VIEW_BENEFITS("VIEW BENEFITS", ViewType.TEXT_VIEW),
        CLEAR_MEDIA_STATUS("CLEAR MEDIA STATUS", ViewType.TEXT_VIEW),
        START_SYNC("START SYNC", ViewType.TEXT_VIEW),
        START_SYNC_FULL("START FULL SYNC", ViewType.TEXT_VIEW),
        START_BACKUP("START BACKUP", ViewType.TEXT_VIEW),
        PAUSE_BACKUP("PAUSE BACKUP", ViewType.TEXT_VIEW),
        RESUME_BACKUP("RESUME BACKUP", ViewType.TEXT_VIEW),
        START_DOWNLOAD("START DOWNLOAD", ViewType.TEXT_VIEW),
        PAUSE_DOWNLOAD("PAUSE DOWNLOAD", ViewType.TEXT_VIEW),
        RESUME_DOWNLOAD("RESUME DOWNLOAD", ViewType.TEXT_VIEW),
        CANCEL_DOWNLOAD("CANCEL DOWNLOAD", ViewType.TEXT_VIEW),
        SCHEDULE_AUTO_UPLOAD("SCHEDULE_AUTO_UPLOAD", ViewType.TEXT_VIEW),
        CANCEL_AUTO_UPLOAD("CANCEL_AUTO_UPLOAD", ViewType.TEXT_VIEW),
        CLEAR_ALL_SETTINGS_FLAGS("CLEAR_ALL_SETTINGS_FLAG", ViewType.TEXT_VIEW),
        SET_REGION("SET_LOGIN_REGION", ViewType.TEXT_VIEW),
        SERVER_ERROR("SERVER_ERROR", ViewType.TEXT_VIEW),
        EXPIRATION_DEBUG_AVAILABLE("EXPIRATION_DEBUG_AVAILABLE", ViewType.CHECKED_TEXT_VIEW),
        SET_EXPIRATION_DATE("SET_EXPIRATION_DATE", ViewType.TEXT_VIEW),
        CLEAR_EXPIRATION_POPUP_SHOWN_FLAG("CLEAR_EXPIRATION_POPUP_SHOWN_FLAG",
                ViewType.TEXT_VIEW),
        CLEAR_CACHED_EXPIRATION("CLEAR_CACHED_EXPIRATION", ViewType.TEXT_VIEW),
        FORCE_SHOW_RECOMMEND_POPUP("FORCE_SHOW_RECOMMEND_POPUP", ViewType.CHECKED_TEXT_VIEW),
        AMAZON_POPUP_DELAY("AMAZON_POPUP_DELAY", ViewType.CHECKED_TEXT_VIEW),
        CLEAR_SHOWED_RECOMMEND_COUNT("CLEAR_SHOWED_RECOMMEND_COUNT", ViewType.TEXT_VIEW);

        private final ViewType mViewType;
        private final String mText;

        Action(String str, ViewType viewType) {
            mText = str;
            mViewType = viewType;
        }
    }

    /**
     * These numbers are what getItemViewType returns, and they must stay within 0 to
     * getViewTypeCount() - 1, which is 0 and 1 here. A new type needs the next number.
     */
    private enum ViewType {
        TEXT_VIEW(0),
        CHECKED_TEXT_VIEW(1);

        private final int mType;

        ViewType(int type) {
            mType = type;
        }
    }

    AmazonAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<Action>();
        // Copies every constant in ordinal order, so position n maps to Action.values()[n].
        Collections.addAll(mList, Action.values());
        mLayoutInflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mValueHelper = new AmazonDebugValueHelper(mContext);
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
        // Positions double as ids; they stay stable because the list is not modified after
        // construction.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).mViewType.mType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Action action = mList.get(position);
        View view = convertView;

        // Only five constants get state from the helper: four checkable rows take their checked
        // flag, and SET_EXPIRATION_DATE shows the stored expiration as a subtitle. Every other
        // constant falls through to a title-only row.
        switch (action) {
            case AMAZON_FUNCTION_AVAILABLE:
                return createCheckedTextView(view, parent, action.mText,
                        mValueHelper.isAmazonFunctionAvailable());
            case EXPIRATION_DEBUG_AVAILABLE:
                return createCheckedTextView(view, parent, action.mText,
                        mValueHelper.isAmazonExpirationDebugAvailable());
            case SET_EXPIRATION_DATE:
                return createSubTextView(view, parent, action.mText, mValueHelper.getDebugExpiration());
            case FORCE_SHOW_RECOMMEND_POPUP:
                return createCheckedTextView(view, parent, action.mText,
                        mValueHelper.isForceToShowRecommend());
            case AMAZON_POPUP_DELAY:
                return createCheckedTextView(view, parent, action.mText,
                        mValueHelper.isNeedDelayPopup());
            default:
                break;
        }

        return createTextView(view, parent, action.mText);
    }

    @Override
    public int getViewTypeCount() {
        // Two, one per ViewType constant; the framework keeps a separate recycle pool for each
        // type.
        return ViewType.values().length;
    }
    /**
     * A non-null convertView is reused as is. Because getItemViewType keeps the pools apart, it
     * comes from a checkable row's layout, which holds the CheckedTextView under the title id.
     */
    private View createCheckedTextView(View convertView, ViewGroup parent, String text, boolean checked) {
        View view = (convertView == null) ? mLayoutInflater.inflate(
                R.layout.list_item_debug_details_row, parent, false) : convertView;
        CheckedTextView check = (CheckedTextView)view.findViewById(R.id.list_item_row_title);
        check.setText(text);
        check.setChecked(checked);
        return check;
    }

    private View createTextView(View convertView, ViewGroup parent, String text) {
        View view = (convertView == null) ? mLayoutInflater.inflate(
                R.layout.list_item_debug_online_provider, parent, false) : convertView;
        TextView textView = (TextView)view.findViewById(R.id.list_item_row_title);
        textView.setText(text);
        return view;
    }

    private View createSubTextView(View convertView, ViewGroup parent, String text, String subText) {
        View view = (convertView == null) ? mLayoutInflater.inflate(
                R.layout.list_item_debug_online_provider, parent, false) : convertView;
        TextView textView = (TextView)view.findViewById(R.id.list_item_row_title);
        textView.setText(text);
        // A null or empty expiration, for example when none has been stored, leaves the subtitle
        // view untouched, so only the title is set.
        if(!TextUtils.isEmpty(subText)) {
            textView = (TextView)view.findViewById(R.id.list_item_row_sub_title);
            textView.setText(subText);
            textView.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
