package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.Utils;

/**
 * A simple dialog for showing icon and text items in a list.
 */
public class IconTextListDialogFragment extends DialogFragment {
    /**
     * Fragment id.
     */
    public static final String FRAGMENT_ID = "icon_text_list_dialog";
    private static final String KEY_TITLE = "title";
    private static final String KEY_LIST_ICONS = "icons";
    private static final String KEY_LIST_TEXTS = "texts";
    private AdapterView.OnItemClickListener mItemClickListener;

    /**
     * Create the dialog.
     *
     * @param dialogTitleId Dialog title.
     * @param itemIcons     Icons to show in list.
     * @param itemTexts     Texts to show in list.
     * @return IconTextListDialogFragment instance with passed parameters bound
     * as arguments.
     */
    public static IconTextListDialogFragment newInstance(int dialogTitleId,
                                                         int[] itemIcons, int[] itemTexts) {
        // The two arrays must line up row by row. This check lets the adapter index both arrays
        // with the same position.
        if (itemIcons.length != itemTexts.length) {
            throw new RuntimeException("Icons and texts must be of the same amount");
        }
        IconTextListDialogFragment f = new IconTextListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, dialogTitleId);
        arguments.putIntArray(KEY_LIST_ICONS, itemIcons);
        arguments.putIntArray(KEY_LIST_TEXTS, itemTexts);
        // The ids travel in the arguments bundle; the click listener is held only in a field.
        f.setArguments(arguments);

        return f;
    }

    /**
     * Register click listener to be notified when user clicks row in list.
     *
     * @param listener listener for list item click
     */
    public void setClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Bundle arguments = getArguments();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.icon_text_list_dialog_layout, (ViewGroup) activity
                .findViewById(R.id.icon_text_list_dialog_root));
        TextView titleView = (TextView) layout.findViewById(R.id.icon_text_list_dialog_title);
        // KEY_TITLE holds a string resource id, resolved here.
        titleView.setText(activity.getString(arguments.getInt(KEY_TITLE)));

        ListView list = (ListView) layout.findViewById(R.id.icon_text_list);
        list.setAdapter(new IconTextAdapter(arguments.getIntArray(KEY_LIST_ICONS),
                arguments.getIntArray(KEY_LIST_TEXTS), inflater));
        // The listener may be null, in which case row clicks are ignored.
        list.setOnItemClickListener(mItemClickListener);

        builder.setView(layout);
        return builder.create();
    }

    /**
     * Adapter which shows one icon image and one text item in each row.
     */
    private static class IconTextAdapter extends BaseAdapter {
        private final int[] mIconResIds;
        private final int[] mTextResIds;
        private final LayoutInflater mInflater;

        /**
         * Constructs a new IconTextAdapter.
         *
         * @param iconResIds resource ids for icons
         * @param textResIds resource ids for texts
         * @param inflater   inflater to create views from layouts
         */
        IconTextAdapter(int[] iconResIds, int[] textResIds, LayoutInflater inflater) {
            mIconResIds = iconResIds;
            mTextResIds = textResIds;
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // The text array sets the row count; newInstance guarantees the icon array has the
            // same length.
            return mTextResIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the text resource id as the item.
            return mTextResIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row keeps its old icon and text, so both are reset below on every call.
            if (view == null) {
                view = mInflater.inflate(R.layout.icon_text_list_item, null);
            }
            //Apply color filter for icon
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(mIconResIds[position]);
            // SRC_IN tints the icon's shape with the theme's iconFilterColor.
            icon.setColorFilter(Utils.getAttrColor(view.getContext(), R.attr.iconFilterColor),
                    PorterDuff.Mode.SRC_IN);

            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(mTextResIds[position]);
            return view;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }
    }
}
