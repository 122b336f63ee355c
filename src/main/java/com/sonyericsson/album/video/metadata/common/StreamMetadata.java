package com.sonyericsson.album.video.metadata.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Language;

import java.util.Arrays;

/**
 * A class holding base metadata for streams.
 */
public final class StreamMetadata implements Parcelable {

    /**
     * All fields are final and are set once in a constructor, so an instance does not change after
     * it is built or unparceled.
     */
    private final StreamData[] mSubtitleListDataArray;
    private final StreamData[] mAudioListDataArray;
    private final int mSelectedSubtitleIndex;
    private final int mSelectedAudioIndex;
    private final boolean mHasClosedCaptionFile;
    private final boolean mClosedCaptionFileEnabled;
    private final boolean mHasSrt;

    /**
     * The Parcelable Creator.
     */
    public static final Creator<StreamMetadata> CREATOR = new Creator<StreamMetadata>() {

        @Override
        public StreamMetadata[] newArray(int size) {
            return new StreamMetadata[size];
        }

        @Override
        public StreamMetadata createFromParcel(Parcel source) {
            // Checked here so a null source fails with a clear message instead of inside the
            // constructor.
            if (source == null) {
                throw new IllegalArgumentException("source should not be null!");
            }
            return new StreamMetadata(source);
        }
    };

    /**
     * A builder for the StreamMetadata.
     */
    public static class Builder {

        private final Context mContext;
        private final boolean mHasClosedCaptionFile;
        private final boolean mClosedCaptionFileEnabled;
        private final boolean mHasSrt;
        private String[] mAudioLanguages;
        private String[] mSubtitleLanguages;
        private int mSelectedSubtitleIndex;
        private int mSelectedAudioIndex;

        /**
         * Constructor.
         *
         * @param context  The Context.
         * @param hasCcFile Indicator if Closed Caption file handling should be enabled.
         * @param ccFileEnabled  Indicator if Closed Caption should be enabled.
         * @param hasSrt Indicator if subtitle file handling should be enabled.
         * @throws IllegalArgumentException if a param is null.
         */
        public Builder(Context context,
                boolean hasCcFile, boolean ccFileEnabled,
                boolean hasSrt) {
            // Only the context can be null; the three flags are primitives.
            if (context == null) {
                throw new IllegalArgumentException("parameters should not be null!");
            }
            mContext = context;
            mHasClosedCaptionFile = hasCcFile;
            mClosedCaptionFileEnabled = ccFileEnabled;
            mHasSrt = hasSrt;
        }

        /**
         * Sets the selected audio track with its available audio languages.
         *
         * @param audioLanguages Array containing the languages as three letter strings formatted
         *        like ISO 639 part 2, for example "swe" for Swedish and "eng" for English.
         * @param selectedAudioIndex The index of the current audio track. The index should be
         *        within the length of the audioLanguages array.
         * @return This Builder.
         */
        public Builder setSelectedAudioTrack(String[] audioLanguages, int selectedAudioIndex) {
            // Copying the array means later changes to the caller's array do not reach the built
            // metadata. A null array throws NullPointerException here. The index is stored as
            // given and is never checked against the array length.
            mAudioLanguages = Arrays.copyOf(audioLanguages, audioLanguages.length);
            mSelectedAudioIndex = selectedAudioIndex;
            return this;
        }

        /**
         * Sets the selected subtitle track with its available subtitle languages.
         *
         * @param subtitleLanguages Array containing the languages as three letter
         *                          strings formatted like ISO 639 part 2, for example
         *                          "swe" for Swedish and "eng" for English.
         * @param selectedSubtitleIndex The index of the current subtitle track. The index should be
         *        within the length of the subtitleLanguages array.
         * @return This Builder.
         */
        public Builder setSelectedSubtitleTrack(
                String[] subtitleLanguages, int selectedSubtitleIndex) {
            // Same rules as for audio: the array is copied, a null array throws
            // NullPointerException, and the index is not range-checked.
            mSubtitleLanguages = Arrays.copyOf(subtitleLanguages, subtitleLanguages.length);
            mSelectedSubtitleIndex = selectedSubtitleIndex;
            return this;
        }

        /**
         * Builds new StreamMetadata according to set variables.
         *
         * @return The StreamMetadata. Is never null.
         */
        public StreamMetadata build() {
            // Throws IllegalStateException unless both track setters were called. An empty array
            // is accepted and gives a stream count of zero.
            return new StreamMetadata(this);
        }
    }

