/*
 * Supplies decoded tiles of one AlbumItem's image for fullscreen display. start() runs a
 * DecoderCreator task that opens the image stream (a DRM stream, or a source stream from
 * AlbumCache after reading the EXIF rotation when it is still unknown) and builds a
 * BitmapRegionDecoder. When it finishes, tileDecoderCreated stores the decoder and its size and
 * reports onTilerReceived, or onTilerFailed when no decoder came back. requestTile hands out
 * pooled Tiles set up with that decoder and queues them on the shared thread pool, and releaseTile
 * returns them. Tiles requested before onTilerReceived get a null decoder and 0 dimensions, and
 * any request after shutdown throws.
 */
package com.sonyericsson.album.fullscreen.tiler;

import android.content.Context;
import android.graphics.BitmapRegionDecoder;
import android.media.ExifInterface;

import com.sonyericsson.album.common.util.IOUtils;
import com.sonyericsson.album.common.util.exif.JpegMetadata;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.drm.DrmStreams;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.ObjectPool;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.PicnicException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

/**
 * Implements ImageProvider.Tiler for an AlbumItem.
 */
public class FullscreenTiler implements ImageProvider.Tiler {
    /**
     * Null until DecoderCreator succeeds; tiles copy whatever value it holds when they are
     * requested.
     */
    private BitmapRegionDecoder mRegionDecoder;
    private int mWidth;
    private int mHeight;
    private final ImageProvider.ImageProviderListener mListener;
    /**
     * Set by shutdown; after that, requestTile throws instead of handing out tiles.
     */
    private boolean mIsShutdown = false;
    private final ObjectPool<Tile> mTilePool;
    /**
     * Null until start runs; cancelDecoderCreation reads it.
     */
    private DecoderCreator mDecoderCreator = null;
    private final AlbumItem mAlbumItem;
    private final int mTileSize;
    private final int mBorderSize;
    private final BitmapPool mBitmapPool;
    private final TileThreadPool mThreadPool;
    /**
     * Read by DecoderCreator.onPreExecute to get the cache; shutdown sets it to null.
     */
    private Context mContext;

    /**
     * @param context The Context to query info from.
     * @param tilePool The pool of unused tiles to retrieve tiles from.
     * @param threadPool The thread pool to use for tile decoding.
     * @param bitmapPool The bitmap pool to retrieve Bitmaps from.
     * @param albumItem The AlbumItem to decode tiles for.
     * @param listener The ImageProviderListener to notify of changes.
     * @param tileSize The tile size in pixels.
     * @param borderSize The border size in pixels.
     */
    public FullscreenTiler(Context context, ObjectPool<Tile> tilePool, TileThreadPool threadPool,
            BitmapPool bitmapPool, AlbumItem albumItem, ImageProvider.ImageProviderListener listener, int tileSize,
            int borderSize) {
        mContext = context;
        mTilePool = tilePool;
        mAlbumItem = albumItem;
        mThreadPool = threadPool;
        mListener = listener;
        mTileSize = tileSize;
        mBorderSize = borderSize;
        mBitmapPool = bitmapPool;
    }

    /**
     * Start asynchronous creation of a {@link BitmapRegionDecoder}.
     */
    public void start() {
        // Each call replaces the previous task reference, so cancelDecoderCreation reaches only
        // the most recent task.
        mDecoderCreator = new DecoderCreator();
        mDecoderCreator.execute(mAlbumItem);
    }

    @Override
    public ImageProvider.TileInfo requestTile(int x, int y, int level, ImageProvider.Tiler.TilerListener listener) {
        // Checked before touching the pool, so no tile is taken or queued after shutdown.
        if (mIsShutdown) {
            throw new IllegalStateException("TileProducer has been shutdown, no further request are allowed.");
        }
        // The pool returns null when empty, and a fresh Tile is made instead.
        Tile tile = mTilePool.get();
        if (tile == null) {
            tile = new Tile();
        }
        // Tile size, border and the image dimensions are passed with every request, so each tile
        // can compute its own region.
        tile.setup(x, y, level, mBitmapPool, listener, this.mRegionDecoder, mTileSize, mBorderSize, this.mWidth, this.mHeight);
        tile.execute(mThreadPool);
        return tile;
    }

    /**
     * A null decoder means the stream could not be opened, the task was cancelled early, or
     * BitmapRegionDecoder creation failed.
     */
    private void tileDecoderCreated(BitmapRegionDecoder decoder) {
        if (decoder != null) {
            // Dimensions are stored before onTilerReceived so the listener can query getImageWidth
            // and getImageHeight from inside the callback.
            mWidth = decoder.getWidth();
            mHeight = decoder.getHeight();
            mRegionDecoder = decoder;

            mListener.onTilerReceived(this);
        } else {
            mListener.onTilerFailed(mAlbumItem);
        }
    }

    @Override
    public int getImageWidth() {
        return mWidth;
    }

    @Override
    public int getImageHeight() {
        return mHeight;
    }

    @Override
    public int getTileSize() {
        return mTileSize;
    }

    @Override
    public int getBorderSize() {
        return mBorderSize;
    }

    @Override
    public void releaseTile(ImageProvider.TileInfo tileInfo) {
        // Assumes the TileInfo came from requestTile, which always returns a Tile.
        Tile tile = (Tile) tileInfo;
        // Takes the tile out of the thread pool before reset returns it to mTilePool, where
        // requestTile can hand it out again.
        mThreadPool.remove(tile);
        tile.reset(mTilePool);
    }

