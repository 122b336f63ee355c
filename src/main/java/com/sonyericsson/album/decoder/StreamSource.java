/*
 * Supplies image data read as a stream from a content URI, with instances pooled for reuse.
 * Factory.create takes an instance from a static free list when one is available, or builds a new
 * one. It then initialises the instance with the path, id and resolver, plus the factory's current
 * mime type and domain. recycle clears the instance and returns it to the pool. requestData wraps
 * the path in a resource whose lock opens the stream and unlock closes it. Two sources are equal
 * when their ids match.
 */
package com.sonyericsson.album.decoder;

import android.content.ContentResolver;
import android.net.Uri;

import com.prirevik.album.Domain;
import com.prirevik.album.Source;
import com.prirevik.album.SourceDataRequestListener;
import com.prirevik.album.SourceFactory;
import com.prirevik.album.StreamDataResource;
import com.sonyericsson.album.decoder.utils.HashCode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamSource implements Source {

    /**
     * Sources recycled while the pool already holds 100 are not kept.
     */
    private static final int sSourcePoolMaxSize = 100;
    /**
     * Every access to this pool is synchronized on the list itself, both in recycle and in
     * Factory.create.
     */
    private static final List<StreamSource> sFreeStreamSources = new ArrayList<StreamSource>();
    private Domain mDomain;
    private String mMimeType;
    private long mId;
    private String mPath;
    private boolean mIsRecycled;
    private ContentResolver mContentResolver;
    /**
     * The toString() result is cached.
     */
    private volatile String mString;

    /**
     * Every field is reset here, including the recycled flag and the cached string, so a pooled
     * instance behaves like a new one.
     */
    private void init(final String path, final long id, final ContentResolver contentResolver,
            final String mimeType, final Domain domain) {
        mIsRecycled = false;
        mString = null;
        mPath = path;
        mMimeType = mimeType;
        mId = id;
        mDomain = domain;
        mContentResolver = contentResolver;
    }

    @Override
    public long getIdentifier() {
        return mId;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public String getLocalFileName() {
        return null;
    }

    @Override
    public void requestData(final SourceDataRequestListener listener, final boolean blocking,
            final Object tag) {
        try {
            if (mContentResolver != null) {
                // The result is delivered synchronously on the calling thread, and blocking and
                // tag are ignored. The finally block sends onRequestCompleted after either a
                // result or a failure, even if the listener throws.
                listener.onRequestResult(this, new DefaultStreamDataResource(mContentResolver, mPath));
            } else {
                listener.onRequestFailed(this, new IllegalStateException("Content resolver is not set"));
            }
        } finally {
            listener.onRequestCompleted(this);
        }
    }

    @Override
    public void cancelRequest() {
        // Do nothing
    }

    @Override
    public Domain getDomain() {
        return mDomain;
    }

    @Override
    public void recycle() {
        // A second recycle does nothing, so an instance is never added to the pool twice. The
        // resolver and id stay set until the next init.
        if (!mIsRecycled) {
            mIsRecycled = true;
            mDomain = null;
            mMimeType = null;
            mPath = null;
            mString = null;
            synchronized (sFreeStreamSources) {
                if (sFreeStreamSources.size() < sSourcePoolMaxSize) {
                    sFreeStreamSources.add(this);
                }
            }
        }
    }

    @Override
    public boolean isRecycled() {
        return mIsRecycled;
    }

    @Override
    public boolean equals(final Object object) {
        boolean theSame = false;
        if (object instanceof StreamSource) {
            StreamSource o = (StreamSource)object;
            // Only the id is compared. Two sources with different paths or domains but the same id
            // are equal.
            theSame = o.getIdentifier() == this.mId;
        }
        return theSame;
    }

    @Override
    public long getExpiryTime() {
        return Long.MAX_VALUE;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits, so ids 5 and 0x100000005 share a hash. This is
        // consistent with equals, because equal ids always give equal hashes.
        return (int)mId;
    }

    @Override
    public String toString() {
        // The text is built once and cached. init and recycle clear the cache, so a reused
        // instance never shows stale text.
        if (mString == null) {
            final StringBuilder builder = new StringBuilder();
            builder.append(mPath).append(" (Id:").append(mId)
                    .append(", Mime type:").append(mMimeType);
            if (mDomain != null) {
                builder.append(", Domain: ").append(mDomain.getName());
            }
            if (mIsRecycled) {
                builder.append(", is recycled");
            }

            builder.append(")");
            mString = builder.toString();
        }
        return mString;
    }

    /**
     * Default factory for creating StreamSource objects.
     */
    public static class Factory implements SourceFactory  {

        private Domain mDomain;
        private String mMimeType;

        public Factory() {
        }

        public Factory setDomain(final Domain domain) {
            mDomain = domain;
            return this;
        }

        public Factory setMimeType(final String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        @Override
        public Factory setIdentifierGenerator(final SourceIdentifierGenerator delegate) {
            return this;
        }

        @Override
        public StreamSource create(final String path) throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Not allowed to create StreamSource without a ContentResolver");
        }

        @Override
        public StreamSource create(final String path, final long id) throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Not allowed to create StreamSource without a ContentResolver");
        }

        /**
         * Only the pool access is locked. The last pooled element is taken, so the most recently
         * recycled source is reused first.
         */
        public StreamSource create(final String path, final long id, final ContentResolver contentResolver) {
            StreamSource source = null;
            synchronized (sFreeStreamSources) {
                if (!sFreeStreamSources.isEmpty()) {
                    source = sFreeStreamSources.remove(sFreeStreamSources.size() - 1);
                }
            }
            if (source == null) {
                source = new StreamSource();
            }

            // The mime type and domain are copied at creation time, so later setters on the
            // factory do not change sources already created.
            source.init(path, id, contentResolver, mMimeType, mDomain);
            return source;
        }
    }

    // --------------------
    // Helper classes
    // --------------------

    /**
     * Default identifier generator
     */
    public static class DefaultIdentifierGenerator implements SourceFactory.SourceIdentifierGenerator {
        @Override
        public long getIdentifier(final String path) {
            // The identifier is the value HashCode.getCrc32 computes from the path string.
            return HashCode.getCrc32(path);
        }

    }

    private static class DefaultStreamDataResource implements StreamDataResource {

        private final ContentResolver mContentResolver;
        private final Uri mUri;
        private boolean mLocked = false;
        private InputStream mStream = null;

        private DefaultStreamDataResource(final ContentResolver contentResolver, final String path) {
            mContentResolver = contentResolver;
            mUri = Uri.parse(path);
        }

        @Override
        public InputStream lock() {
            InputStream stream = null;
            if (!mLocked) {
                try {
                    mStream = mContentResolver.openInputStream(mUri);
                    stream = mStream;
                    mLocked = true;
                } catch (FileNotFoundException e) {
                    mStream = null;
                    mLocked = false;
                }
            }
            return stream;
        }

        @Override
        public void unlock() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
            mStream = null;
            mLocked = false;
        }

    }
}
