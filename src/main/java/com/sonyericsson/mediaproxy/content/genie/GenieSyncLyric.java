/*
 * Adapts a SyncLyric from the media database to the Lyric interface as timed lines. setup copies
 * each line's text and time into a local list once and records a status. getLines, getTime and
 * getIndex read only that list, so before setup they act on an empty list. getIndex maps a
 * playback time to the line that should be showing.
 */
package com.sonyericsson.mediaproxy.content.genie;

import com.draratro.walkman.mediadb.SyncLyric;
import com.sonyericsson.mediaproxy.content.lyrics.Lyric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Synchronized lyric implementation for genie.
 */
public class GenieSyncLyric implements Lyric {

    private boolean mIsInitialized;
    private int mStatus;
    private final List<SyncLyricLine> mLyricLines;
    private final SyncLyric mSyncLyric;

    /**
     * Creates a new instance.
     *
     * @param lyrics SyncLyrics
     */
    public GenieSyncLyric(SyncLyric lyrics) {
        mLyricLines = new ArrayList<SyncLyricLine>();
        mStatus = LYRICS_STATUS_NULL;

        if (lyrics == null) {
            throw new IllegalArgumentException("SyncLyric not allowed to be null");
        }
        mSyncLyric = lyrics;
    }

    @Override
    public void setup() {
        // The guard makes setup run only once, so a later call does not reload the lines, even
        // after a license or data failure.
        if (!mIsInitialized) {
            try {
                Iterator ite = mSyncLyric.getSyncLyricLineIterator();
                if (ite != null) {
                    while (ite.hasNext()) {
                        SyncLyric.SyncLyricLine line = (SyncLyric.SyncLyricLine) ite.next();
                        // The line time is narrowed to int by a cast.
                        mLyricLines.add(new SyncLyricLine(line.getValue(), (int)line.getTime()));
                    }
                }
                // Set even when the iterator is null, which leaves an available lyric with no
                // lines.
                mStatus = LYRICS_STATUS_AVAILABLE;
            } catch (com.draratro.walkman.mediadb.Lyric.InvalidLicenseException e) {
                mStatus = LYRICS_STATUS_INVALID_LICENSE;
            } catch (com.draratro.walkman.mediadb.Lyric.InvalidDataException e) {
                mStatus = LYRICS_STATUS_INVALID_DATA;
            }
            // Reached only after success or one of the two caught failures; any other exception
            // leaves the flag false, so a later setup call tries again.
            mIsInitialized = true;
        }
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public List<String> getLines() {
        List<String> lines = new ArrayList<String>();
        for (SyncLyricLine lyricLine : mLyricLines) {
            lines.add(lyricLine.getLyricLine());
        }
        return lines;
    }

    @Override
    public int getTime(int index) {
        // Example: with three lines, index 3 throws with this message.
        if (index >= mLyricLines.size()) {
            throw new IndexOutOfBoundsException("Index exceeds Lyrics line size.");
        }
        return mLyricLines.get(index).getPlayTime();
    }

    @Override
    public int getIndex(int time) {
        if (mLyricLines.size() != 0) {
            // Scans from the last line backwards and returns the highest index whose time is at or
            // before the given time. Example: times 0, 5000, 9000 with time 6000 give 1, and time
            // 9000 gives 2. With a first time of 1000, time 500 gives INVALID_INDEX.
            for (int i = mLyricLines.size() - 1; i >= 0; i--) {
                int playTime = mLyricLines.get(i).getPlayTime();
                if (playTime <= time) {
                    return i;
                }
            }
        }
        return INVALID_INDEX;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    private static class SyncLyricLine {

        private final int mPlayTime;
        private final String mLyricLine;

        SyncLyricLine(String lyricLine, int playTime) {
            mLyricLine = lyricLine;
            mPlayTime = playTime;
        }

        String getLyricLine() {
            return mLyricLine;
        }

        int getPlayTime() {
            return mPlayTime;
        }
    }
}
