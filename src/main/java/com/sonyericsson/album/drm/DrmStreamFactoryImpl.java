/*
 * Answers stream, MIME type and DRM checks for a path through one DrmManagerClient per instance,
 * holding the instance lock around each client call. Streams themselves come from DrmStreams.
 */
package com.sonyericsson.album.drm;

import android.drm.DrmManagerClient;
import android.os.Build;

import com.velnenor.picnic.DrmStreamFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link DrmStreamFactory}.
 */
public class DrmStreamFactoryImpl implements DrmStreamFactory {
    private final DrmManagerClient mDrmClient = new DrmManagerClient(null);

    @Override
    public InputStream acquireStream(String uri) throws IOException {
        return DrmStreams.createDrmStream(uri);
    }

    @Override
    public String getMimeType(String uri) {
        // Serialize access to the DRM client.
        synchronized (this) {
            return mDrmClient.getOriginalMimeType(uri);
        }
    }

    @Override
    public synchronized boolean isDrm(String uri) {
        // A null or empty path counts as not DRM without asking the client.
        return uri != null && uri.length() > 0 ? mDrmClient.canHandle(uri, null) : false;
    }

    public synchronized void close() {
        // On API 24 and later the client is closed; older levels release it instead.
        if (Build.VERSION.SDK_INT >= 24) {
            mDrmClient.close();
        } else {
            mDrmClient.release();
        }
    }
}
