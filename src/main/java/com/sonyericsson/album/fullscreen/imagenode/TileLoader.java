package com.sonyericsson.album.fullscreen.imagenode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.util.ObjectPool;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.DecodedImageFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads tiles for an tiled image. If the image is shut down while any un-cancellable
 * operations are still processing the listener will not be called.
 */
class TileLoader {

    /**
     * Static, so one delay is shared by every loader. It is read each time a queue step is posted,
     * so a change applies from the next step on.
     */
    private static int DELAY_MS = 0;

    /**
     * @see #requestTile(int, int, int, TileLoaderListener, Object)
     */
    public interface TileLoaderListener {
        void onTileLoaded(int level, int x, int y, TextureRef texture, Object token);
    }

    /**
     * Request life cycle: RECYCLED, ALIVE, REQUEST_TILE, EXPECT_TILE, REQUEST_TEXTURE,
     * EXPECT_TEXTURE, then HAS_TEXTURE, or EXPECT_CANCEL if recycled during upload. Each callback
     * accepts exactly one state and throws otherwise.
     */
    private static final int RECYCLED = 0; // State before first request or after recycled.
    private static final int ALIVE = 1;
    private static final int REQUEST_TILE = 2; // A-aync: Create a tile.
    private static final int EXPECT_TILE = 3; // Tile request sent, got no background thread call.
    private static final int REQUEST_TEXTURE = 4; // B-async: Upload pixels to a texture.
    private static final int EXPECT_TEXTURE = 5; // A and B sent, B got no GL thread call.
    private static final int EXPECT_CANCEL = 6; // B is cancelled, expecting a call on GL thread.
    private static final int HAS_TEXTURE = 7; // B has got its GL thread call, no more callbacks expected.

    /**
     * One pooled object per tile in flight. It listens to both the tiler and the texture loader,
     * so both callbacks reach the same state machine.
     */
    private class TileRequest implements ImageProvider.Tiler.TilerListener, IQITextureLoader.IQITextureListener {

        private ImageProvider.TileInfo mTile;

        private int mX;
        private int mY;
        private int mLevel;

        private TileLoaderListener mListener;
        private Object mToken;

        private int mState; // One of the state constants above.

        public TileRequest() {
            mState = RECYCLED;
        }

        /**
         * Precondition: ALIVE, which the outer requestTile sets right after taking the object from
         * the pool.
         */
        public void requestTile(int level, int x, int y, TileLoaderListener listener, Object token) {
            if (mState != ALIVE) {
                throw new IllegalStateException("Illegal state for requestTile: " + mState);
            }

            mState = REQUEST_TILE;
            mListener = listener;
            mX = x;
            mY = y;
            mLevel = level;
            mToken = token;
            enqueue(this);
        }

        @Override
        public void onReceiveTile(int level, int x, int y, ImageProvider.TileInfo tile) {
            // The arguments are not used; the tile is the one stored from the tiler's requestTile
            // return value. The upload is queued rather than started here, so it runs on a later
            // handler step.
            if (mState != EXPECT_TILE) {
                throw new IllegalStateException("Illegal state for onReceiveTile: " + mState);
            }

            mState = REQUEST_TEXTURE;
            enqueue(this);
        }

        @Override
        public void onReceiveTexture(DecodedImage image, TextureRef texture) {
            if (mState != EXPECT_TEXTURE) {
                throw new IllegalStateException("Illegal state for onReceiveTexture: " + mState);
            }

            // The state is set before returning the bitmap and notifying, so the later recycle
            // takes the HAS_TEXTURE branch and releases the tile.
            mState = HAS_TEXTURE;
            mTile.returnBitmap(image.getData());
            onTextureReceived(this, texture);
        }

        @Override
        public void onCancelTexture(DecodedImage image) {
            // This is the only way out of EXPECT_CANCEL. The tile is released here, and ALIVE has
            // no case in recycle, so recycle pools the object without releasing it twice.
            if (mState != EXPECT_CANCEL) {
                throw new IllegalStateException("Illegal state for onCancelTexture: " + mState);
            }

            mTile.returnBitmap(image.getData());
            mTiler.releaseTile(mTile);

            mState = ALIVE;
            recycle();
        }

        @Override
        public void onTextureAbort() {
        }

