package com.sonyericsson.mediaproxy.player;

/**
 * Describes one track of the played media: its track type (as MediaPlayer.TrackInfo's
 * MEDIA_TRACK_TYPE_* values), its language and its mime type.
 */
public class TrackInfo {

    /** An array without tracks. */
    public static final TrackInfo[] EMPTY_ARRAY = new TrackInfo[0];

    private final int mTrackType;

    private final String mLanguage;

    private final String mMimeType;

    /**
     * Creates a track description.
     *
     * @param trackType the track type, as MediaPlayer.TrackInfo.getTrackType()
     * @param language the ISO-639 language code, or null
     * @param mimeType the mime type of the track
     */
    public TrackInfo(int trackType, String language, String mimeType) {
        mTrackType = trackType;
        mLanguage = language;
        mMimeType = mimeType;
    }

    /**
     * @return the track type, as MediaPlayer.TrackInfo.getTrackType()
     */
    public int getTrackType() {
        return mTrackType;
    }

    /**
     * @return the language code of the track, or null
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * @return the mime type of the track
     */
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public String toString() {
        return "TrackInfo[type=" + mTrackType + ", language=" + mLanguage + ", mime=" + mMimeType
                + "]";
    }
}
