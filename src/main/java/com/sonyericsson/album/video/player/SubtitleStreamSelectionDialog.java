/*
 * Supplies the subtitle parts of the stream selection dialog: the list holds the metadata's
 * subtitle streams, then a closed caption row when a caption file exists, then an "off" row, with
 * the current choice checked. On each metadata update the base class calls isChangeable,
 * makeShowingItems and setupListView in that order, then compares clicks against getDefaultIndex
 * to decide whether OK sends a change. The caption row position recorded in setupListView is what
 * sendChangeIntent later compares against.
 */
package com.sonyericsson.album.video.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.StreamData;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;

import java.util.List;

/**
 * Dialog for selecting a subtitle stream, closed caption or no subtitles.
 */
public class SubtitleStreamSelectionDialog extends StreamSelectionDialog {

    /**
     * When true, setupListView appends the "off" row and records its list position in
     * mOffPosition.
     */
    private boolean mHasNoSelectItem = true;
    private int mOffPosition;
    private int mDefaultIndex = -1;

    /**
     * -2 marks that no caption row was added, kept apart from -1, which the "off" row uses as its
     * stream index.
     */
    private static final int CLOSED_CAPTION_DEFAULT_INDEX = -2;
    private int mClosedCaptionIndex = CLOSED_CAPTION_DEFAULT_INDEX;

    /**
     * Create SubtitleStreamSelectionDialog.
     *
     * @param stream stream data to be available
     * @return SubtitleStreamSelectionDialog
     */
    public static SubtitleStreamSelectionDialog newInstance(StreamMetadata stream) {
        // The metadata goes in the arguments so the base class's onCreateDialog can read it and
        // fill the list.
        SubtitleStreamSelectionDialog dialog = new SubtitleStreamSelectionDialog();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_STREAMMETADATA, stream);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.subtitles_header);
    }

    @Override
    protected boolean isChangeable(StreamMetadata streamMetadata) {
        // Subtitles or a caption file alone are enough; with neither, the base class dismisses the
        // dialog and reports no change.
        return streamMetadata.hasSubtitles() || streamMetadata.hasClosedCaptionFile();
    }

    @Override
    protected void makeShowingItems(StreamMetadata streamMetadata, List<StreamData> showingItems) {

        int subtitleStreamCount = streamMetadata.getSubtitleStreamCount();
        for (int i = 0; i < subtitleStreamCount; i++) {
            showingItems.add(streamMetadata.getSubtitleData(i));
        }
    }

    @Override
    protected void sendChangeIntent(int selectedIndex) {
        Intent intent = new Intent();
        intent.setAction(CALLBACK_ACTION_NAME);
        intent.putExtra(CALLBACK_KEY_TYPE, TYPE_SUBTITLE);
        intent.putExtra(CALLBACK_KEY_SELECTED_INDEX, selectedIndex);
        // The caption flag is only sent when a caption row exists; it is true when the chosen
        // index equals that row, e.g. two subtitle streams put the caption row at 2, so choosing 2
        // sends true.
        if (mClosedCaptionIndex != CLOSED_CAPTION_DEFAULT_INDEX) {
            intent.putExtra(CALLBACK_KEY_CLOSED_CAPTION_ENABLE,
                            selectedIndex == mClosedCaptionIndex);
        }

        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext());
        manager.sendBroadcast(intent);
    }

    @Override
    protected void setupListView(StreamMetadata streamMetadata, List<StreamData> showingItems) {
        int selectedIndex = -1;
        // Disabled rows are skipped, so selectedIndex ends as the list position of the enabled row
        // whose stream index matches the current subtitle, or -1.
        for (int i = 0; i < showingItems.size(); i++) {
            if (!showingItems.get(i).isEnabled()) {
                continue;
            }
            if (showingItems.get(i).getIndex() == streamMetadata.getSelectedSubtitleIndex()) {
                selectedIndex = i;
            }
        }

        mDefaultIndex = streamMetadata.getSelectedSubtitleIndex();

        if (streamMetadata.hasClosedCaptionFile()) {
            // The caption row's stream index is its own list position, so clicking it yields that
            // position as the selected index.
            mClosedCaptionIndex = showingItems.size();
            StreamData streamData
                    = new StreamData(getString(R.string.mvp_closed_caption_txt), true,
                    mClosedCaptionIndex);
            showingItems.add(streamData);
            // An enabled caption file overrides any matched subtitle row as both checked row and
            // default.
            if (streamMetadata.isClosedCaptionFileEnabled()) {
                selectedIndex = mClosedCaptionIndex;
                mDefaultIndex = mClosedCaptionIndex;
            }
        }

        if (mHasNoSelectItem) {
            mOffPosition = showingItems.size();
            StreamData offStreamData
                    = new StreamData(getString(R.string.subtitles_off), true, -1);
            showingItems.add(offStreamData);
        }

        // With no match, the "off" row is checked and its list position becomes the default.
        if (selectedIndex == -1) {
            selectedIndex = mOffPosition;
            mDefaultIndex = mOffPosition;
        }
        ListView listView = getListView();
        listView.setItemChecked(selectedIndex, true);
    }

    @Override
    protected int getDefaultIndex() {
        return mDefaultIndex;

    }

    @Override
    protected String getType() {
        return TYPE_SUBTITLE;
    }

}
