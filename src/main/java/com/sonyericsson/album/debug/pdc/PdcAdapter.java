/*
 * Feeds a debug settings list in which each Action constant becomes one row. Its ViewType decides
 * whether the row is a checkable boolean toggle or a two-line text row showing a stored float. Row
 * state is read from the default shared preferences on every getView call, so whoever changes a
 * preference must call notifyDataSetChanged to redraw. The hosting fragment writes those
 * preferences under the same key strings each Action carries.
 */
package com.sonyericsson.album.debug.pdc;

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

public class PdcAdapter extends BaseAdapter {
    /* package */enum ViewType {
        CHECKED_TEXT_VIEW(0),
        EDIT_FLOAT_VIEW(1);

        /**
         * Returned from getItemViewType. ListView requires each id to lie in 0 to
         * getViewTypeCount() - 1, which 0 and 1 satisfy with two constants.
         */
        private final int mType;

        ViewType(int type) {
            mType = type;
        }
    }

    /* package */enum Action {
        FORCE_PREDICTIVE_CAPTURE_NODE(PdcValues.FORCE_PREDICTIVE_CAPTURE_KEY, ViewType.CHECKED_TEXT_VIEW),
        REMARK_POSITION_X(PdcValues.REMARK_POS_X_KEY, ViewType.EDIT_FLOAT_VIEW),
        REMARK_POSITION_Y(PdcValues.REMARK_POS_Y_KEY, ViewType.EDIT_FLOAT_VIEW);

        /**
         * Serves both as the row label and as the preference key the row reads and writes, so
         * changing it moves the value to another key.
         */
        final String mText;
        final ViewType mViewType;

        Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }
    }

    private final Context mContext;

    private final SharedPreferences mSharedPreferences;

    private final LayoutInflater mLayoutInflater;

    private final List<Action> mList;

    /**
     * Constructor
     *
     * @param context
     *            The context.
     */
    public PdcAdapter(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mLayoutInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<Action>();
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
        // Lets ListView pass getView only a recycled row of the same type, so a checked-text row
        // is never reused as a plain text row.
        return mList.get(position).mViewType.mType;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Action action = mList.get(position);
        View view;
        // A constant without a case here reaches the default and throws while the list is drawn.
        switch (action) {
            case FORCE_PREDICTIVE_CAPTURE_NODE:
                view = getCheckedTextView(action, convertView, parent);
                break;
            case REMARK_POSITION_X:
                view = getStringView(action, convertView, parent,
                        String.valueOf(PdcDebugValueHelper.getRemarkPositionX(mContext)));
                break;
            case REMARK_POSITION_Y:
                view = getStringView(action, convertView, parent,
                        String.valueOf(PdcDebugValueHelper.getRemarkPositionY(mContext)));
                break;
            default:
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }
        return view;
    }

    private View getCheckedTextView(Action action, View convertView, ViewGroup parent) {
        // Inflates only when ListView offers no recycled row. The false argument leaves attaching
        // to ListView.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_debug_details_row, parent,
                    false);
        }
        CheckedTextView checkedTextView = (CheckedTextView)convertView
                .findViewById(R.id.list_item_row_title);
        checkedTextView.setText(action.mText);
        // Reads the flag fresh on each bind, defaulting to unchecked.
        checkedTextView.setChecked(mSharedPreferences.getBoolean(action.mText, false));
        return convertView;
    }

    private View getStringView(Action action, View convertView, ViewGroup parent, String string) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent,
                    false);
        }
        TextView textView = (TextView)convertView
                .findViewById(android.R.id.text1);
        // Lets label and value show on two lines, e.g. remark_pos_x above 0.0 when nothing is
        // stored.
        textView.setSingleLine(false);
        textView.setText(action.mText + "\n" + string);
        return convertView;
    }
}
