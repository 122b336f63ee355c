package com.sonyericsson.album.start;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's media player as far as its picture size and timed text go (Robolectric's player plays time
 * only): once prepared it tells the size read from the clip's track header; a SubRip
 * file added as a timed-text source is read into its cues and listed as a timed-text track; while the
 * selected track plays, each cue's text reaches the timed-text listener at the cue's start, and a text-less
 * sample at its end, on the player's own thread.
 */
@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {

    /** The mime type of a SubRip file, the timed text a phone's player reads from a file. */
    private static final String SUBRIP = "application/x-subrip";
    /** A SubRip cue's time line: start --> end, each hours:minutes:seconds,milliseconds. */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})");

    /** The picture size of each clip, as the decoder reads it from the file. */
    private static final Map<DataSource, int[]> sVideoSizes = new HashMap<>();

    @RealObject
    private MediaPlayer mPlayer;
    /** The cues of each added source: start, end (ms) and text. */
    private final List<List<Cue>> mSources = new ArrayList<>();
    private int mSelected = -1;
    private MediaPlayer.OnTimedTextListener mTimedTextListener;
    /** The text last handed to the listener, null for none. */
    private String mShown;
    private final Runnable mDeliver = this::deliver;

    /** One cue of a SubRip file. */
    private static final class Cue {
        private final int mStart;
        private final int mEnd;
        private final String mText;

        Cue(int start, int end, String text) {
            mStart = start;
            mEnd = end;
            mText = text;
        }
    }

    /**
     * Tells the player the picture size of a clip, as its decoder reads it from the file.
     *
     * @param source the clip
     * @param width its width, 0 if it has no picture
     * @param height its height
     */
    public static void addVideoSize(DataSource source, int width, int height) {
        sVideoSizes.put(source, new int[] {width, height});
    }

    /** Prepares the clip, then tells its picture size on the player's thread, as a phone's player. */
    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        getHandler().post(this::tellVideoSize);
    }

    /** Once prepared (asynchronously), tells the picture size of the clip, then that it is prepared. */
    @Override
    public void invokePreparedListener() {
        tellVideoSize();
        super.invokePreparedListener();
    }

    private void tellVideoSize() {
        int[] size = sVideoSizes.get(getDataSource());
        if (size != null) {
            ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoWidth", size[0]);
            ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoHeight", size[1]);
            MediaPlayer.OnVideoSizeChangedListener listener =
                    ReflectionHelpers.getField(mPlayer, "mOnVideoSizeChangedListener");
            if (listener != null) {
                listener.onVideoSizeChanged(mPlayer, size[0], size[1]);
            }
        }
    }

    /**
     * Reads a SubRip file's cues and adds them as a timed-text track.
     *
     * @param path the file
     * @param mimeType its type, which must be SubRip
     * @throws IOException if the file can't be read
     */
    @Implementation
    protected void addTimedTextSource(String path, String mimeType) throws IOException {
        if (!SUBRIP.equals(mimeType)) {
            throw new IllegalArgumentException("Illegal mimeType for timed text source: " + mimeType);
        }
        String all = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)
                .replace("\uFEFF", "").replace("\r\n", "\n");
        List<Cue> cues = new ArrayList<>();
        for (String block : all.split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMES.matcher(lines[i]);
                if (m.find()) {
                    StringBuilder text = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        text.append(j > i + 1 ? "\n" : "").append(lines[j]);
                    }
                    cues.add(new Cue(ms(m, 1), ms(m, 5), text.toString()));
                    break;
                }
            }
        }
        mSources.add(cues);
    }

    private static int ms(Matcher m, int group) {
        String fraction = (m.group(group + 3) + "00").substring(0, 3);
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(fraction);
    }

    /**
     * Lists the tracks: the clip of this player carries none that it reads, so the added timed-text sources.
     *
     * @return one timed-text track for each source
     */
    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[mSources.size()];
        for (int i = 0; i < tracks.length; i++) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, SUBRIP);
            format.setInteger(MediaFormat.KEY_IS_TIMED_TEXT, 1);
            tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT),
                    ClassParameter.from(MediaFormat.class, format));
        }
        return tracks;
    }

    /**
     * Selects a timed-text track: its cues are delivered from now on.
     *
     * @param index the track
     */
    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= mSources.size()) {
            throw new IllegalArgumentException("Invalid track index " + index);
        }
        mSelected = index;
        schedule();
    }

    /**
     * Deselects a timed-text track: its cues are no longer delivered.
     *
     * @param index the track
     */
    @Implementation
    protected void deselectTrack(int index) {
        if (index == mSelected) {
            mSelected = -1;
            getHandler().removeCallbacks(mDeliver);
        }
    }

    /**
     * Sets the listener of the timed text.
     *
     * @param listener told each cue
     */
    @Implementation
    protected void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
        mTimedTextListener = listener;
    }

    @Override
    public void doStart() {
        super.doStart();
        schedule();
    }

    @Override
    public void doStop() {
        super.doStop();
        getHandler().removeCallbacks(mDeliver);
    }

    /**
     * Seeks, and shows the cue of the new position.
     *
     * @param msec the position
     */
    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        schedule();
    }

    /** Looks at the cues on the player's thread, as soon as it is free. */
    private void schedule() {
        getHandler().removeCallbacks(mDeliver);
        getHandler().post(mDeliver);
    }

    /**
     * Hands the listener the cue of the playback position if it changed, then waits for the next cue start
     * or end while playing.
     */
    private void deliver() {
        getHandler().removeCallbacks(mDeliver);
        if (mSelected < 0 || getState() == State.END || getState() == State.IDLE) {
            return;
        }
        int position = getCurrentPositionRaw();
        String text = null;
        int next = Integer.MAX_VALUE;
        for (Cue cue : mSources.get(mSelected)) {
            if (cue.mStart <= position && position < cue.mEnd) {
                text = text == null ? cue.mText : text + "\n" + cue.mText;
            }
            for (int time : new int[] {cue.mStart, cue.mEnd}) {
                if (time > position && time < next) {
                    next = time;
                }
            }
        }
        if (text == null ? mShown != null : !text.equals(mShown)) {
            mShown = text;
            if (mTimedTextListener != null) {
                mTimedTextListener.onTimedText(mPlayer, new TimedText(text, null));
            }
        }
        if (isReallyPlaying() && next != Integer.MAX_VALUE) {
            getHandler().postDelayed(mDeliver, next - position);
        }
    }
}
