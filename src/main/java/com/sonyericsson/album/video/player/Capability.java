package com.sonyericsson.album.video.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Capability of the player. It determines how to display the Action bar, seek bar and menu.
 */
public class Capability implements Parcelable {

    /**
     * Must equal the entry count of createBoolArray and the indices read in the Parcel
     * constructor. readBooleanArray fails when the written and expected lengths differ, so adding
     * a flag means changing all three places.
     */
    private static final int BOOLEAN_ARRAY_SIZE = 11;

    /**
     * The force play mode. It's used to enable or disable the play mode in the menu.
     */
    public enum ForcePlayMode {
        USER,
        PLAY_MODE_ONE,
        PLAY_MODE_ONE_REPEAT,
    }

    /**
     * Get a tag for this capability to be able to separate one version from another.
     *
     * @return the tag
     */
    public String getTag() {
        return mTag;
    }

    /**
     * True if it is possible to seek every drag on the seek bar. Otherwise seek will be done when
     * user release finger from the seek bar.
     */
    public boolean isSeekEveryDrag() {
        return mIsSeekEveryDrag;
    }

    /**
     * True if it is possible to wind on the seek bar.
     */
    public boolean isEnableWinding() {
        return mIsEnableWinding;
    }

    /**
     * True if it is possible to buffer content.
     */
    public boolean isEnableBuffering() {
        return mIsEnableBuffering;
    }

    /**
     * True if seek bar will not move in playing state.
     */
    public boolean isDisableSeekEveryDragInPlaying() {
        return mIsDisableSeekEveryDragInPlaying;
    }

    /**
     * True if the play mode is left to the user.
     */
    public boolean isEnablePlayMode() {
        // Only USER leaves play mode to the user; PLAY_MODE_ONE and PLAY_MODE_ONE_REPEAT fix it.
        return mForcePlayMode == ForcePlayMode.USER;
    }

    /**
     * Get force play mode.
     */
    public ForcePlayMode getForcePlayMode() {
        return mForcePlayMode;
    }

    /**
     * True if background playback is enabled for the player.
     */
    public boolean isEnableBackgroundPlayback() {
        return mIsEnableBackgroundPlayback;
    }

    /**
     * True if scene jump menu is enabled for the player.
     */
    public boolean isEnableSceneSearch() {
        return mIsEnableSceneSearch;
    }

    /**
     * True if seeking inside the content is disabled for the player.
     */
    public boolean isDisableSeekInside() {
        return mIsDisableSeekInside;
    }

    /**
     * True if the data should be played on a internet connection.
     */
    public boolean usesNetwork() {
        return mUsesNetwork;
    }

    /**
     * True if the content is sharable.
     */
    public boolean isSharable() {
        return mIsSharable;
    }

    /**
     * True if SEC flash is enabled for the player.
     */
    public boolean isEnableSecFlash() {
        return mIsEnableSecFlash;
    }

    /**
     * True if edit movie menu is enabled for the player.
     */
    public boolean isEnableEditMovie() {
        return mIsEnableEditMovie;
    }

    /**
     * Builder for a capability object. All properties either have a default value or one has to be
     * set.
     *
     */
    public static class Builder {
        /**
         * Always non-empty; the constructor rejects null and "".
         */
        private final String mTag;

        // Default true
        private boolean mIsSeekEveryDrag = true;
        private boolean mIsEnableWinding = true;

        // Default false
        private boolean mIsEnableBuffering;
        private boolean mIsDisableSeekEveryDragInPlaying;
        private boolean mIsEnableSceneSearch;
        private boolean mIsDisableSeekInside;
        private boolean mUsesNetwork;
        private boolean mIsSharable;
        private boolean mIsEnableSecFlash;

        // Default play mode one
        private ForcePlayMode mForcePlayMode = ForcePlayMode.PLAY_MODE_ONE;

        // Default true
        private boolean mIsEnableBackgroundPlayback = true;

        /**
         * Edit movie is off unless a factory enables it.
         */
        private boolean mIsEnableEditMovie = false;

        /**
         * Set a tag for this capability to be able to separate one version from another.
         *
         * @param tag the tag
         */
        public Builder(String tag) {
            // Empty strings are rejected as well as null, despite the message.
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("Capability tag should not be null");
            }
            mTag = tag;
        }

        public Builder setIsSeekEveryDrag(boolean isSeekEveryDrag) {
            mIsSeekEveryDrag = isSeekEveryDrag;
            return this;
        }

        public Builder setIsEnableWinding(boolean isEnableWinding) {
            mIsEnableWinding = isEnableWinding;
            return this;
        }

        public Builder setIsEnableBuffering(boolean isEnableBuffering) {
            mIsEnableBuffering = isEnableBuffering;
            return this;
        }

        public Builder setIsDisableSeekEveryDragInPlaying(boolean isDisableSeekEveryDragInPlaying) {
            mIsDisableSeekEveryDragInPlaying = isDisableSeekEveryDragInPlaying;
            return this;
        }

        public Builder setForcePlayMode(ForcePlayMode forcePlayMode) {
            mForcePlayMode = forcePlayMode;
            return this;
        }

        public Builder setIsEnableBackgroundPlayback(boolean isEnableBackgroundPlayback) {
            mIsEnableBackgroundPlayback = isEnableBackgroundPlayback;
            return this;
        }

        public Builder setIsEnableSceneSearch(boolean isEnableSceneSearch) {
            mIsEnableSceneSearch = isEnableSceneSearch;
            return this;
        }

