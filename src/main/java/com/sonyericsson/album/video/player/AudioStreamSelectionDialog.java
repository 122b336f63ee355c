/*
 * Lists each audio stream of a StreamMetadata in a selection dialog, checks the row of the
 * currently selected stream, and reports a new choice as a local broadcast tagged "audio". The
 * metadata reaches the fragment through its argument Bundle under the key "streammetadata".
 */
package com.sonyericsson.album.video.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.StreamData;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;

import java.util.List;

/**
 * Dialog for selecting audio stream.
 */

public class AudioStreamSelectionDialog extends StreamSelectionDialog {
    /**
     * Stream index, not list position, of the current audio track; it is set by setupListView and
     * stays 0 until then.
     */
    private int mDefaultIndex;

    /**
     * Factory method to instantiate AudioStreamSelectionDialog.
     *
     * @param data StreamMetadata instance to be shown
     * @return AudioStreamSelectionDialog instance
     */
    public static AudioStreamSelectionDialog newInstance(StreamMetadata data) {
        AudioStreamSelectionDialog f = new AudioStreamSelectionDialog();
        Bundle args = new Bundle();
        args.putParcelable("streammetadata", data);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.audio_track_header);
    }

    @Override
    protected boolean isChangeable(StreamMetadata data) {
        // A change is offered only when the metadata has an extra audio track.
        return data.hasExtraAudioTrack();
    }

    @Override
    protected void makeShowingItems(StreamMetadata data, List<StreamData> items) {
        final int audioCount = data.getAudioStreamCount();
        for (int i = 0; i < audioCount; i++) {
            // Streams are appended in order, so list position i holds audio stream i.
            items.add(data.getAudioData(i));
        }
    }

    @Override
    protected void setupListView(StreamMetadata data, List<StreamData> items) {
        mDefaultIndex = data.getSelectedAudioIndex();
        // The loop maps the stream index to a list position. A disabled item never matches, and if
        // several match, the last one wins; with no match the value stays -1.
        int defaultCheckedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEnabled() &&
                    items.get(i).getIndex() == mDefaultIndex) {
                defaultCheckedIndex = i;
            }
        }
        getListView().setItemChecked(defaultCheckedIndex, true);
    }

    @Override
    protected void sendChangeIntent(int selectedIndex) {
        Intent intent = new Intent();
        // Receivers tell audio from other stream types by the "type" extra.
        intent.setAction(StreamSelectionDialog.CALLBACK_ACTION_NAME);
        intent.putExtra("type", "audio");
        intent.putExtra("selected_index", selectedIndex);
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext())
                .sendBroadcast(intent);
    }

    @Override
    protected int getDefaultIndex() {
        return mDefaultIndex;
    }

    @Override
    protected String getType() {
        return "audio";
    }
}
