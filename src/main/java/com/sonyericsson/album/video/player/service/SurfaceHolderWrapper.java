package com.sonyericsson.album.video.player.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/**
 * Hands a SurfaceHolder to the video player service. The service runs in the app's own process,
 * so the parcel carries a key under which the holder is kept (weakly) in this process.
 */
public class SurfaceHolderWrapper implements Parcelable {

    private static final SparseArray<WeakReference<SurfaceHolder>> sHolders =
            new SparseArray<WeakReference<SurfaceHolder>>();

    private static int sNextKey = 1;

    /**
     * The Parcelable Creator.
     */
    public static final Parcelable.Creator<SurfaceHolderWrapper> CREATOR =
            new Parcelable.Creator<SurfaceHolderWrapper>() {
        @Override
        public SurfaceHolderWrapper createFromParcel(Parcel source) {
            int key = source.readInt();
            SurfaceHolder holder = null;
            synchronized (sHolders) {
                WeakReference<SurfaceHolder> ref = sHolders.get(key);
                if (ref != null) {
                    holder = ref.get();
                }
            }
            return new SurfaceHolderWrapper(holder);
        }

        @Override
        public SurfaceHolderWrapper[] newArray(int size) {
            return new SurfaceHolderWrapper[size];
        }
    };

    private final SurfaceHolder mSurfaceHolder;

    /**
     * @param surfaceHolder the holder, may be null
     */
    public SurfaceHolderWrapper(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    /**
     * @return the holder, may be null
     */
    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int key = 0;
        if (mSurfaceHolder != null) {
            synchronized (sHolders) {
                for (int i = 0; i < sHolders.size(); i++) {
                    WeakReference<SurfaceHolder> ref = sHolders.valueAt(i);
                    if (ref.get() == null) {
                        sHolders.removeAt(i--);
                    } else if (ref.get() == mSurfaceHolder) {
                        key = sHolders.keyAt(i);
                    }
                }
                if (key == 0) {
                    key = sNextKey++;
                    sHolders.put(key, new WeakReference<SurfaceHolder>(mSurfaceHolder));
                }
            }
        }
        dest.writeInt(key);
    }
}
