/*
 * Holds a fixed table of options-menu visibility switches for three player modes and answers
 * queries for the currently selected mode. The constructor fills one VisibilitySetting per mode
 * index through protected setters that a subclass can override. setMode picks the index, and every
 * getter reads that mode's row. The mode starts at PLAYER_MODE because mMode defaults to 0.
 */
package com.sonyericsson.album.video.player;

public class PlayerOptionMenuSettings {

    /**
     * The mode values double as indexes into mSettings, so they must stay distinct and between 0
     * and NUM_OF_MODE minus one.
     */
    public static final int PLAYER_MODE = 0;
    public static final int CINEMA_MODE = 1;
    public static final int SCENE_SEARCH_MODE = 2;
    private static final int NUM_OF_MODE = 3;

    /**
     * One row of switches. In PlayerOptionMenuController, false hides the item outright and true
     * hands the decision to that item's runtime check.
     */
    protected static class VisibilitySetting {

        protected boolean mIsCinemaFlagEnabled;
        protected boolean mIsVideoEditorEnabled;
        protected boolean mIsEditMovieEnabled;
        protected boolean mIsDeleteEnabled;
        protected boolean mIsThrowEnabled;
        protected boolean mIsShareEnabled;
        protected boolean mIsAudioTrackEnabled;
        protected boolean mIsSubtitleTrackEnabled;
        protected boolean mIsSoundSettingsEnabled;
        protected boolean mIsDisplaySettingsEnabled;
        protected boolean mIsMoviesSettingsEnabled;
        protected boolean mIsDetailsEnabled;
    }

    /**
     * Indexed by the mode constants. Each slot is filled exactly once in the constructor.
     */
    private final VisibilitySetting[] mSettings = new VisibilitySetting[NUM_OF_MODE];
    private int mMode;

    PlayerOptionMenuSettings() {
        mSettings[PLAYER_MODE] = new VisibilitySetting();
        setPlayerModeSetting(mSettings[PLAYER_MODE]);
        mSettings[CINEMA_MODE] = new VisibilitySetting();
        setCinemaModeSetting(mSettings[CINEMA_MODE]);
        mSettings[SCENE_SEARCH_MODE] = new VisibilitySetting();
        setSceneSearchModeSetting(mSettings[SCENE_SEARCH_MODE]);
    }

    /**
     * Player mode offers the movie edit item but not the video editor, cinema flag, delete or
     * details items. Everything else is left to the runtime checks.
     */
    protected void setPlayerModeSetting(VisibilitySetting setting) {
        setting.mIsCinemaFlagEnabled = false;
        setting.mIsVideoEditorEnabled = false;
        setting.mIsEditMovieEnabled = true;
        setting.mIsDeleteEnabled = false;
        setting.mIsThrowEnabled = true;
        setting.mIsShareEnabled = true;
        setting.mIsAudioTrackEnabled = true;
        setting.mIsSubtitleTrackEnabled = true;
        setting.mIsSoundSettingsEnabled = true;
        setting.mIsDisplaySettingsEnabled = true;
        setting.mIsMoviesSettingsEnabled = true;
        setting.mIsDetailsEnabled = false;
    }

    /**
     * Cinema mode reverses player mode for these items: the video editor, cinema flag, delete and
     * details items are on and movie edit is off. All remaining switches are on.
     */
    protected  void setCinemaModeSetting(VisibilitySetting setting) {
        setting.mIsCinemaFlagEnabled = true;
        setting.mIsVideoEditorEnabled = true;
        setting.mIsEditMovieEnabled = false;
        setting.mIsDeleteEnabled = true;
        setting.mIsThrowEnabled = true;
        setting.mIsShareEnabled = true;
        setting.mIsAudioTrackEnabled = true;
        setting.mIsSubtitleTrackEnabled = true;
        setting.mIsSoundSettingsEnabled = true;
        setting.mIsDisplaySettingsEnabled = true;
        setting.mIsMoviesSettingsEnabled = true;
        setting.mIsDetailsEnabled = true;
    }

    /**
     * Scene search mode turns every switch off, so each cached menu item is hidden.
     */
    protected void setSceneSearchModeSetting(VisibilitySetting setting) {
        setting.mIsCinemaFlagEnabled = false;
        setting.mIsVideoEditorEnabled = false;
        setting.mIsEditMovieEnabled = false;
        setting.mIsDeleteEnabled = false;
        setting.mIsThrowEnabled = false;
        setting.mIsShareEnabled = false;
        setting.mIsAudioTrackEnabled = false;
        setting.mIsSubtitleTrackEnabled = false;
        setting.mIsSoundSettingsEnabled = false;
        setting.mIsDisplaySettingsEnabled = false;
        setting.mIsMoviesSettingsEnabled = false;
        setting.mIsDetailsEnabled = false;
    }

    void setMode(int mode) {
        // Values outside 0 to 2, such as -1 or 3, throw and leave mMode unchanged. This keeps
        // every getter's array index within bounds.
        if (mode < 0 || mode >= NUM_OF_MODE) {
            throw new IllegalArgumentException("invalid mode number");
        }
        mMode = mode;
    }

    int getMode() {
        return mMode;
    }

    boolean isCinemaFlagEnabled() {
        return mSettings[mMode].mIsCinemaFlagEnabled;
    }

    boolean isVideoEditorEnabled() {
        return mSettings[mMode].mIsVideoEditorEnabled;
    }

    boolean isEditMovieEnabled() {
        return mSettings[mMode].mIsEditMovieEnabled;
    }

    boolean isDeleteEnabled() {
        return mSettings[mMode].mIsDeleteEnabled;
    }

    boolean isThrowEnabled() {
        return mSettings[mMode].mIsThrowEnabled;
    }

    boolean isShareEnabled() {
        return mSettings[mMode].mIsShareEnabled;
    }

    boolean isAudioTrackEnabled() {
        return mSettings[mMode].mIsAudioTrackEnabled;
    }

    boolean isSubtitleTrackEnabled() {
        return mSettings[mMode].mIsSubtitleTrackEnabled;
    }

    boolean isSoundSettingsEnabled() {
        return mSettings[mMode].mIsSoundSettingsEnabled;
    }

    boolean isDisplaySettingsEnabled() {
        return mSettings[mMode].mIsDisplaySettingsEnabled;
    }

    boolean isMoviesSettingsEnabled() {
        return mSettings[mMode].mIsMoviesSettingsEnabled;
    }

    boolean isDetailsEnabled() {
        return mSettings[mMode].mIsDetailsEnabled;
    }
}
