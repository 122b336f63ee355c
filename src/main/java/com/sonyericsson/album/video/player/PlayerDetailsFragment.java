/*
 * Shows a video's details as a non-interactive list inside an alert dialog with a single close
 * button. newInstance packs the metadata into the arguments, and onCreate unpacks it, feeds it to
 * PlayerDetailsManager and builds the ListView. onCreateDialog attaches that list and fills
 * DetailsAdapter with the manager's items. Each row's text comes from PlayerDetailsItem, and the
 * row's margin shrinks as the font scale moves away from 1.
 */
package com.sonyericsson.album.video.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.List;

/**
 * Dialogfragment with video details
 */
public final class PlayerDetailsFragment extends DialogFragment {
    /** Fragment id */
    public static final String FRAGMENT_ID = "details_fragment";
    /**
     * Gives the ListView built in code an id, which it would otherwise lack.
     */
    private static final int LISTVIEW_ID = 1;
    private static final String KEY_METADATA = "metadata";
    private VideoMetadata mVideoMetadata;

    private PlayerDetailsManager mItemDetails;
    private ListView mListView;
    private DetailsAdapter mListAdapter;

    /**
     * Create an instance of this fragment.
     * @param data Video metadata which details will be displayed
     * @return New instance of this fragment
     */
    public static PlayerDetailsFragment newInstance(VideoMetadata data) {
        // Metadata travels in the arguments, which are kept when the system recreates the
        // fragment.
        PlayerDetailsFragment fragment = new PlayerDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_METADATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItemDetails = new PlayerDetailsManager(getActivity());
        // When the metadata is missing the manager receives none, and the dialog shows whatever
        // getDetails returns without it.
        mVideoMetadata = getArguments().getParcelable(KEY_METADATA);

        if (mVideoMetadata != null) {
            mItemDetails.setMetadata(mVideoMetadata);
        }

        Context context = getActivity();
        // Created once per fragment instance and handed to the dialog in onCreateDialog.
        mListView = new ListView(context);
        mListView.setId(LISTVIEW_ID);
        mListView.setCacheColorHint(0); // transparent
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Both the fragment and the builder are made non-cancelable, so back presses and outside
        // taps leave the dialog open and only the close button dismisses it.
        setCancelable(false);
        builder.setCancelable(false)
                .setTitle(R.string.mv_msg_details_title_txt)
                .setPositiveButton(R.string.mv_gui_close_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setView(mListView);
        mListAdapter = new DetailsAdapter(getActivity());
        // The adapter gets its list before being attached, because getCount reads that list
        // directly.
        mListAdapter.setDetails(mItemDetails.getDetails());
        mListView.setAdapter(mListAdapter);
        mListView.setItemsCanFocus(true);
        mListView.setDividerHeight(0);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the manager created in onCreate.
        mItemDetails.destroy();
    }

    private static class DetailsAdapter extends BaseAdapter {

        private List<PlayerDetailsItem> mDetails;
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;

        public DetailsAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public void setDetails(List<PlayerDetailsItem> details) {
            mDetails = details;
        }

        @Override
        public int getCount() {
            return mDetails.size();
        }

        /**
         * Every row reports disabled, so no row can be selected or clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public Object getItem(int position) {
            return mDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so the margins are reset to zero before adjustTextViewPosition sets
         * them again. A null item gets empty text and keeps the zero margins.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.player_detail_item, parent, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.detail_text);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView
                    .getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            textView.setLayoutParams(layoutParams);
            PlayerDetailsItem item = mDetails.get(position);
            if (item != null) {
                textView.setText(item.getDetail(mContext));
                setupDetailView(view, item, textView);
            } else {
                textView.setText(null);
            }

            return view;
        }

        private void setupDetailView(View converView, PlayerDetailsItem item, TextView textView) {
            adjustTextViewPosition(textView);
        }

        /**
         * Computes a margin that shrinks with the font scale's distance from 1, stores it as the
         * bottom margin and pins the text to the parent's top. With a 20 px base, a scale of 1.0
         * gives 20, 1.3 gives 17 and 0.8 gives 18. The cast requires the item layout to hold the
         * text inside a RelativeLayout.
         */
        private void adjustTextViewPosition(TextView textView) {
            int defaultTextMargin = mContext.getResources().getDimensionPixelSize(
                    R.dimen.player_details_dialog_text_margin);
            float fontScale = mContext.getResources().getConfiguration().fontScale;
            int topMargin = (int) (defaultTextMargin - defaultTextMargin
                    * Math.abs(fontScale - 1) / 2);
            ViewGroup.LayoutParams textLayoutParams = textView.getLayoutParams();
            ((RelativeLayout.LayoutParams) textLayoutParams)
            .addRule(RelativeLayout.ALIGN_PARENT_TOP,
                    RelativeLayout.TRUE);
            ((ViewGroup.MarginLayoutParams) textLayoutParams).setMargins(0, 0, 0, topMargin);
            textView.setLayoutParams(textLayoutParams);
        }
    }
}
