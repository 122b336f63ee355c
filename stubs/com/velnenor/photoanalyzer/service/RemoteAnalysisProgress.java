// Stand-in for the analysis progress value of the phone's photo analyzer service
// (com.velnenor.photoanalyzer, a system app that no registry serves).
package com.velnenor.photoanalyzer.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How many images exist and how many are analysed.
 */
public class RemoteAnalysisProgress implements Parcelable {

    /** Creates instances from a parcel. */
    public static final Creator<RemoteAnalysisProgress> CREATOR =
            new Creator<RemoteAnalysisProgress>() {
                @Override
                public RemoteAnalysisProgress createFromParcel(Parcel in) {
                    return new RemoteAnalysisProgress(in.readInt(), in.readInt());
                }

                @Override
                public RemoteAnalysisProgress[] newArray(int size) {
                    return new RemoteAnalysisProgress[size];
                }
            };

    private final int mImageCount;
    private final int mAnalyzedImageCount;

    /**
     * Creates the progress.
     *
     * @param imageCount the images to analyse.
     * @param analyzedImageCount the images analysed.
     */
    public RemoteAnalysisProgress(int imageCount, int analyzedImageCount) {
        mImageCount = imageCount;
        mAnalyzedImageCount = analyzedImageCount;
    }

    /**
     * @return the images to analyse.
     */
    public int getImageCount() {
        return mImageCount;
    }

    /**
     * @return the images analysed.
     */
    public int getAnalyzedImageCount() {
        return mAnalyzedImageCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mImageCount);
        dest.writeInt(mAnalyzedImageCount);
    }
}
