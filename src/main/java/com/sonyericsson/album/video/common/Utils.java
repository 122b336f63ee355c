package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.net.Uri;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Provide shared static methods between Playback and Cinema.<BR>
 * Video product specific methods are allowed to add into this class.<BR>
 * Put the video feature methods/constants only, other purpose is not allowed.<BR>
 *
 */
public final class Utils {

    /**
     * Package name for video notification.
     */
    public static final String VIDEO_PACKAGE_NAME = "com.sonyericsson.album.video";

    private Utils() {
        // Exists only to defeat instantiation.
    }

    /**
     * Convert a total second to HH:mm:ss or mm:ss formatted string.
     *
     * @param totalSeconds Total seconds.
     * @param shortNotation If true, use mm:ss format if possible.
     * @return The converted string.
     */
    public static String formatDuration(int totalSeconds, boolean shortNotation) {
        int seconds = totalSeconds;
        // Negative input is clamped to zero, so formatDuration(-5, true) returns "00:00".
        if (seconds <= 0) {
            seconds = 0;
        }

        // Total seconds should be limited less than or equal to 99:59:59.
        if (seconds >= 100 * 3600) {
            // At 100 hours (360000 s) or more the value also falls back to zero, so every field
            // always prints as exactly two digits.
            seconds = 0;
        }

        // Worked example: 3725 s gives 1 hour, 2 minutes and 5 seconds, so the result is
        // "01:02:05" whatever shortNotation is.
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        final int secs = seconds % 60;

        // The short mm:ss form is used only when the duration is under one hour.
        if (shortNotation && hours == 0) {
            return String.format("%02d:%02d", minutes, secs);
        } else {
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        }
    }

    /**
     * Check if given duration is less than one hour.
     *
     * @param timeMillis Duration in milliseconds.
     * @return True if given duration is less than one hours, false otherwise.
     */
    public static boolean isLessThanOneHour(long timeMillis) {
        // Integer division truncates, so 3599999 ms gives 0 hours (true) and 3600000 ms gives 1
        // (false). Any negative value also returns true.
        long hours = timeMillis / 3600L / 1000L;
        return (int)hours <= 0;
    }

    /**
     * Return the "minutes" as a string for given number of milliseconds
     *
     * @param millis Milliseconds of time.
     * @return The minutes as a string.
     */
    public static String getDurationAsMinutes(long millis) {
        // Negative input becomes 0. Division truncates, so 119999 ms gives "1".
        long duration = millis >= 0 ? millis / 60000 : 0;
        // since 60000 = 1000 * 60, it should fit in an int anyway.
        return getLocalizedNumber((int) duration);
    }

    /**
     * Return the "seconds" as a string for given number of milliseconds
     *
     * @param millis Milliseconds of time.
     * @return The seconds as a string.
     */
    public static String getDurationAsSeconds(long millis) {
        // Negative input becomes 0. Division truncates, so 1999 ms gives "1".
        long duration = millis >= 0 ? millis / 1000 : 0;
        // since 1000 should fit in an int anyway.
        return getLocalizedNumber((int) duration);
    }

    /**
     * Return given number as a string.
     *
     * @param number The number to return as string.
     * @return Given number as a String.
     */
    public static String getLocalizedNumber(int number) {
        // String.format uses the default locale, so the digits follow that locale's formatting.
        return String.format("%d", number);
    }

    /**
     * Utility method for open/close session for audio effect.
     *
     * @param context The context used to send the broadcast.
     * @param audioSessionId The requested audio session ID.
     * @param enable The flag indicating if we will open or close audio session.
     */
    public static void enableSoundEnhancement(Context context, int audioSessionId, boolean enable) {
        // Open and close broadcasts carry the same package name, content type and session id. A
        // close therefore refers to the session opened for the same audioSessionId.
        Intent intent = new Intent();
        if (enable) {
            intent.setAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        } else {
            intent.setAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        }
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        context.sendBroadcast(intent);
    }

    /**
     * Determines if screen capture is allowed for the video.
     *
     * @param context The context for checking.
     * @param videoUri The Uri of video which is checked. Can not be null.
     * @return False if the video is DRM content, true otherwise.
     */
    public static boolean isScreenCaptureAllowed(Context context, Uri videoUri) {
        // Null arguments throw here instead of returning a default answer.
        if ((context == null) || (videoUri == null)) {
            throw new IllegalArgumentException("Context, Uri should not be null.");
        }

        // DRM content is the only case that returns false.
        if (DrmChecker.isDrmContent(context, videoUri)) {
            return false;
        }

        final String path = videoUri.getPath();
        if (path == null) {
            return true;
        }
        return true;
    }

    /**
     * Check if video is able to be played in background. <br>
     * If player is not able to play, Background Play can't be shown.
     *
     * @param metadata The video metadata, can't be null.
     * @return True if video could be played in background, false otherwise.
     * @throws IllegalArgumentException If metadata is null.
     */
    public static boolean isBackgroundPlayable(VideoMetadata metadata) {
        if (metadata == null) {
            throw new IllegalArgumentException("Arguments should not be null.");
        }
        // A video without a Uri is never offered for background play. This is checked before the
        // DRM flag.
        if (metadata.getUri() == null) {
            return false;
        }
        // Show background play button if only the video can play.
        return !metadata.isDrmContent();
    }

    /**
     * Check if the video is a CinemaClip video, judged by its path and title.
     *
     * @param metadata Video metadata.
     * @return True if it's a cinema clip, false otherwise.
     */
    public static boolean isCinemaClip(VideoMetadata metadata) {
        if (metadata == null) {
            return false;
        }

        // Both conditions are required: the Uri string must contain the cinema project directory
        // and the title must have the clip prefix. A null Uri or title gives false.
        Uri uri = metadata.getUri();
        // only consider the URI in CinemaClip file path.
        if (uri != null
                && uri.toString().contains(com.velnenor.album.cinema.util.Constants.CINEMA_PROJECT_DIR)) {
            String title = metadata.getTitle();
            // check the title start with prefix
            if (title != null && title.startsWith("MOV_CINEMA_CLIP_")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check whether the source video is 4K or not.
     *
     * @param width The width of the source video.
     * @param height The height of the source video.
     * @return True, if the width or the height is included in 4K, false otherwise.
     */
    public static boolean is4K(int width, int height) {
        // Either dimension in 3200..4800 (inclusive) counts. 3840x2160 matches on width, 2160x3840
        // matches on height, and 1920x1080 does not match.
        return (3200 <= width && width <= 4800) || (3200 <= height && height <= 4800);
    }
}
