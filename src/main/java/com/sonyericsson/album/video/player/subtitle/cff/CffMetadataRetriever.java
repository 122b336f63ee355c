/*
 * Serves decoded subtitle cues from a fragmented CFF file by playback time. Initialization parses
 * the file with CFF and checks the movie header's timescale and the first track's width and
 * height. It then derives a frame rate and builds a list of millisecond time windows, one per
 * valid movie fragment, from that fragment's first decode time and first sample duration.
 * getSubtitleData finds the window that contains a time, first trying the entry after the last hit
 * and otherwise scanning the whole list. It then reads that fragment's payload and sub-sample data
 * from the file and passes them through TimedTextDecoder. destroy closes the file and resets all
 * state.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import android.net.Uri;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.subtitle.ISubtitleAdapter;
import com.sonyericsson.album.video.player.subtitle.SubtitleData;
import com.sonyericsson.album.video.player.subtitle.TimedTextDecoder;
import com.sonyericsson.album.video.player.subtitle.cff.entries.TrackFragmentRunBoxEntry;
import com.sonyericsson.album.video.player.subtitle.timedtext.SubSamplesInfo;
import com.sonyericsson.album.video.player.subtitle.timedtext.TimedText;
import com.sonyericsson.album.video.player.subtitle.timedtext.TimedTextInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * CffMetadataRetriever is used to retrieve metadata from CFF file.
 */
public class CffMetadataRetriever implements ISubtitleAdapter {

    private static final int INVALID_TIME = -1;
    private static final int INVALID_INDEX = -1;
    /**
     * Divisor applied to the timescale to get the frame rate.
     */
    private static final float FRAMERATE_DENOMINATOR = 1.001F;

    /**
     * Starts uninitialized; getSubtitleData throws until initByUri or initByFileChannel succeeds.
     */
    public CffMetadataRetriever(boolean isClosedCaptionSubtitle) {
        mIsClosedCaption = isClosedCaptionSubtitle;
        mCurrentIndex = INVALID_INDEX;
    }

    /**
     * Initialize by CFF file pointed by contentUri.
     *
     * @param contentUri
     *            Uri of CFF file
     * @throws ParseException
     *             If failed to parse CFF file
     */
    public void initByUri(Uri contentUri) throws ParseException {
        if (contentUri == null) {
            throw new IllegalArgumentException("contentUri not allowed to be null.");
        }

        FileChannel channel;
        try {
            // Only file-path Uris can be opened; the channel goes to initByFileChannel, and CFF
            // closes it if its own parsing fails.
            channel = new FileInputStream(contentUri.getPath()).getChannel();
        } catch (FileNotFoundException e) {
            throw new ParseException("File not found!", /* errorOffset= */0);
        }
        initByFileChannel(channel);
    }

    /**
     * Initialize by specified {@code FileChannel}.
     *
     * @param channel
     *            {@code FileChannel} of CFF file
     * @throws ParseException
     *             If failed to parse file pointed by {@code channel}
     */
    public void initByFileChannel(FileChannel channel) throws ParseException {
        if (channel == null) {
            throw new IllegalArgumentException("FileChannel not allowed to be null.");
        }

        // Assigned before the checks below, so if one of them throws, mCff stays set and destroy
        // is still needed to close the file.
        mCff = CFF.parseFromFileChannel(channel);

        long timescale = mCff.getMoovBox().getMvhdBox().getTimescale();
        if (timescale <= 0) {
            // error
            throw new ParseException("Invalid timescale. ", (int) timescale);
        }
        // Example: a timescale of 30000 gives 30000 / 1.001 ≈ 29.97 frames per second.
        mFramerate = timescale / FRAMERATE_DENOMINATOR;

        // Only the first track is read; MovieBox.parse rejects a moov without at least one trak.
        mWidth = (int) mCff.getMoovBox().getTrakBox().get(0)
                .getTkhdBox().getWidth();
        if (mWidth <= 0) {
            // error
            throw new ParseException("Invalid width. ", mWidth);
        }

        mHeight = (int) mCff.getMoovBox().getTrakBox().get(0)
                .getTkhdBox().getHeight();
        if (mHeight <= 0) {
            // error
            throw new ParseException("Invalid height. ", mHeight);
        }

        // Entries are appended, so calling init again without destroy adds to the earlier list.
        createSubtitleTimingInfo(mSubtitleTimingInfo, mCff, timescale);
    }

