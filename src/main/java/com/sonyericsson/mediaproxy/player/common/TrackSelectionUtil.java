package com.sonyericsson.mediaproxy.player.common;

import android.media.MediaPlayer;
import android.util.Log;

import com.sonyericsson.mediaproxy.player.IPlayer;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Util functionality for select track.
 */
public final class TrackSelectionUtil {

    public static final String STR_OFF_SETTING = "OFF";

    private TrackSelectionUtil() {
    }

    /**
     * Calculate track index for select-track.
     * @param langList track language list
     * @param language selected language String
     * @return track index that selected by parameter
     */
    public static int findTrackIndex(String[] langList, final String language) {
        // "OFF" means no track and yields -1. It is checked before any search, so it never matches
        // an entry of langList.
        if (STR_OFF_SETTING.equals(language)) {
            return -1;
        }

        // Look for matching language. No priority here, the first one to appear in the track info
        // list is chosen.
        if (language != null) {
            // langList and its entries must be non-null. With a null language, the search goes
            // straight to the default locale.
            for (int i = 0; i < langList.length; i++) {
                if (langList[i].equals(language)) {
                    return i;
                }
            }
        }

        // If language does not match with tracks, try to use default language
        try {
            // Returns a three-letter code such as "eng", so langList entries are compared in that
            // form. It throws MissingResourceException when the locale has none, which leads to
            // the fallback.
            String curLanguage = Locale.getDefault().getISO3Language();
            for (int i = 0; i < langList.length; i++) {
                if (langList[i].equals(curLanguage)) {
                    return i;
                }
            }
        } catch (MissingResourceException e) {
            Log.w("MediaProxyPlayer", "Cannot get getISO3Language()");
        }
        // Falls back to the first track; 0 is returned even when langList is empty.
        return 0;
    }

    /**
     * Get StreamType from track information.
     * @param trackType trackType using MediaPlayer.TrackInfo.getTrackType().
     * @return streamType each stream type.
     */
    public static IPlayer.StreamType getStreamType(int trackType) {

        // Timed text and subtitle tracks both map to Subtitle; video and any other type map to
        // Unknown.
        switch (trackType) {
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                return IPlayer.StreamType.Audio;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                return IPlayer.StreamType.Subtitle;
            default:
                return IPlayer.StreamType.Unknown;
        }
    }

}