    private StreamMetadata(Builder builder) {
        if (builder.mAudioLanguages == null || builder.mSubtitleLanguages == null) {
            throw new IllegalStateException("audio and subtitle languages must not be null.");
        }
        mSubtitleListDataArray =
                createSubtitleListData(
                        builder.mContext, builder.mSubtitleLanguages, builder.mHasSrt);
        mAudioListDataArray = createAudioListData(builder.mContext, builder.mAudioLanguages);
        mSelectedSubtitleIndex = builder.mSelectedSubtitleIndex;
        mSelectedAudioIndex = builder.mSelectedAudioIndex;
        mHasClosedCaptionFile = builder.mHasClosedCaptionFile;
        mClosedCaptionFileEnabled = builder.mClosedCaptionFileEnabled;
        mHasSrt = builder.mHasSrt;
    }

    private StreamMetadata(Parcel source) {
        // Both arrays are read first, in the order writeArray stored them. The StreamData class
        // loader is passed so the elements can be recreated.
        Object[] sources = source.readArray(StreamData.class.getClassLoader());
        Object[] audiosources = source.readArray(StreamData.class.getClassLoader());
        // readArray returns an Object[], and a plain cast to StreamData[] would throw
        // ClassCastException. The elements are therefore copied into an array of the right type.
        mSubtitleListDataArray =
                Arrays.asList(sources).toArray(new StreamData[sources.length]);
        mAudioListDataArray =
                Arrays.asList(audiosources).toArray(new StreamData[audiosources.length]);
        // The remaining values follow in writeToParcel order. Booleans travel as ints, and any
        // non-zero value reads as true.
        mSelectedSubtitleIndex = source.readInt();
        mSelectedAudioIndex = source.readInt();
        mHasClosedCaptionFile = source.readInt() != 0;
        mClosedCaptionFileEnabled = source.readInt() != 0;
        mHasSrt = source.readInt() != 0;
    }

    /**
     * Get the subtitle stream count.
     *
     * @return The subtitle stream count.
     */
    public final int getSubtitleStreamCount() {
        return mSubtitleListDataArray.length;
    }

    /**
     * Get the audio stream count.
     *
     * @return The audio stream count.
     */
    public final int getAudioStreamCount() {
        return mAudioListDataArray.length;
    }

    /**
     * Get the selected subtitle index.
     *
     * @return The selected subtitle index.
     */
    public final int getSelectedSubtitleIndex() {
        return mSelectedSubtitleIndex;
    }

    /**
     * Get the selected audio index.
     *
     * @return The selected audio index.
     */
    public final int getSelectedAudioIndex() {
        return mSelectedAudioIndex;
    }

    /**
     * Get the subtitle data.
     *
     * @param index The subtitle index.
     * @return The subtitle data. Can be null.
     */
    public final StreamData getSubtitleData(int index) {
        // An index outside 0 to count - 1 throws ArrayIndexOutOfBoundsException. The selected
        // index is not guaranteed to be in range, because the builder never checks it.
        return mSubtitleListDataArray[index];
    }

    /**
     * Get the audio data.
     *
     * @param index The audio index.
     * @return The audio data. Can be null.
     */
    public final StreamData getAudioData(int index) {
        return mAudioListDataArray[index];
    }

    /**
     * Writes subtitle, audio, selected index and closed caption file values to a {@link Parcel}.
     * <ul>
     * <li>The subtitle data array.</li>
     * <li>The audio data array.</li>
     * <li>The selected subtitle index.</li>
     * <li>The selected audio index.</li>
     * <li>The if Closed Caption file handling should be enabled.</li>
     * <li>The if Closed Caption should be enabled.</li>
     * <li>The if subtitle file handling should be enabled.</li>
     * </ul>
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly: both arrays, both indexes, then
        // the three flags as 1 or 0.
        dest.writeArray(mSubtitleListDataArray);
        dest.writeArray(mAudioListDataArray);
        dest.writeInt(mSelectedSubtitleIndex);
        dest.writeInt(mSelectedAudioIndex);
        dest.writeInt(mHasClosedCaptionFile ? 1 : 0);
        dest.writeInt(mClosedCaptionFileEnabled ? 1 : 0);
        dest.writeInt(mHasSrt ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return true if subtitles are available, false otherwise.
     */
    public boolean hasSubtitles() {
        return mSubtitleListDataArray.length >= 1;
    }

    /**
     * @return true if there is an extra audio track, false otherwise.
     */
    public boolean hasExtraAudioTrack() {
        // A single audio track does not count as an extra one; at least two are needed.
        return mAudioListDataArray.length >= 2;
    }

