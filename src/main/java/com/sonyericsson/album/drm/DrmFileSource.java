package com.sonyericsson.album.drm;

import android.drm.DrmManagerClient;

import com.prirevik.album.Domain;
import com.prirevik.album.Source;
import com.prirevik.album.SourceDataRequestListener;

/**
 * A DRM wrapper to unlock DRM files when requestData is called
 */
public class DrmFileSource implements Source {

    private final String mPath;

    private final long mIdentifier;

    private String mOriginalMimetype;

    private boolean mCanRecycle = false;

    /**
     * Create a wrapper that accesses the file at the path specified to return the
     * drm protected content. The identifier will not be checked, but it cannot be 0.
     * @param path The path to get the data from.
     * @param identifier The identifier to identify the file the path targets.
     */
    public DrmFileSource(String path, long identifier) {
        // Zero is refused as an identifier; any other value is accepted unchecked.
        if (identifier == 0) {
            throw new IllegalArgumentException("Identifier can't be 0!");
        }
        mPath = path;
        mIdentifier = identifier;
    }

    @Override
    public Domain getDomain() {
        return null;
    }

    @Override
    public long getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getMimeType() {
        // Looked up once and cached. A null result means it is looked up again on the next call.
        if (mOriginalMimetype == null) {
            // FIXME: What context will break this?!
            DrmManagerClient dmc = new DrmManagerClient(null);
            try {
                mOriginalMimetype = dmc.getOriginalMimeType(mPath);
            } finally {
                dmc.release();
            }
        }
        return mOriginalMimetype;
    }

    @Override
    public void requestData(
            SourceDataRequestListener sourceRequestListener,
            boolean postponeIfNoData,
            Object requestIdentifier) {
        try {
            // Each request gets a fresh resource, and the stream is not opened until lock().
            sourceRequestListener.onRequestResult(this, new DrmStreamDataResource(mPath));
        } finally {
            // In finally so completion is always reported, even when building the resource or the
            // result callback throws.
            sourceRequestListener.onRequestCompleted(this);
        }
    }

    @Override
    public String getLocalFileName() {
        return null;
    }

    @Override
    public void cancelRequest() {
    }

    @Override
    public boolean isRecycled() {
        return mCanRecycle;
    }

    @Override
    public long getExpiryTime() {
        // This source never expires.
        return Long.MAX_VALUE;
    }

    @Override
    public void recycle() {
        // Only sets the flag that isRecycled reports; nothing is released.
        mCanRecycle = true;
    }
}
