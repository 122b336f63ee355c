/*
 * Turns each text cue that Android's MediaPlayer delivers through its timed-text callback into
 * decoded SubtitleData. onTimedText wraps the raw cue string in a TTML document. A header and a
 * footer, read once from raw resources, surround a single p element whose end time is the media's
 * total duration, and the text passes through SrtTagConverter on the way. Those bytes, with the
 * player's position, duration and video size, form a TimedTextInfo that TimedTextDecoder turns
 * into the result. getSubtitleData ignores its time argument and returns whatever the last
 * callback produced, until clear or an empty cue resets it to null.
 */
package com.sonyericsson.album.video.player.subtitle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.player.subtitle.timedtext.SubSamplesInfo;
import com.sonyericsson.album.video.player.subtitle.timedtext.TimedTextInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Supplies subtitle data retrieved by Android media framework.
 */
public class TimedTextSubtitleAdapter implements ISubtitleAdapter, MediaPlayer.OnTimedTextListener {

    /**
     * Hours, then two-digit minutes, seconds and hundredths of a second, for example 1:02:03.45.
     */
    private static final String PTAG_TIME_FORMAT = "%d:%02d:%02d.%02d";
    /**
     * Every cue begins at zero; only the end attribute, appended after this prefix, varies.
     */
    private static final String PTAG_OPEN_PREFIX_STR = "<p begin=\"00:00:00.00\" end=\"";
    private static final String PTAG_OPEN_POSTFIX_STR = "\">\n";
    private static final String PTAG_CLOSE_STR = "</p>";

    /**
     * Shared zero-length sub-sample data, since a framework cue carries none.
     */
    private static final SubSamplesInfo EMPTY_SUBSAMPLES_INFO = new SubSamplesInfo(new byte[0], 0);

    private final Context mContext;
    private final SrtTagConverter mFilter = new SrtTagConverter();

    /**
     * Latest decoded cue, or null when nothing should be shown; replaced on every callback.
     */
    private SubtitleData mCurrentInfo;
    /**
     * Header and footer bytes of the TTML document, loaded lazily by prepareTemplate and then
     * reused for every cue.
     */
    private byte[] mPreTtmpTemplate;
    private byte[] mPostTtmlTemplate;

    public TimedTextSubtitleAdapter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null!");
        }
        mContext = context;
        mCurrentInfo = null;
    }

    @Override
    public void clear() {
        mCurrentInfo = null;
    }

    @Override
    public SubtitleData getSubtitleData(int millis) {
        // The time is not used: the framework pushes cues as playback reaches them, so the most
        // recent one is the answer.
        return mCurrentInfo;
    }

    @Override
    public SubtitleData.Type getDataType() {
        return SubtitleData.Type.TIMED_TEXT;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // A missing or empty cue clears the stored data rather than keeping the previous text.
        if (text == null
                || TextUtils.isEmpty(text.getText())) {
            mCurrentInfo = null;
        } else {
            mCurrentInfo = TimedTextDecoder.decode(
                    generateTimedTextInfo(mp, text));
        }
    }

    @Override
    public boolean isClosedCaptionSubtitle(int number) {
        return false;
    }

    private TimedTextInfo generateTimedTextInfo(MediaPlayer mp, TimedText text) {
        // The TTML end time is the whole media duration, not a per-cue end; the cue returned
        // changes only when onTimedText runs again.
        final com.sonyericsson.album.video.player.subtitle.timedtext.TimedText timedText =
                generateTimedText(mp.getCurrentPosition(),
                                        mp.getDuration(),
                                        text.getText(),
                                        text.getBounds());

        // Frame rate is fixed at 29.97 because the framework cue supplies none; start is the
        // player's position when the callback runs.
        return new TimedTextInfo(/* framerate = */29.97f,
                    /* startMs = */ mp.getCurrentPosition(),
                    /* durationMs = */ mp.getDuration(), /* queued = */ 0, mp.getVideoWidth(),
                    mp.getVideoHeight(), timedText,
                    EMPTY_SUBSAMPLES_INFO);
    }

    private com.sonyericsson.album.video.player.subtitle.timedtext.TimedText generateTimedText(
            int position, int duration, String text, Rect renderingArea) {
        // prepare the template if necessary
        prepareTemplate();

        // generate body
        final String ptagStart = PTAG_OPEN_PREFIX_STR
                                    .concat(getTtmlDurationString(duration))
                                    .concat(PTAG_OPEN_POSTFIX_STR);
        // Example: a duration of 3723456 ms gives <p begin="00:00:00.00" end="1:02:03.45">, a
        // newline, the converted text, then </p>.
        final String contents = ptagStart + mFilter.convertContentString(text)
                                    + PTAG_CLOSE_STR;
        final byte[] body = contents.getBytes();

        // compose whole ttml data
        final byte[] ttmlData = new byte[mPreTtmpTemplate.length + body.length
                                            + mPostTtmlTemplate.length];

        // The layout is header, body, footer back to back; each copy's destination offset is the
        // total length of what precedes it.
        System.arraycopy(mPreTtmpTemplate, 0, ttmlData, 0, mPreTtmpTemplate.length);
        System.arraycopy(body, 0, ttmlData, mPreTtmpTemplate.length, body.length);
        System.arraycopy(mPostTtmlTemplate, 0, ttmlData,
                mPreTtmpTemplate.length + body.length,
                mPostTtmlTemplate.length);

        // Flags are zero and the count is the full length of the composed document.
        return new com.sonyericsson.album.video.player.subtitle.timedtext.TimedText(
                0, ttmlData, ttmlData.length);
    }

    /**
     * Each template is loaded only while its field is null, so later cues reuse the cached bytes.
     */
    private void prepareTemplate() {
        if (mPreTtmpTemplate == null) {
            mPreTtmpTemplate = readRawBytes(mContext, R.raw.ttml_template_for_srt_pre);
        }
        if (mPostTtmlTemplate == null) {
            mPostTtmlTemplate = readRawBytes(mContext, R.raw.ttml_template_for_srt_post);
        }
    }

    /**
     * Sizes the array by available() and loops because read may return fewer bytes than asked.
     * Returns null if an IOException occurs, and the stream is closed on both paths.
     */
    private byte[] readRawBytes(Context context, int id) {
        final Resources resources = context.getResources();
        final InputStream ins = resources.openRawResource(id);

        if (ins == null) {
            throw new IllegalArgumentException("Resource does not exist!!");
        }

        byte[] bytes = null;
        try {
            final int length = ins.available();
            bytes = new byte[length];

            int offset = 0;
            while (offset < length) {
                offset += ins.read(bytes, offset, length - offset);
            }
        } catch (IOException e) {
            bytes = null;
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
            }
        }
        return bytes;
    }

    /**
     * Example for 3723456 ms: hour 1; minute 123456 / 60000 = 2; second 3456 / 1000 = 3; msec 456,
     * printed as 45 hundredths.
     */
    private String getTtmlDurationString(int endPositionMs) {
        final int hour = endPositionMs / (60 * 60 * 1000);
        final int minute = endPositionMs % (60 * 60 * 1000) / (60 * 1000);
        final int second = endPositionMs % (60 * 1000) / 1000;
        final int msec = endPositionMs % 1000;

        // A null Locale makes String.format apply no localization, so the digits stay ASCII.
        return String.format((Locale) null, PTAG_TIME_FORMAT, hour, minute, second, msec / 10);
    }

}