    @Override
    public void shutdown() {
        // Only sets the flag and drops the context; decoder creation is stopped separately through
        // cancelDecoderCreation.
        mIsShutdown = true;
        mContext = null;
    }

    /**
     * Cancel the creation of the {@link BitmapRegionDecoder}.
     *
     * @return {@code true} if the creation process was cancelled.
     */
    public boolean cancelDecoderCreation() {
        // Returns false when start was never called.
        return mDecoderCreator != null ? mDecoderCreator.cancel(true) : false;
    }

    /**
     * The cache is opened in onPreExecute and closed in either onPostExecute or onCancelled, so
     * its lifetime matches one task run.
     */
    private class DecoderCreator extends AsyncTaskWrapper<AlbumItem, Void, BitmapRegionDecoder> {
        private ImageCache mCache;
        private boolean mIsCancelled;

        @Override
        protected void onPreExecute() {
            mCache = AlbumCache.getInstance(mContext);
        }

        @Override
        protected BitmapRegionDecoder doInBackground(AlbumItem... albumItems) {
            // Only the first argument is used; start passes exactly one item.
            AlbumItem item = albumItems[0];
            InputStream stream;
            if (item.isDrm()) {
                stream = getDrmStream(item);
            } else {
                // The picture isn't a DRM-protected asset.
                InputStream exifStream = null;
                // A rotation of -1 means unknown, so a separate stream is opened just to read the
                // EXIF orientation and closed before the decode stream is opened.
                if (item.getRotation() == -1) { // -1 indicates a need to fetch the rotation
                    exifStream = getInputStream(item);
                    // getExifRotation returns 0 for a null stream, so a failed open still sets a
                    // definite rotation.
                    item.setRotation(getExifRotation(exifStream));
                    IOUtils.closeSilently(exifStream);
                }
                // TODO Could optimise one stream creation away
                stream = getInputStream(item);
            }
            // The finally block closes the stream in every case, including when createDecoder
            // fails or the task is cancelled.
            try {
                // Don't bother if we've been cancelled already.
                return isCancelled() || stream == null ? null : createDecoder(stream, false);
            } finally {
                IOUtils.closeSilently(stream);
            }
        }

        @Override
        protected void onPostExecute(BitmapRegionDecoder decoder) {
            // Closing the cache before tileDecoderCreated means the listener runs with the cache
            // already closed.
            mCache.close();
            tileDecoderCreated(decoder);
        }

        @Override
        protected void onCancelled(BitmapRegionDecoder decoder) {
            // The flag keeps the cache from being closed twice if onCancelled is called again.
            if (!mIsCancelled) {
                mIsCancelled = true;
                mCache.close();
            }
            // A decoder built after cancellation never reaches tileDecoderCreated, so it is
            // recycled here.
            if (decoder != null) {
                decoder.recycle();
            }
        }

        private BitmapRegionDecoder createDecoder(InputStream stream, boolean isShareable) {
            BitmapRegionDecoder regionDecoder = null;
            try {
                // An IOException is logged and null is returned, which leads to onTilerFailed.
                regionDecoder = BitmapRegionDecoder.newInstance(stream, isShareable);
            } catch (IOException e) {
                Logger.e("Image format or decode fail during region decoder creation", e);
            }
            return regionDecoder;
        }

        private InputStream getDrmStream(AlbumItem item) {
            InputStream stream = null;
            try {
                // A missing file gives a null stream, which doInBackground treats as failure.
                stream = DrmStreams.createDrmStream(item.getFileUri());
            } catch (FileNotFoundException e) {
                Logger.e("File not found creating DRM stream", e);
            }
            return stream;
        }

        private int getExifRotation(InputStream exifStream) {
            int rotationValue = 0;
            if (exifStream != null) {
                try {
                    JpegMetadata metadata = new JpegMetadata(exifStream);
                    if (metadata.hasMetadata()) {
                        TiffField exifField = metadata.getOriginalInputField(TiffTagConstants.TIFF_TAG_ORIENTATION);
                        if (exifField != null) {
                            // Maps the EXIF orientation tag to degrees, e.g. ORIENTATION_ROTATE_90
                            // gives 90. Every other value, including flips and normal, leaves 0.
                            switch (exifField.getIntValue()) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotationValue = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotationValue = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotationValue = 90;
                                break;
                            default: // Do nothing
                                break;
                            }
                        }
                    }
                } catch (ImageReadException e) {
                    // Ignore, 0 will be returned
                } catch (IOException e) {
                    // Ignore, 0 will be returned
                }
            }
            return rotationValue;
        }

        private InputStream getInputStream(AlbumItem item) {
            // If we're already cancelled, then the stream won't be returned anyway.
            if (isCancelled()) {
                return null;
            }
            InputStream stream = null;
            String identity;
            String uri;
            uri = item.getHighResUri();
            // Uses the high resolution URI with its own identity as the cache key when present;
            // otherwise the file URI keyed by the numeric item identity.
            if (uri != null) {
                identity = item.getHighResIdentityAsString();
            } else {
                identity = Long.toString(item.getIdentity());
                uri = item.getFileUri();

            }
            ImageSourceRequest request = new ImageSourceRequest(uri);
            request.setCacheKey(identity);
            try {
                // A PicnicException is ignored here, giving a null stream and so a failed decoder
                // creation.
                stream = mCache.getSourceStream(request);
            } catch (PicnicException e) {
                // Ignore, null will be returned
            }
            return stream;
        }
    }
}
