package com.sonyericsson.album.video.player.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the media buttons may do in the player: whether holding fast forward or rewind winds.
 */
public class MediaButtonControl implements Parcelable {

    /**
     * The Parcelable Creator.
     */
    public static final Parcelable.Creator<MediaButtonControl> CREATOR =
            new Parcelable.Creator<MediaButtonControl>() {
        @Override
        public MediaButtonControl createFromParcel(Parcel source) {
            return new Builder().setIsEnableWinding(source.readInt() != 0).build();
        }

        @Override
        public MediaButtonControl[] newArray(int size) {
            return new MediaButtonControl[size];
        }
    };

    private final boolean mIsEnableWinding;

    private MediaButtonControl(Builder builder) {
        mIsEnableWinding = builder.mIsEnableWinding;
    }

    /**
     * @return true if fast forward and rewind buttons wind
     */
    public boolean isEnableWinding() {
        return mIsEnableWinding;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIsEnableWinding ? 1 : 0);
    }

    /**
     * Builds a {@link MediaButtonControl}.
     */
    public static class Builder {

        private boolean mIsEnableWinding;

        /**
         * @param enable true if fast forward and rewind buttons wind
         * @return this builder
         */
        public Builder setIsEnableWinding(boolean enable) {
            mIsEnableWinding = enable;
            return this;
        }

        /**
         * @return the control
         */
        public MediaButtonControl build() {
            return new MediaButtonControl(this);
        }
    }
}
