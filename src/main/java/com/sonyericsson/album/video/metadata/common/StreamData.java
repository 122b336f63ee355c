package com.sonyericsson.album.video.metadata.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the audio or subtitle stream choice: its shown language name, whether it can be
 * chosen, and the index of the stream it stands for (-1 for "off").
 */
public class StreamData implements Parcelable {

    /**
     * The Parcelable Creator.
     */
    public static final Parcelable.Creator<StreamData> CREATOR = new Parcelable.Creator<StreamData>() {
        @Override
        public StreamData createFromParcel(Parcel source) {
            return new StreamData(source.readString(), source.readInt() != 0, source.readInt());
        }

        @Override
        public StreamData[] newArray(int size) {
            return new StreamData[size];
        }
    };

    private final String mLanguage;

    private final boolean mEnabled;

    private final int mIndex;

    /**
     * @param language the language name shown for the stream
     * @param enabled true if the stream can be chosen
     * @param index the index of the stream, -1 for "off"
     */
    public StreamData(String language, boolean enabled, int index) {
        mLanguage = language;
        mEnabled = enabled;
        mIndex = index;
    }

    /**
     * @return the language name shown for the stream
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * @return true if the stream can be chosen
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * @return the index of the stream, -1 for "off"
     */
    public int getIndex() {
        return mIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLanguage);
        dest.writeInt(mEnabled ? 1 : 0);
        dest.writeInt(mIndex);
    }

    @Override
    public String toString() {
        return mLanguage;
    }
}
