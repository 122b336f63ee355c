package com.sonyericsson.album.video.player.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sonyericsson.album.video.common.Constants;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.player.engine.IMediaPlayerEngine;
import com.sonyericsson.album.video.player.engine.TrackSelectionCallback;
import com.sonyericsson.mediaproxy.player.IPlayer.StreamType;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.TrackSelectionUtil;

/**
 * The {@link TrackSelectionManager} class manages audio and subtitle track selection.
 */
class TrackSelectionManager extends SettingManager {
    static final String AUDIO_TRACK_INDEX_PREFS = "audio_index_prefs";
    static final String SUBTITLE_TRACK_INDEX_PREFS = "subtitle_index_prefs";
    static final String AUDIO_TRACK_LANG_PREFS = "audio_stream_language_prefs";
    static final String SUBTITLE_TRACK_LANG_PREFS = "subtitle_stream_language_prefs";
    static final String TRACK_URI_PREFS = "track_uri_prefs";

    private final IMediaPlayerEngine mMediaPlayerEngine;

    private final Uri mUri;

    private final SubtitleTrackChangeListener mListener;

    /**
     * Index among audio tracks only (stream index), not the index in the whole TrackInfo array. -1
     * means none or unknown.
     */
    private int mAudioTrack = -1;

    /**
     * Stream index among subtitle tracks. -1 means subtitles are off.
     */
    private int mSubtitleTrack = -1;

    /**
     * The engine reports TrackInfo indices, which are converted to per-type stream indices before
     * they are stored. Entries that are -1 or out of range are skipped, and a null trackInfos
     * skips every entry.
     */
    private final TrackSelectionCallback mCallback = new TrackSelectionCallback() {
        @Override
        public void onTrackSelected(SelectedTrack[] selectedTracks, TrackInfo[] trackInfos) {
            for (SelectedTrack selectTrack : selectedTracks) {
                int trackInfoIndex = selectTrack.getIndex();
                if (trackInfoIndex != -1 && trackInfos != null
                        && trackInfos.length > trackInfoIndex) {
                    StreamType type = TrackSelectionUtil
                            .getStreamType(trackInfos[trackInfoIndex].getTrackType());
                    int streamIndex = getStreamIndex(trackInfos, trackInfoIndex);
                    setSelectedTrackIndex(type, streamIndex);
                }
            }
        }
    };

    /**
     * Creates statically a new instance of {@link TrackSelectionManager}.
     *
     * @param context A {@link Context}.
     * @param mediaPlayerEngine A {@link IMediaPlayerEngine} instance.
     * @param uri An {@link Uri}.
     * @param positionMonitor For position information. Unused in this class.
     * @param listener For changing track.
     * @return A {@link TrackSelectionManager} instance.
     */
    static TrackSelectionManager create(Context context,
            IMediaPlayerEngine mediaPlayerEngine, Uri uri,
            PositionMonitor positionMonitor,
            SubtitleTrackChangeListener listener) {
        // positionMonitor is accepted but not passed on.
        return new TrackSelectionManager(context, mediaPlayerEngine, uri, listener);
    }