        public Builder setIsDisableSeekInside(boolean isDisableSeekInside) {
            mIsDisableSeekInside = isDisableSeekInside;
            return this;
        }

        public Builder setUsesNetwork(boolean usesNetwork) {
            mUsesNetwork = usesNetwork;
            return this;
        }

        public Builder setIsSharable(boolean isSharable) {
            mIsSharable = isSharable;
            return this;
        }

        public Builder setIsEnableSecFlash(boolean isEnableSecFlash) {
            mIsEnableSecFlash = isEnableSecFlash;
            return this;
        }

        public Builder setIsEnableEditMovie(boolean isEnableEditMovie) {
            mIsEnableEditMovie = isEnableEditMovie;
            return this;
        }

        /**
         * Build the capability.
         * @return the capability
         */
        public Capability build() {
            // Argument order must match the private constructor. Nearly all are booleans, so a
            // swap still compiles and silently exchanges flags.
            return new Capability(mTag, mIsSeekEveryDrag,
                    mIsEnableWinding,
                    mIsEnableBuffering,
                    mIsDisableSeekEveryDragInPlaying,
                    mForcePlayMode,
                    mIsEnableBackgroundPlayback,
                    mIsEnableSceneSearch,
                    mIsDisableSeekInside,
                    mUsesNetwork,
                    mIsSharable,
                    mIsEnableSecFlash,
                    mIsEnableEditMovie);
        }
    }

    /**
     * Tag to separate one version of the capability from another.
     */
    private final String mTag;
    private final boolean mIsSeekEveryDrag;
    private final boolean mIsEnableWinding;
    private final boolean mIsEnableBuffering;
    private final boolean mIsDisableSeekEveryDragInPlaying;
    private final ForcePlayMode mForcePlayMode;
    private final boolean mIsEnableBackgroundPlayback;
    private final boolean mIsEnableSceneSearch;
    private final boolean mIsDisableSeekInside;
    private final boolean mUsesNetwork;
    private final boolean mIsSharable;
    private final boolean mIsEnableSecFlash;
    private final boolean mIsEnableEditMovie;

    /**
     * Positional booleans; only Builder.build calls this, and its order must match.
     */
    private Capability(String tag,
            boolean isSeekEveryDrag,
            boolean isEnableWinding,
            boolean isEnableBuffering,
            boolean isDisableSeekEveryDragInPlaying,
            ForcePlayMode forcePlayMode,
            boolean isEnableBackgroundPlayback,
            boolean isEnableSceneSearch,
            boolean isDisableSeekInside,
            boolean usesNetwork,
            boolean isSharable,
            boolean isEnableSecFlash,
            boolean isEnableEditMovie) {
        mTag = tag;
        mIsSeekEveryDrag = isSeekEveryDrag;
        mIsEnableWinding = isEnableWinding;
        mIsEnableBuffering = isEnableBuffering;
        mIsDisableSeekEveryDragInPlaying = isDisableSeekEveryDragInPlaying;
        mForcePlayMode = forcePlayMode;
        mIsEnableBackgroundPlayback = isEnableBackgroundPlayback;
        mIsEnableSceneSearch = isEnableSceneSearch;
        mIsDisableSeekInside = isDisableSeekInside;
        mUsesNetwork = usesNetwork;
        mIsSharable = isSharable;
        mIsEnableSecFlash = isEnableSecFlash;
        mIsEnableEditMovie = isEnableEditMovie;
    }

    /**
     * Reads in the order writeToParcel writes: tag, boolean array, play mode name.
     */
    private Capability(Parcel in) {
        mTag = in.readString();
        // Index meaning follows createBoolArray: 0 seek every drag through 10 edit movie. Play
        // mode is not part of the array.
        boolean[] array = new boolean[BOOLEAN_ARRAY_SIZE];
        in.readBooleanArray(array);
        mIsSeekEveryDrag = array[0];
        mIsEnableWinding = array[1];
        mIsEnableBuffering = array[2];
        mIsDisableSeekEveryDragInPlaying = array[3];
        mIsEnableBackgroundPlayback = array[4];
        mIsEnableSceneSearch = array[5];
        mIsDisableSeekInside = array[6];
        mUsesNetwork = array[7];
        mIsSharable = array[8];
        mIsEnableSecFlash = array[9];
        mIsEnableEditMovie = array[10];
        // Relies on toString returning the constant name. Overriding toString in ForcePlayMode
        // would make valueOf throw here.
        mForcePlayMode = ForcePlayMode.valueOf(in.readString());
    }

    /**
     * The order written here is the contract the Parcel constructor reads back; change both
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTag);
        dest.writeBooleanArray(createBoolArray());
        dest.writeString(mForcePlayMode.toString());
    }

    /**
     * Array position is the parcel contract. Reordering entries shifts every flag read back after
     * the changed position.
     */
    private boolean[] createBoolArray() {
        return new boolean[] {
                mIsSeekEveryDrag,
                mIsEnableWinding,
                mIsEnableBuffering,
                mIsDisableSeekEveryDragInPlaying,
                mIsEnableBackgroundPlayback,
                mIsEnableSceneSearch,
                mIsDisableSeekInside,
                mUsesNetwork,
                mIsSharable,
                mIsEnableSecFlash,
                mIsEnableEditMovie
        };
    }

    @Override
    public int describeContents() {
        // No file descriptors are contained.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Capability> CREATOR
            = new Parcelable.Creator<Capability>() {

        @Override
        public Capability createFromParcel(Parcel in) {
            return new Capability(in);
        }

        @Override
        public Capability[] newArray(int size) {
            return new Capability[size];
        }
    };

}
