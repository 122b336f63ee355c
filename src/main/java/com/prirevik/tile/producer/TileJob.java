/*
 * A pooled description of one tile request: which image, which tile and level, its priority, who
 * executes it and who gets the result. obtain reuses a freed instance from a shared stack or makes
 * a new one and fills every field. free blanks every field and pushes the instance back, so a job
 * must not be read after it is freed. Executors read the fields through the getters.
 */
package com.prirevik.tile.producer;

import android.net.Uri;

import com.prirevik.tile.ITileJobExecutor;
import com.prirevik.tile.ITileReceiver;

import java.io.InputStream;
import java.util.Stack;

public final class TileJob {

    /**
     * Freed jobs shared by all callers; obtain pops from it under mGuard.
     */
    private static final Stack<TileJob> mFreeJobs = new Stack<TileJob>();
    private static final Object mGuard = new Object();

    private Uri mImageUri = null;
    private InputStream mInputStream = null;
    private String mMimetype = null;
    private int mMaxDownscalingPower = 0;
    private int mTileX = 0;
    private int mTileY = 0;
    private int mTileLevel = 0;
    private int mImageKey = 0;
    private int mPriority = 0;
    /**
     * The object whose execute runs this job, such as TileProducer for requests or TileSaver for
     * saves.
     */
    private ITileJobExecutor mTileJobExecutor = null;
    private ITileReceiver mTileReceiver = null;
    private Object mContext = null;

    private TileJob() {
        // Private constructor
    }

    public static final TileJob obtain(Uri imageUri, InputStream is, String mimetype, int maxDownscalingPower,
            int tileX, int tileY, int tileLevel, int imageKey, int priority, ITileJobExecutor tileJob,
            ITileReceiver tileReceiver, Object context) {
        TileJob newJob;
        // Only the pop or construction is locked; the fields are filled afterwards, on an instance
        // no other caller holds yet.
        synchronized (mGuard) {
            if (mFreeJobs.isEmpty()) {
                newJob = new TileJob();
            } else {
                newJob = mFreeJobs.pop();
            }
        }

        newJob.mImageUri = imageUri;
        newJob.mInputStream = is;
        newJob.mMimetype = mimetype;
        newJob.mMaxDownscalingPower = maxDownscalingPower;
        newJob.mTileX = tileX;
        newJob.mTileY = tileY;
        newJob.mTileLevel = tileLevel;
        newJob.mImageKey = imageKey;
        newJob.mPriority = priority;
        newJob.mTileJobExecutor = tileJob;
        newJob.mTileReceiver = tileReceiver;
        newJob.mContext = context;

        return newJob;
    }

    /**
     * Clearing the references lets the image, stream, receiver and context be collected while the
     * job waits in the stack.
     */
    public static final void free(TileJob tileJob) {
        tileJob.mImageUri = null;
        tileJob.mInputStream = null;
        tileJob.mMimetype = null;
        tileJob.mTileJobExecutor = null;
        tileJob.mTileReceiver = null;
        tileJob.mMaxDownscalingPower = 0;
        tileJob.mTileX = 0;
        tileJob.mTileY = 0;
        tileJob.mTileLevel = 0;
        tileJob.mImageKey = 0;
        tileJob.mPriority = 0;
        tileJob.mContext = null;
        mFreeJobs.push(tileJob);
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public int getMaxDownscalingPower() {
        return mMaxDownscalingPower;
    }

    public int getTileX() {
        return mTileX;
    }

    public int getTileY() {
        return mTileY;
    }

    public int getTileLevel() {
        return mTileLevel;
    }

    public int getImageKey() {
        return mImageKey;
    }

    public int getPriority() {
        return mPriority;
    }

    public ITileJobExecutor getTileJobExecutor() {
        return mTileJobExecutor;
    }

    public ITileReceiver getTileReceiver() {
        return mTileReceiver;
    }

    public Object getContext() {
        return mContext;
    }

    public String getMimeType() {
        return mMimetype;
    }
}