    /**
     * @return true if there is a Closed Caption file available, false otherwise.
     */
    public boolean hasClosedCaptionFile() {
        return mHasClosedCaptionFile;
    }

    /**
     * @return true if closed caption is enabled, false otherwise.
     */
    public boolean isClosedCaptionFileEnabled() {
        return mClosedCaptionFileEnabled;
    }

    /**
     * @return true if there is a .srt file available, false otherwise.
     */
    public boolean hasSrt() {
        return mHasSrt;
    }

    /**
     * Create and return audio language list data with track name.
     *
     * @param context The context.
     * @param audioLanguages Array containing the languages as three letter
     *                       strings formatted like ISO 639 part 2, for example
     *                       "swe" for Swedish and "eng" for English.
     * @return All audio list data with languages.
     */
    private static StreamData[] createAudioLangListData(Context context,
            String[] audioLanguages) {
        StreamData[] audioListItemsLang = new StreamData[audioLanguages.length];
        for (int i = 0; i < audioLanguages.length; i++) {
            // Each entry keeps its array position i, so a list index maps straight to a track
            // index.
            String titleName =
                    convertToDisplayLanguage(context, audioLanguages[i], i, audioLanguages.length, false, false);
            audioListItemsLang[i] = new StreamData(
                    titleName, true, i);
        }
        return audioListItemsLang;
    }

    /**
     * Create and return subtitle language list data with track name.
     *
     * @param context The context.
     * @param subtitleLanguages Array containing the languages as three letter
     *                          strings formatted like ISO 639 part 2, for example
     *                          "swe" for Swedish and "eng" for English.
     * @param hasSrt true if there is a sub file available, false otherwise.
     * @return All subtitle list data with languages.
     */
    private static StreamData[] createSubtitleLangListData(Context context,
            String[] subtitleLanguages, boolean hasSrt) {
        StreamData[] subtitleListItemsLang = new StreamData[subtitleLanguages.length];
        for (int i = 0; i < subtitleLanguages.length; i++) {
            // Subtitles pass hasSrt so that the last undefined track can be labelled as the
            // personal subtitle file.
            String titleName =
                    convertToDisplayLanguage(context, subtitleLanguages[i], i, subtitleLanguages.length, true, hasSrt);
            subtitleListItemsLang[i] = new StreamData(
                    titleName, true, i);
        }
        return subtitleListItemsLang;
    }

    /**
     * Create and return audio list data with track name.
     *
     * @param context The context.
     * @param audioLanguages Array containing the languages as three letter
     *                       strings formatted like ISO 639 part 2, for example
     *                       "swe" for Swedish and "eng" for English..
     * @return All audio list data.
     */
    private static StreamData[] createAudioListData(Context context,
            String[] audioLanguages) {
        return createAudioLangListData(context, audioLanguages);
    }

    /**
     * Create and return subtitle list data with track name.
     *
     * @param context The context.
     * @param subtitleLanguages Array containing the languages as three letter
     *                          strings formatted like ISO 639 part 2,
     *                          for example "swe" for Swedish and "eng" for English.
     * @param hasSrt true if there is a .srt file available, false otherwise.
     * @return All subtitle list data.
     */
    private static StreamData[] createSubtitleListData(Context context,
            String[] subtitleLanguages, boolean hasSrt) {
        return createSubtitleLangListData(context, subtitleLanguages, hasSrt);
    }

    /**
     * Convert the language code to a readable language name.
     *
     * @param context The context.
     * @param language The language code in format ISO 639 part 2.
     * @param index The index of the track.
     * @param total  The total number of tracks.
     * @param isSubtitles Indicator if the track is a subtitle track.
     * @param hasSrt true if there is a .srt file available, false otherwise.
     * @return The readable language name.
     */
    private static String convertToDisplayLanguage(Context context, String language, int index,
                                                  int total, boolean isSubtitles, boolean hasSrt) {
        // Only the code "und" gets a generated name. Any other code, including null, is passed to
        // Language.
        if ("und".equals(language)) {
            // Example: with three subtitle tracks and hasSrt set, an "und" track at index 2 gets
            // the personal subtitle label. An "und" track at index 0 gets the track string plus "
            // 1". A known language in the last position still shows its language name.
            if (isSubtitles && hasSrt && index == total - 1) {
                return context.getString(R.string.mv_dialog_body_personal_subtitle_txt);
            }
            // The shown number is one-based, so index 0 is displayed as 1.
            return context.getString(R.string.track) + " " + (index + 1);
        } else {
            return Language.convertToLanguageNameFromIso3(language);
        }
    }

}
