/*
 * Shows a list of icon-and-text rows in a bottom sheet that opens fully expanded, runs the tapped
 * row's click listener and then closes. The items and the pause setting come in through
 * newInstance and are held only in fields, so they live as long as this instance. onCreateDialog
 * builds the list view over them, SelectListAdapter reads the same list for every row, and
 * onDestroy drops it. When the host activity shows over the lock screen, the dialog window gets
 * the same flag so the sheet appears there too.
 */
package com.sonyericsson.album.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.common.R;

import java.util.List;

/**
 * Generic bottom sheet dialog.
 */
public class ListBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Row models in display order. A list view position indexes straight into this list, both for
     * drawing and for click handling. Null until newInstance sets it, and null again after
     * onDestroy.
     */
    private List<ListBottomSheetItem> mListBottomSheetItem;
    /**
     * When true, onPause closes the sheet, so it is not showing when the host resumes.
     */
    private boolean mDismissOnPause;

    /**
     * Calls the row's own listener with the tapped row view, if one was set, then dismisses; a row
     * without a listener simply closes the sheet.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView
            .OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            View.OnClickListener onClickListener =
                    mListBottomSheetItem.get(position).getOnClickListener();
            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
            dismiss();
        }
    };

    /**
     * Create a new instance.
     *
     * @param listBottomSheetItem Items in list
     * @param dismissOnPause true if list should be dismissed when fragment is paused
     * @return A new instance of this fragment
     */
    public static ListBottomSheetDialogFragment newInstance(List<ListBottomSheetItem>
            listBottomSheetItem, boolean dismissOnPause) {
        ListBottomSheetDialogFragment listBottomSheetDialogFragment =
                new ListBottomSheetDialogFragment();
        listBottomSheetDialogFragment.mListBottomSheetItem = listBottomSheetItem;
        listBottomSheetDialogFragment.mDismissOnPause = dismissOnPause;
        return listBottomSheetDialogFragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by super hosts the content, and the design_bottom_sheet lookup below
        // relies on setContentView having placed the list inside it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (mListBottomSheetItem == null) {
            // Recreated by the system without its items: there is nothing to show.
            dismissAllowingStateLoss();
            return dialog;
        }
        View view = View.inflate(getContext(), R.layout.list_bottom_sheet_content, null);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setAdapter(new SelectListAdapter(getContext()));
        dialog.setContentView(view);

        // The container that the support library wraps around the content; its BottomSheetBehavior
        // controls how far the sheet is opened.
        final View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            throw new IllegalStateException("Could not find view from dialog");
        }
        // Expanding is done in onShow so the sheet opens fully expanded instead of at its peek
        // height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetBehavior.from(bottomSheet)
                        .setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        addOverLockScreenFlagIfNeeded(dialog);
        return dialog;
    }

    /**
     * Dialog windows are separate from the activity window, so FLAG_SHOW_WHEN_LOCKED is copied
     * over only when the activity itself carries it.
     */
    private void addOverLockScreenFlagIfNeeded(Dialog dialog) {
        if (!isActivityShowingOverLockScreen(getActivity())) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * A null activity, when the fragment is not attached, counts as not showing over the lock
     * screen.
     */
    private boolean isActivityShowingOverLockScreen(Activity activity) {
        if (activity == null) {
            return false;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        return (attributes.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDismissOnPause) {
            // The state-loss variant lets the dismissal go through even if the fragment's state
            // has already been saved.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the items and their click listeners, which may hold references to the caller.
        mListBottomSheetItem = null;
    }

    /**
     * Adapter class for list view.
     */
    private class SelectListAdapter extends BaseAdapter {
        private final LayoutInflater mLayoutInflater;

        /**
         * Reads rows from the enclosing fragment's list at each call rather than taking a copy.
         */
        SelectListAdapter(Context context) {
            mLayoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mListBottomSheetItem.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; the icon and text are set again below for every row,
            // so no stale content stays visible.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_bottom_sheet_item, parent,
                        false);
            }
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            TextView textView = (TextView) convertView.findViewById(R.id.text);

            ListBottomSheetItem listBottomSheetItem = mListBottomSheetItem.get(position);

            iconView.setImageResource(listBottomSheetItem.getIconResId());
            String message = listBottomSheetItem.getMessage();
            // Items made with the message constructor carry a message and string id -1. Items made
            // with the resource constructor carry a null message. This branch therefore picks
            // whichever value the constructor filled in.
            if (message != null) {
                textView.setText(message);
            } else {
                textView.setText(listBottomSheetItem.getStringId());
            }
            return convertView;
        }
    }
}