    /**
     * Release all cached objects.
     */
    public void destroy() {
        // Can be called before initialization; the null check skips the close.
        if (mCff != null) {
            mCff.close();
            mCff = null;
        }
        mSubtitleTimingInfo.clear();
        mFramerate = 0.0f;
        mWidth = 0;
        mHeight = 0;
        mCurrentIndex = INVALID_INDEX;
    }

    @Override
    public SubtitleData getSubtitleData(int millis) {
        if (mCff == null) {
            throw new IllegalStateException("not initialized.");
        }

        int index = INVALID_INDEX;
        SubtitleData info = null;
        // Fast path for forward playback: only the entry after the last hit is tested before
        // falling back to a full scan.
        if (mCurrentIndex != INVALID_INDEX
                && nextInfoIsAvailable(mSubtitleTimingInfo, mCurrentIndex, millis)) {
            index = mCurrentIndex + 1;
        } else {
            // Returns the first window that contains millis, so where windows overlap, the earlier
            // one wins.
            index = find(mSubtitleTimingInfo, millis);
        }

        // With no match, null is returned and mCurrentIndex keeps the last hit.
        if (index != INVALID_INDEX) {
            SubtitleTimingInfo timingInfo = mSubtitleTimingInfo.get(index);
            // The cue is read from the file and decoded again on every call, even for the same
            // index.
            info = createSubtitleData(mCff, timingInfo);
            mCurrentIndex = index;
        }
        return info;
    }

    @Override
    public SubtitleData.Type getDataType() {
        return SubtitleData.Type.TIMED_TEXT;
    }

    @Override
    public boolean isClosedCaptionSubtitle(int number) {
        return mIsClosedCaption;
    }

    @Override
    public void clear() {
        // do nothing
    }

    /**
     * Windows keep fragment order, and each records its fragment index i, which later selects both
     * the mdat payload and the moof.
     */
    private void createSubtitleTimingInfo(
            List<SubtitleTimingInfo> subtitleTimingInfo, CFF cff, long timescale) {
        for (int i = 0; i < cff.getMoofBoxCount(); i++) {
            long startTime = getBaseMediaDecodeTime(cff, i);
            long duration = getSampleDuration(cff, i);

            // A fragment without a decode time or a positive first sample duration is skipped, so
            // list position and fragment index can differ.
            if (startTime < 0 || duration <= 0) {
                Logger.e("Invalid Moof is found. index=" + i);
                continue;
            }

            // convert to Android framework format (milliseconds)
            int startTimeMs = (int) (startTime * 1000L / timescale);
            // Multiplying before dividing keeps precision. With timescale 90000, start 180000
            // gives 180000000 / 90000 = 2000 ms; the int cast truncates any remainder.
            int durationMs = (int) (duration * 1000L / timescale);

            subtitleTimingInfo.add(new SubtitleTimingInfo(i, startTimeMs, durationMs));
        }
    }

    /**
     * Returns INVALID_TIME when any level is missing; the caller then skips the fragment.
     */
    private long getBaseMediaDecodeTime(CFF cff, int moofIndex) {
        final MovieFragmentBox moof = cff.getMoofBox(moofIndex);
        if (moof == null) {
            return INVALID_TIME;
        }

        final List<TrackFragmentBox> trafBoxes = moof.getTrafBox();
        if (trafBoxes.size() == 0) {
            // invalid moofIndex data
            return INVALID_TIME;
        }

        // always get first array data.
        final TrackFragmentBaseMediaDecodeTimeBox tfdt = trafBoxes.get(0).getTfdtBox();
        if (tfdt == null) {
            return INVALID_TIME;
        }

        return tfdt.getBaseMediaDecodeTime();
    }

    /**
     * Reads only the first entry of the first run in the first track fragment, so each fragment
     * becomes one cue of that length.
     */
    private long getSampleDuration(CFF cff, int moofIndex) {
        final MovieFragmentBox moof = cff.getMoofBox(moofIndex);
        if (moof == null) {
            return INVALID_TIME;
        }

        final List<TrackFragmentBox> trafBoxes = moof.getTrafBox();
        if (trafBoxes.size() == 0) {
            // invalid moofIndex data
            return INVALID_TIME;
        }

        // always get first array data.
        final List<TrackFragmentRunBox> trunBoxes = trafBoxes.get(0).getTrunBox();
        if (trunBoxes.size() == 0) {
            return INVALID_TIME;
        }

        final List<TrackFragmentRunBoxEntry> entries = trunBoxes.get(0).getEntries();
        if (entries.size() == 0) {
            return INVALID_TIME;
        }

        // always get first array data.
        return entries.get(0).getSampleDuration();
    }