        /**
         * ALIVE and REQUEST_TILE match no case and release nothing, because no tile exists yet.
         * EXPECT_TEXTURE defers pooling until onCancelTexture arrives.
         */
        public void recycle() {

            boolean recycle = true;
            switch (mState) {
                case RECYCLED:
                    throw new IllegalArgumentException("Object is recycled.");
                case EXPECT_CANCEL:
                    throw new IllegalArgumentException("Object is cancelled.");
                case HAS_TEXTURE:
                    // Free as backend will not call us anymore for this texture.
                    mTiler.releaseTile(mTile);
                    break;
                case EXPECT_TILE:
                case REQUEST_TEXTURE:
                    // No texture uploading to cancel, just release the in-mem tile.
                    mTiler.releaseTile(mTile);
                    break;
                case EXPECT_TEXTURE:
                    // Don't recycle until we get a cancel callback.
                    mState = EXPECT_CANCEL;
                    mLoader.cancel(this);
                    recycle = false;
                    break;
            }

            // References are cleared so a pooled object does not keep a listener or token alive.
            if (recycle) {
                mTile = null;
                mListener = null;
                mToken = null;
                mState = RECYCLED;
                mReqPool.recycle(this);
            }
        }

        /**
         * Runs on the handler, one queued step at a time. Only REQUEST_TILE and REQUEST_TEXTURE
         * are valid here.
         */
        public void execute() {

            switch (mState) {
                default:
                    throw new IllegalStateException("Item not pending.");
                case REQUEST_TILE: {
                    // Request the tile from the tiler.
                    mTile = mTiler.requestTile(mLevel, mX, mY, this);
                    // The state changes only after the tiler returns. If the tiler called
                    // onReceiveTile from inside requestTile, the state check there would throw.
                    mState = EXPECT_TILE;

                    break;
                }
                case REQUEST_TEXTURE: {
                    // Take the bitmap from the tile, we don't know if we get a new one
                    // from the loader.
                    final Bitmap bmp = mTile.relinquishBitmap();
                    // Forward the tile to the texture loader.
                    if (bmp != null) {
                        // The state is set before load, so a texture callback made from inside
                        // load still passes its state check.
                        mState = EXPECT_TEXTURE;
                        DecodedImage image = DecodedImageFactory.createDecodedImageFromBitmap(bmp,
                                                                                              bmp.getWidth(),
                                                                                              bmp.getHeight());
                        mLoader.load(image, this);
                    } else {
                        // The state stays REQUEST_TEXTURE and no callback follows; the request
                        // stays pending until cancelTile recycles it, which releases the tile.
                        Logger.w("Bitmap from tile was null");
                    }

                    break;
                }
            }
        }
    }

    private final ObjectPool<TileRequest> mReqPool = new ObjectPool<TileRequest>(
            new ObjectPool.Factory<TileRequest>() {

                @Override
                public TileRequest create() {
                    return new TileRequest();
                }
            });

    /**
     * Requests waiting for their next execute step. The same list is the RequestHandler's queue.
     */
    private final ArrayList<TileRequest> mQueued = new ArrayList<TileRequest>();

    /**
     * Every request from its start until it is loaded or cancelled, looked up by token.
     */
    private final ArrayList<TileRequest> mPending = new ArrayList<TileRequest>();

    private boolean mIsShutdown;

    private final int mTileSize;

    private final int mCoreTileSize;

    private final int mBorderSize;

    private final ImageProvider.Tiler mTiler;

    private final IQITextureLoader mLoader;

    private final RequestHandler mReqHandler;

    public TileLoader(ImageProvider.Tiler tiler, IQITextureLoader loader, int tileSize, int borderSize) {
        mTileSize = tileSize;
        mBorderSize = borderSize;
        mCoreTileSize = tileSize - borderSize * 2;
        mTiler = tiler;
        mLoader = loader;
        mReqHandler = new RequestHandler(mQueued);
    }

