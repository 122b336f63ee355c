/*
 * Provides SceneInfo for a plain video by cutting it into fixed 10-second scenes that all share
 * the video's URI. Thumbnails are 240 pixels wide, with a height that keeps the video's aspect
 * ratio. A skip interval set later thins the list: getCount(false), getPlayPosition and
 * getClosestIndex step through every interval-th scene. Instances round-trip through a Parcel.
 * Equality covers scene count, URI and size, but not the interval.
 */
package com.sonyericsson.album.video.scenesearch;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * {@link SceneInfo} object that contains raw video file, not a scene search
 * data.
 */
public class SceneInfoLocal implements SceneInfo {

    private static final int MAX_THUMBNAIL_WIDTH = 240;
    private static final int HASH_PRIMARY_SEEED = 17;
    private static final int HASH_MULTIPLIER = 31;
    private static final int DEFAULT_ADDEND = 1;
    private static final int SEPARATE_DURATION = 10000;
    private static final int MINIMUM_PLAY_DURATION = 90000;

    private final int mHashCode;
    private final int mNumOfScene;
    private final Uri mUri;
    private final int mWidth;
    private final int mHeight;

    /**
     * Skip interval, which must be positive because getCount divides by it. It is not parceled, so
     * a restored instance starts at 1.
     */
    private int mAddend = DEFAULT_ADDEND;

    private SceneInfoLocal(int numOfScene, Uri uri, int width, int height) {
        mNumOfScene  = numOfScene;
        mUri = uri;
        mWidth = width;
        mHeight = height;
        // Computed once from final fields only, so the cached hash never goes stale.
        mHashCode = calcHashCode();
    }

    /**
     * Creates {@link SceneInfoLocal} instance.
     *
     * @param vm {@link VideoMetadata} for the video.
     * @param duration Duration of the video in milliseconds.
     * @return {@link SceneInfoLocal} instance or null.
     */
    public static SceneInfoLocal newInstanceFromVideoMetadata(VideoMetadata vm, int duration) {
        if (vm == null) {
            throw new IllegalArgumentException("metadata not allowed to be null.");
        }
        // Videos shorter than 90 seconds get no scene list.
        if (duration < MINIMUM_PLAY_DURATION) {
            return null;
        }
        if (vm.getUri() == null || duration < 0 || vm.getWidth() <= 0 || vm.getHeight() <= 0) {
            return null;
        }
        // The count rounds up: 95000 ms is 9 full scenes plus a partial one, so 10.
        int numOfScene = duration / SEPARATE_DURATION;
        if (duration % SEPARATE_DURATION > 0) {
            numOfScene++;
        }
        return new SceneInfoLocal(numOfScene, vm.getUri(), MAX_THUMBNAIL_WIDTH,
                calcThumnailHeight(vm));
    }

    private static int calcThumnailHeight(VideoMetadata vm) {
        // A 1920x1080 video gives 240 / 1.777... = 135; the positive width and height checks above
        // keep this division defined.
        return (int) Math.round((double) MAX_THUMBNAIL_WIDTH
                                       / ((double) vm.getWidth() / vm.getHeight()));
    }

    /**
     * Creates {@link SceneInfoLocal} instance from parcelized data.
     *
     * @param src {@link Parcel}.
     * @return {@link SceneInfoLocal} instance or null.
     */
    public static SceneInfoLocal newInstanceFromParcel(Parcel src) {
        if (src == null) {
            throw new IllegalArgumentException("source not allowed to be null.");
        }
        // Reads must follow the order writeToParcel writes: count, URI string, width, height.
        int numOfScene = src.readInt();
        String uriString = src.readString();
        int width = src.readInt();
        int height = src.readInt();
        if (numOfScene <= 0 || TextUtils.isEmpty(uriString)
                || width < 0 || height < 0) {
            return null;
        }

        Uri uri = Uri.parse(uriString);
        return new SceneInfoLocal(numOfScene, uri, width, height);
    }

    @Override
    public Type getType() {
        return Type.Video;
    }

    @Override
    public Uri getUri(int index) {
        // Every index maps to the same video URI; scenes differ only by play position.
        return mUri;
    }

    @Override
    public int getPlayPosition(int index) {
        // Bounds come from the filtered count, so an index valid under getCount(true) can be
        // rejected here.
        if (index < 0 || index >= getCount(false)) {
            throw new IllegalArgumentException("index is invalid.");
        }
        return calcPlayPositionByIndex(index);
    }

    @Override
    public int getClosestIndex(int playPosition) {
        if (playPosition < 0) {
            throw new IllegalArgumentException("playPosition is invalid.");
        }
        return calcIndexByPlayPosition(playPosition);
    }

    @Override
    public int getCount(boolean isAll) {
        if (isAll) {
            return mNumOfScene;
        }
        // Ceiling division: 10 scenes at interval 3 gives 3 with remainder 1, so 4 filtered
        // scenes.
        int filterCount = mNumOfScene / mAddend;
        if (mNumOfScene % mAddend > 0) {
            filterCount++;
        }
        return filterCount;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void setSkipInterval(int interval) {
        mAddend = interval;
    }

    /**
     * Writes {@link SceneInfoLocal} to parcel.
     *
     * @param dst destination of the data.
     */
    public void writeToParcel(Parcel dst) {
        if (dst == null) {
            throw new IllegalArgumentException("dst not allowed to be null.");
        }
        dst.writeInt(mNumOfScene);
        dst.writeString(mUri.toString());
        dst.writeInt(mWidth);
        dst.writeInt(mHeight);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SceneInfoLocal)) {
            return false;
        }
        SceneInfoLocal s = (SceneInfoLocal)o;
        // The skip interval is not compared, which matches the hash.
        return !(mNumOfScene != s.mNumOfScene || !mUri.equals(s.mUri)
                || mWidth != s.mWidth || mHeight != s.mHeight);
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    private int calcHashCode() {
        int result = HASH_PRIMARY_SEEED;

        result = HASH_MULTIPLIER * result + mNumOfScene;
        result = HASH_MULTIPLIER * result + mUri.hashCode();
        result = HASH_MULTIPLIER * result + mWidth;
        result = HASH_MULTIPLIER * result + mHeight;

        return result;
    }

    private int calcPlayPositionByIndex(int index) {
        // At interval 3, filtered indexes 0 to 3 map to 0, 30000, 60000 and 90000 ms.
        return index * SEPARATE_DURATION * mAddend;
    }

    private int calcIndexByPlayPosition(int playPosition) {
        // Scans down from the last filtered index and takes the first scene at or before
        // playPosition, not the nearest one. At interval 1, 25000 ms gives index 2 (20000 ms). Any
        // position past the last scene gives the last index.
        int index = getCount(false) - 1;
        for (int i = index; i >= 0; i--) {
            if (playPosition >= calcPlayPositionByIndex(i)) {
                index = i;
                break;
            }
        }
        return index;
    }

}