    /**
     * The window is half-open, start inclusive and end exclusive, so at a shared boundary the
     * later cue matches.
     */
    private boolean nextInfoIsAvailable(List<SubtitleTimingInfo> subtitleTimingInfo,
            int currentIndex, int millis) {
        boolean isAvailable = false;
        // check current + 1
        int newIndex = currentIndex + 1;
        if (newIndex < subtitleTimingInfo.size()) {
            SubtitleTimingInfo nextInfo = subtitleTimingInfo.get(newIndex);
            if (millis >= nextInfo.mStartTime
                    && millis < nextInfo.mStartTime + nextInfo.mDuration) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * Linear scan from the start, returning INVALID_INDEX when no window contains millis.
     */
    private int find(List<SubtitleTimingInfo> subtitleTimingInfo, int millis) {
        int index = INVALID_INDEX;
        for (int i = 0; i < subtitleTimingInfo.size(); i++) {
            SubtitleTimingInfo timingInfo = subtitleTimingInfo.get(i);
            if (millis >= timingInfo.mStartTime
                    && millis < timingInfo.mStartTime + timingInfo.mDuration) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The same stored index selects the mdat payload and the moof whose sub-sample box is used.
     */
    private SubtitleData createSubtitleData(CFF cff, SubtitleTimingInfo timingInfo) {
        TimedText timedText = craeteTimedText(cff, timingInfo.mMdatIndex);
        SubSamplesInfo subSamplesInfo = createSubSamplesInfo(cff, timingInfo.mMdatIndex);
        return TimedTextDecoder.decode(
                new TimedTextInfo(mFramerate, timingInfo.mStartTime,
                        timingInfo.mDuration, /* queued= */0, mWidth, mHeight, timedText,
                        subSamplesInfo));
    }

    /**
     * Returns null when reading the payload fails.
     */
    private TimedText craeteTimedText(CFF cff, int mdatIndex) {
        ByteBuffer buffer;
        try {
            buffer = cff.getMdatData(mdatIndex);
        } catch (IOException e) {
            return null;
        }

        // The buffer's backing array is passed directly as the text payload.
        byte[] body = buffer.array();
        return new TimedText(/* flags= */0, /* pictureData= */body, /* count= */body.length);
    }

    /**
     * Returns null when the fragment or its first track fragment is missing.
     */
    private SubSamplesInfo createSubSamplesInfo(CFF cff, int moofIndex) {
        final MovieFragmentBox moof = cff.getMoofBox(moofIndex);
        if (moof == null) {
            return null;
        }

        final List<TrackFragmentBox> trafBoxes = moof.getTrafBox();
        if (trafBoxes.size() == 0) {
            // invalid moofIndex data
            return null;
        }

        // always get first array data.
        ByteBuffer buffer = trafBoxes.get(0).getSubsBox();
        byte[] body = buffer.array();
        return new SubSamplesInfo(/* subSamples= */body, /* subSamplesLength= */ body.length);
    }

    /**
     * One cue window in milliseconds, plus the fragment index it came from.
     */
    private static class SubtitleTimingInfo {
        private final int mMdatIndex;
        private final int mStartTime;
        private final int mDuration;

        public SubtitleTimingInfo(int mdatIndex, int startTime, int duration) {
            mMdatIndex = mdatIndex;
            mStartTime = startTime;
            mDuration = duration;
        }
    }

    /** @see CFF */
    private CFF mCff;

    /** list of start time and current data index */
    private final List<SubtitleTimingInfo> mSubtitleTimingInfo = new ArrayList<>();

    /** current index of {@code mSubtitleTimingInfo} */
    private int mCurrentIndex;

    /** framerate retrieved from CFF file */
    private float mFramerate;

    /** video width retrieved from CFF file */
    private int mWidth;

    /** video height retrieved from CFF file */
    private int mHeight;

    /** flag to check whether the client expect CC ( {@code true} ) or Subtitle ( {@code false} ) */
    private final boolean mIsClosedCaption;
}