    /**
     * Class constructor.
     *
     * @param context A {@link Context}.
     * @param mediaPlayerEngine A {@link IMediaPlayerEngine} instance.
     * @param uri An {@link Uri}.
     * @param listener A {@link TrackSelectionManager.SubtitleTrackChangeListener} instance.
     */
    TrackSelectionManager(Context context,
            IMediaPlayerEngine mediaPlayerEngine,
            Uri uri, SubtitleTrackChangeListener listener) {
        super(context);
        if (mediaPlayerEngine == null) {
            throw new IllegalArgumentException("mediaPlayerEngine cannot be null.");
        }
        if (uri == null) {
            throw new IllegalArgumentException("uri cannot be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        mMediaPlayerEngine = mediaPlayerEngine;
        mUri = uri;
        mListener = listener;
    }

    /**
     * Prepare media player engine.
     */
    void prepareMediaPlayerEngine() {
        // Resets both indices to -1, so selections from an earlier preparation do not survive
        // until the callback reports new ones.
        clear();
        SelectedTrack audioTrack = getSavedAudioTrack();
        SelectedTrack subtitleTrack = getSavedSubtitleTrack();
        mMediaPlayerEngine.prepare(audioTrack, subtitleTrack, mCallback);
    }

    /**
     * Prepare media player engine and seek to the specified millisecond.
     *
     * @param initialPosition The initial position in milliseconds.
     */
    void prepareMediaPlayerEngine(int initialPosition) {
        clear();
        SelectedTrack audioTrack = getSavedAudioTrack();
        SelectedTrack subtitleTrack = getSavedSubtitleTrack();
        mMediaPlayerEngine.prepareAndSeek(audioTrack, subtitleTrack, initialPosition, mCallback);
    }

    /**
     * Prepare media player engine.
     */
    void prepareAsyncMediaPlayerEngine() {
        clear();
        SelectedTrack audioTrack = getSavedAudioTrack();
        SelectedTrack subtitleTrack = getSavedSubtitleTrack();
        mMediaPlayerEngine.prepareAsync(audioTrack, subtitleTrack, mCallback);
    }

    /**
     * Returns true if subtitle should be visible.
     *
     * @return true if subtitle should be visible.
     */
    boolean isSubtitleEnabled() {
        return mSubtitleTrack != -1;
    }

    /**
     * Returns true if the specified track type exists.
     *
     * @param streamType Must be {@link StreamType#Audio} or {@link StreamType#Subtitle}.
     * @return Returns true if the specified track type exists.
     */
    boolean isTrackExist(StreamType streamType) {
        if (streamType == null) {
            throw new IllegalArgumentException("streamType cannot be null.");
        }
        TrackInfo[] trackInfos = getTrackInfo();
        for (TrackInfo info : trackInfos) {
            if (streamType == TrackSelectionUtil.getStreamType(info.getTrackType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores selected audio or subtitle (track).
     *
     * @param streamType StreamType of the track.
     * @param streamIndex Index for given streamType.
     */
    void storeTrack(StreamType streamType, int streamIndex) {
        if (streamType == null) {
            throw new IllegalArgumentException("streamType cannot be null.");
        }
        // Writes to preferences only; the current selection and the engine are not changed.
        storeTrack(streamType, streamIndex, getTrackInfo());
    }

    /**
     * Returns an array of TrackInfo array obtained by media player engine.
     *
     * @return An array of TrackInfo array obtained by media player engine.
     */
    TrackInfo[] getTrackInfo() {
        return mMediaPlayerEngine.getTrackInfo();
    }

    /**
     * Sets selected audio and subtitle tracks to the builder and stores them.
     *
     * @param builder A {@link StreamMetadata.Builder} instance.
     */
    void getSelectedTrack(StreamMetadata.Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("builder cannot be null.");
        }

        TrackInfo[] trackInfos = getTrackInfo();

        String[] audioTracks = getTrackLanguages(trackInfos, StreamType.Audio);
        int audioTrackIndex = getSelectedTrackIndex(StreamType.Audio);
        builder.setSelectedAudioTrack(audioTracks, audioTrackIndex);
        // Saving on every metadata build keeps the preferences in step with the current selection.
        storeTrack(StreamType.Audio, audioTrackIndex, trackInfos);

        String[] subtitleTracks = getTrackLanguages(trackInfos, StreamType.Subtitle);
        int subtitleTrackIndex = getSelectedTrackIndex(StreamType.Subtitle);
        builder.setSelectedSubtitleTrack(subtitleTracks, subtitleTrackIndex);
        storeTrack(StreamType.Subtitle, subtitleTrackIndex, trackInfos);
    }

    /**
     * Returns selected track index.
     *
     * @param streamType Must be {@link StreamType#Audio} or {@link StreamType#Subtitle}.
     * @return Selected track index.
     */
    int getSelectedTrackIndex(StreamType streamType) {
        if (streamType == null) {
            throw new IllegalArgumentException("streamType cannot be null.");
        }
        // 0 is returned only for stream types other than Audio and Subtitle.
        int selectedIndex = 0;
        switch (streamType) {
            case Subtitle:
                selectedIndex = mSubtitleTrack;
                break;
            case Audio:
                selectedIndex = mAudioTrack;
                break;
        }
        return selectedIndex;
    }

    /**
     * Selects the specified track. If subtitle track is selected, changing subtitle onset listener
     * will be called.
     *
     * @param streamType Must be {@link StreamType#Audio} or {@link StreamType#Subtitle}.
     * @param streamIndex Index for given streamType.
     */
    void selectTrack(StreamType streamType, int streamIndex) {
        if (streamType == null) {
            throw new IllegalArgumentException("streamType cannot be null.");
        }
        if (streamType == StreamType.Subtitle) {
            // Fired before checking that any subtitle track exists, so it is called even when
            // nothing is selected afterwards.
            mListener.onSubtitleChange();
        }
        TrackInfo[] trackInfos = getTrackInfo();
        int numOfTrack = getNumOfTrack(trackInfos, streamType);
        if (numOfTrack == 0) {
            return;
        }
        int trackInfoIndex = getTrackInfoIndex(trackInfos, streamType, streamIndex);
        // -1 also results from an out-of-range streamIndex, so for subtitles an unknown index acts
        // as "off". For audio the call then does nothing.
        if (trackInfoIndex == -1) {
            // Requested to deselect track.
            // deselectTrack() is called only for subtitle track.
            if (streamType == StreamType.Subtitle) {
                // Converts the current stream index back to a TrackInfo index, because
                // deselectTrack takes the whole-array index.
                int index = getTrackInfoIndex(trackInfos, streamType, getSelectedTrackIndex(streamType));

                // Deselect only when a track is currently selected.
                if (index != -1) {
                    mMediaPlayerEngine.deselectTrack(index);
                }
                setSelectedTrackIndex(streamType, -1);
            }
        } else {
            if (streamType == StreamType.Subtitle) {
                int index = getTrackInfoIndex(trackInfos, streamType, getSelectedTrackIndex(streamType));

                // Deselect the currently selected subtitle track if another one is requested.
                if (index != -1 && trackInfoIndex != index) {
                    mMediaPlayerEngine.deselectTrack(index);
                }
            }
            mMediaPlayerEngine.selectTrack(trackInfoIndex);
            // The stream index is stored, not trackInfoIndex.
            setSelectedTrackIndex(streamType, streamIndex);
        }
    }

    /**
     * Returns count of the specified track type.
     *
     * @param trackInfos An array of TrackInfo.
     * @param type The type of track to count.
     * @return count of the specified track type.
     */
    static int getNumOfTrack(TrackInfo[] trackInfos, StreamType type) {
        if (trackInfos == null || type == null) {
            throw new IllegalArgumentException("parameters cannot be null.");
        }
        int count = 0;
        for (int i = 0; i < trackInfos.length; i++) {
            if (type == TrackSelectionUtil.getStreamType(trackInfos[i].getTrackType())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Convert streamIndex to the index in the whole track list.
     *
     * @param trackInfos An array of TrackInfo.
     * @param league League of tracks.
     * @param streamIndex Index for league.
     * @return Corresponding index for all tracks.
     */
    static int getTrackInfoIndex(TrackInfo[] trackInfos, StreamType league,
            int streamIndex) {
        if (trackInfos == null || league == null) {
            throw new IllegalArgumentException("parameters cannot be null.");
        }
        // -1 passes through as "no track".
        if (streamIndex == -1) {
            return -1;
        }
        // streamCount is the stream index of the next matching track. For example, in [video,
        // audio, subtitle, audio], audio stream index 1 maps to TrackInfo index 3.
        int streamCount = 0;
        for (int i = 0; i < trackInfos.length; i++) {
            if (league == TrackSelectionUtil.getStreamType(trackInfos[i].getTrackType())) {
                if (streamCount == streamIndex) {
                    return i;
                }
                streamCount++;
            }
        }
        // Also returned when streamIndex is greater than or equal to the number of tracks of that
        // type, or is a negative value other than -1.
        return -1;
    }

    /**
     * This is the inverse of getTrackInfoIndex: it counts earlier tracks of the same type.
     * TrackInfo index 3 in [video, audio, subtitle, audio] gives audio stream index 1. The caller
     * must pass an index within the array.
     */
    private static int getStreamIndex(TrackInfo[] trackInfos, int trackInfoIndex) {
        if (trackInfoIndex == -1) {
            return -1;
        }
        StreamType selectedStreamType = TrackSelectionUtil
                .getStreamType(trackInfos[trackInfoIndex].getTrackType());
        int streamIndex = 0;
        for (int i = 0; i < trackInfoIndex; i++) {
            StreamType streamType = TrackSelectionUtil.getStreamType(trackInfos[i].getTrackType());
            if (selectedStreamType == streamType) {
                streamIndex++;
            }
        }
        return streamIndex;
    }

    /**
     * The result is indexed by stream index, in the same order as trackInfos.
     */
    private static String[] getTrackLanguages(TrackInfo[] trackInfos,
            StreamType type) {
        int numOfTrack = getNumOfTrack(trackInfos, type);
        if (numOfTrack == 0) {
            return Constants.EMPTY_STRING_ARRAY;
        }
        String[] langList = new String[numOfTrack];
        int count = 0;
        for (TrackInfo trackInfo : trackInfos) {
            if (type == TrackSelectionUtil.getStreamType(trackInfo.getTrackType())) {
                langList[count] = trackInfo.getLanguage();
                count++;
            }
        }
        return langList;
    }

    int[] getTrackTypes(TrackInfo[] trackInfos, StreamType type) {
        int numOfTrack = getNumOfTrack(trackInfos, type);
        if (numOfTrack == 0) {
            return Constants.EMPTY_INT_ARRAY;
        }
        int[] typeList = new int[numOfTrack];
        int count = 0;
        for (TrackInfo trackInfo : trackInfos) {
            if (type == TrackSelectionUtil.getStreamType(trackInfo.getTrackType())) {
                typeList[count] = trackInfo.getTrackType();
                count++;
            }
        }
        return typeList;
    }

    String[] getTrackMimeTypes(TrackInfo[] trackInfos, StreamType type) {
        int numOfTrack = getNumOfTrack(trackInfos, type);
        if (numOfTrack == 0) {
            return Constants.EMPTY_STRING_ARRAY;
        }
        String[] mimeTypeList = new String[numOfTrack];
        int count = 0;
        for (TrackInfo trackInfo : trackInfos) {
            if (type == TrackSelectionUtil.getStreamType(trackInfo.getTrackType())) {
                mimeTypeList[count] = trackInfo.getMimeType();
                count++;
            }
        }
        return mimeTypeList;
    }

    /**
     * streamType must not be null; switching on a null enum throws NullPointerException. Other
     * types are ignored.
     */
    protected void setSelectedTrackIndex(StreamType streamType, int streamIndex) {
        switch (streamType) {
            case Subtitle:
                mSubtitleTrack = streamIndex;
                break;
            case Audio:
                mAudioTrack = streamIndex;
                break;
        }
    }

    /**
     * count becomes the stream index of each matching track. If the type has no tracks, or
     * streamIndex is out of range, nothing is saved.
     */
    private void storeTrack(StreamType streamType, int streamIndex, TrackInfo[] trackInfos) {
        int count = -1;
        int numOfTrackInfo = trackInfos.length;
        for (int i = 0; i < numOfTrackInfo; i++) {
            TrackInfo trackInfo = trackInfos[i];
            if (streamType == TrackSelectionUtil.getStreamType(trackInfo.getTrackType())) {
                count++;
                if (count == 0 && streamIndex == -1) {
                    // "OFF" was selected for the track.
                    saveTrack(streamType, -1, "OFF");
                    return;
                }
                if (count == streamIndex) {
                    // Saves the whole-array TrackInfo index i, not the stream index. getSavedTrack
                    // hands this value back to the engine.
                    saveTrack(streamType, i, trackInfo.getLanguage());
                    return;
                }
            }
        }
    }

    SelectedTrack getSavedAudioTrack() {
        return getSavedTrack(AUDIO_TRACK_INDEX_PREFS, AUDIO_TRACK_LANG_PREFS);
    }

    SelectedTrack getSavedSubtitleTrack() {
        return getSavedTrack(SUBTITLE_TRACK_INDEX_PREFS, SUBTITLE_TRACK_LANG_PREFS);
    }

    /**
     * The saved index is used only for the same file path, because a track index has meaning only
     * within one file. Otherwise the saved language is used.
     */
    private SelectedTrack getSavedTrack(String indexKey, String langKey) {
        SharedPreferences pref = getSharedPreference();
        String uriStr = pref.getString(TRACK_URI_PREFS, null);
        if (uriStr == null) {
            // no saved uri, use saved track language
            return new SelectedTrack(pref.getString(langKey, null));
        }
        Uri trackUri = Uri.parse(uriStr);
        // Only paths are compared, so URIs that differ only in scheme or authority count as the
        // same file.
        if (mUri.getPath().equals(trackUri.getPath())) {
            // use saved track index
            return new SelectedTrack(pref.getInt(indexKey, -1));
        } else {
            // use saved track language
            return new SelectedTrack(pref.getString(langKey, null));
        }
    }

    private void saveTrack(StreamType streamType, int trackInfoIndex,
            String language) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        switch (streamType) {
            case Subtitle:
                // TRACK_URI_PREFS is a single key shared by the audio and subtitle entries.
                editor.putString(TRACK_URI_PREFS, mUri.getPath());
                editor.putInt(SUBTITLE_TRACK_INDEX_PREFS, trackInfoIndex);
                editor.putString(SUBTITLE_TRACK_LANG_PREFS, language);
                break;
            case Audio:
                editor.putString(TRACK_URI_PREFS, mUri.getPath());
                editor.putInt(AUDIO_TRACK_INDEX_PREFS, trackInfoIndex);
                editor.putString(AUDIO_TRACK_LANG_PREFS, language);
                break;
        }
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        editor.apply();
    }

    /**
     * Both indices return to -1, meaning no track is known to be selected.
     */
    void clear() {
        mAudioTrack = -1;
        mSubtitleTrack = -1;
    }

    interface SubtitleTrackChangeListener {
        /**
         * Listener of subtitle track change occurrence.
         */
        void onSubtitleChange();

        /**
         * Listener of subtitle force display setting change occurrence.
         */
        void onSubtitleForceDisplayChange();
    }
}
