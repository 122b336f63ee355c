package com.sonyericsson.album.mediaprovider;

/**
 * Defines the content file types for vendor specific content.
 */
public class SomcFileTypes {
    /**
     * 0 means no vendor type. Covers use 2 to 14 and 42, sub images use 128 to 130, and predictive
     * capture and video modes use 1000 and above. Existing numbers must not change, because
     * content is compared against them.
     */
    public static final int NONE = 0;
    /**
     * Cover image when the corresponding item is a burst item.
     */
    public static final int BURST_COVER = 2;
    /**
     * Cover image when the corresponding item is a time shift item.
     */
    public static final int TIMESHIFT_COVER = 4;
    /**
     * Cover image when the corresponding item is an info eye item.
     */
    public static final int INFO_EYE = 5;
    /**
     * Cover image when the corresponding item is a social cast item.
     */
    public static final int SOCIAL_CAST = 6;
    /**
     * Cover image when the corresponding item is an AR Effect item.
     */
    public static final int AR_EFFECT = 7;
    /**
     * Cover image when the corresponding item is a Cinemagraph item.
     */
    public static final int CINEMAGRAPH = 8;
    /**
     * Cover image when the corresponding item is a Background Defocus item.
     */
    public static final int BACKGROUND_DEFOCUS = 9;
    /**
     * Cover image when the corresponding item is a Wikitude item.
     */
    public static final int WIKITUDE = 10;
    /**
     * Cover image when the corresponding item is a VideoHighFrameRate item.
     */
    public static final int TIMESHIFT_VIDEO_HIGH_FRAME_RATE = 11;
    /**
     * Cover image when the corresponding item is a VideoSlowMotion item.
     */
    public static final int TIMESHIFT_VIDEO_SLOW_MOTION = 12;
    /**
     * Cover image when the corresponding item is a SoundPhoto item.
     */
    public static final int SOUND_PHOTO = 42;
    /**
     * Cover image when the corresponding item is a highlight movie item.
     */
    public static final int HIGHLIGHT_MOVIE = 14;

    /**
     * Sub image format of multipicture format (MPO).
     */
    public static final int MPO = 128;
    /**
     * Sub image of burst item.
     */
    public static final int BURST_IMAGE = 129;
    /**
     * Sub image of time shift item.
     */
    public static final int TIMESHIFT_IMAGE = 130;

    /**
     * The video mode values 1100 to 1103 are separate from the TIMESHIFT_VIDEO_* cover types 11
     * and 12.
     */
    public static final int VIDEO_SUPER_SLOW_ONESHOT = 1100;

    public static final int VIDEO_SUPER_SLOW_MOTION = 1101;

    public static final int VIDEO_SLOW_MOTION = 1102;

    public static final int VIDEO_HIGH_FRAME_RATE_120F = 1103;

    /**
     * Marks the non-cover members of a predictive capture group. Their cover uses 1000.
     */
    public static final int PREDICTIVE_CAPTURE_NON_COVER = 1001;

    public static final int PREDICTIVE_CAPTURE_COVER = 1000;

    private SomcFileTypes() {}
}