    /**
     * Requests the tile at the specified level and coordinate. No callback will be made if the
     * image is shut down before the tile is completed
     *
     * @param level The level at which the tile should be requested.
     * @param x The pixel level X coordinate of the tile.
     * @param y The pixel level Y coordinate of the tile.
     * @param listener A listener that will be called when the tile is loaded.
     * @param token A token supplied by the caller to identify the returned callback.
     */
    public void requestTile(int level, int x, int y,
                            TileLoaderListener listener, Object token) {

        // Find an unused request-trip data object.
        final TileRequest req = this.mReqPool.get();

        // The request is dropped without any listener callback.
        if (req == null) {
            // Pool was full.
            return;
        }
        req.mState = ALIVE;
        req.requestTile(level, x, y, listener, token);
        mPending.add(req); // Tracked so that the request can be cancelled.
    }

    private void enqueue(TileRequest request) {

        if (mQueued.isEmpty()) { // A non-empty queue is already being processed; start processing otherwise.
            mReqHandler.sendMessageDelayed(mReqHandler.obtainMessage(), DELAY_MS);
        }

        mQueued.add(request);
    }

    /**
     * Cancels a tile request. Any pending operation for this token will be cancelled.
     *
     * @param token The token of the request that should be cancelled.
     */
    public void cancelTile(Object token) {

        // Tokens match by identity, not equals, and only the first match is cancelled.
        for (int i = 0; i < mPending.size(); i++) {
            TileRequest request = mPending.get(i);

            if (request.mToken == token) {
                mPending.remove(i);
                // Removed from the queue so the handler never executes a recycled request; execute
                // would throw on RECYCLED.
                mQueued.remove(request);

                request.recycle();
                break;
            }
        }
    }

    /**
     * Disposes of a texture obtained from call to either {@link TileLoaderListener#onTileLoaded}
     * callback.
     *
     * @param tex The texture to dispose.
     */
    public void releaseTexture(Texture tex) {

        if (!tex.isLoaded()) {
            throw new IllegalStateException("Texture not loaded.");
        }

        mLoader.release(tex);
    }

    private void onTextureReceived(TileRequest request, TextureRef texture) {

        // After shutdown the listener is skipped, but the request is still recycled, so its tile
        // is released.
        if (!mIsShutdown) {
            request.mListener.onTileLoaded(request.mLevel, request.mX, request.mY, texture, request.mToken);
        }

        mPending.remove(request);
        request.recycle();
    }

    /**
     * Returns the requested size of a tile including any border size.
     *
     * @return The size in pixels of a tile, including borders.
     */
    public int getTileSize() {
        return mTileSize;
    }

    /**
     * Returns the size of the visible part of a tile.
     *
     * @return The size in pixels of a tile, without borders.
     */
    public int getCoreTileSize() {
        return mCoreTileSize;
    }

    /**
     * Returns the size of the tile border.
     *
     * @return The size of the tile border. The actual loaded tile size will be core-size + 2 * this
     *         size.
     */
    public int getBorderSize() {
        return mBorderSize;
    }

    /**
     * Shuts down parts of the tile loading. Any tiles that cannot be aborted have their callbacks
     * suppressed and they may be released immediately if they are completely loaded. After shutdown
     * this tile loader can no longer be used.
     */
    public void shutdown() {
        mIsShutdown = true;
        mReqHandler.removeCallbacksAndMessages(null);

        if (!mQueued.isEmpty()) {
            mQueued.clear();
        }
    }

    private static class RequestHandler extends Handler {

        private final List<TileRequest> mQueue;

        /**
         * C tor.
         *
         * @param queue Init the queue.
         */
        public RequestHandler(ArrayList<TileRequest> queue) {
            mQueue = queue;
        }

        @Override
        public void handleMessage(Message msg) {

            // One request per message. The next message is posted only while work remains, which
            // is why enqueue starts a chain only on an empty queue.
            if (!mQueue.isEmpty()) {
                TileRequest rq = mQueue.remove(0);
                rq.execute();
            }

            if (!mQueue.isEmpty()) { // Send next message.
                sendMessageDelayed(obtainMessage(), DELAY_MS);
            }
        }

        public void removeQueue() {
            mQueue.clear();
        }
    }

    /**
     * Slow down tile loading, to avoid flickers if animations are shaking
     *
     * @param isEnabled Should tile loading be slowed down.
     */
    public static void slowDownTiling(boolean isEnabled) {

        if (isEnabled) {
            // Adds 30 ms between queue steps.
            DELAY_MS = 30;
        } else {
            DELAY_MS = 0;
        }
    }
}
