package com.sonyericsson.album.fullscreen.image;

import android.graphics.Bitmap;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.fullscreen.PreviewJobConfig;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.list.AlbumItem;
import com.velnenor.picnic.DecodedImage;

/**
 * Provides methods to load and cancel previews, tilers and animated images.
 */
public interface ImageProvider {

    /**
     * Callbacks used to react on events and to handle the decoded image.
     */
    interface ImageProviderListener {

        /**
         * Called upon received preview.
         *
         * @param image      The image to show.
         * @param parameters The parameters used for the load job.
         * @param isFallback Indicates if this is a fallback image.
         * @param timeStamp  The time stamp of the job creation request.
         */
        void onPreviewReceived(DecodedImage image, PhotoParameters parameters, boolean isFallback, long timeStamp);

        /**
         * Called by the image provider if the actual decoding of the preview image has started.
         *
         * @param requestTimeStamp The request timestamp, used for the load call.
         */
        void onPreviewDecodingStarted(long requestTimeStamp);

        /**
         * Called upon failure to load preview.
         *
         * @param requestTimeStamp The request timestamp, used for the load call.
         */
        void onPreviewFailed(long requestTimeStamp);

        /**
         * Called when a tiler creation has completed.
         *
         * @param tiler The Tiler instance created.
         */
        void onTilerReceived(Tiler tiler);

        /**
         * Called when a tiler creation has failed.
         *
         * @param item The failed item.
         */
        void onTilerFailed(AlbumItem item);

        /**
         * Called when an animated image is ready.
         */
        void onAnimatedRequestCompleted();

        /**
         * Called upon failure to get animated image.
         */
        void onAnimatedRequestFailed();
    }

    /**
     * Provides tiles of a large image.
     */
    interface Tiler {

        /**
         * Return the tile size.
         *
         * @return The tile size.
         */
        int getTileSize();

        /**
         * Return the Image width.
         *
         * @return The Image width.
         */
        int getImageWidth();

        /**
         * Return the Image height.
         *
         * @return The Image height.
         */
        int getImageHeight();

        /**
         * Return the tile border size.
         *
         * @return The tile border size.
         */
        int getBorderSize();

        /**
         * Request a tile to be loaded.
         *
         * @param tileX         The requested tile number in the x direction.
         * @param tileY         The requested tile number in the y direction.
         * @param level         The requested tile scaled level.
         * @param tilerListener The listener to call when the tile has been received.
         *
         * @return The resulting tile.
         */
        TileInfo requestTile(int tileX, int tileY, int level, TilerListener tilerListener);

        /**
         * Release a tile gotten earlier.
         *
         * @param tileInfo The tile to release.
         */
        void releaseTile(TileInfo tileInfo);

        /**
         * Stops the tiler.
         */
        void shutdown();

        /**
         * Listener that will be used to identify the image tile when ready to
         * show.
         */
        interface TilerListener {
            /**
             * Receive tile.
             *
             * @param tileX    The requested tile number in the x direction.
             * @param tileY    The requested tile number in the y direction.
             * @param level    The requested tile scaled level.
             * @param tileInfo The received tile.
             */
            void onReceiveTile(int tileX, int tileY, int level, TileInfo tileInfo);
        }
    }

    /**
     * Encapsulates a tile that is associated with a bitmap.
     */
    interface TileInfo {

        /**
         * Get the bitmap kept by the tile.
         *
         * @return The bitmap.
         */
        Bitmap getBitmap();

        /**
         * Returns the bitmap back to the tile when the use of it is completed.
         *
         * @param bitmap The bitmap returned from {@link #relinquishBitmap()}.
         */
        void returnBitmap(Bitmap bitmap);

        /**
         * Relinquish the bitmap that is used by the tile. The bitmap should be returned using
         * {@link #returnBitmap(Bitmap)} when it is no longer needed.
         *
         * @return The relinquished bitmap.
         */
        Bitmap relinquishBitmap();
    }

    /**
     * Creates or fetches a {@link Tiler} that can be used later to generate
     * image tiles. The results will be provided back through the specified
     * listener.
     *
     * @param item     The {@link AlbumItem} that identifies the image to tile.
     * @param listener The listener to invoke when the result is ready.
     */
    void loadTilable(AlbumItem item, ImageProviderListener listener);

    /**
     * Cancels the creation of a tiler.
     *
     * @param item The AlbumItem for the tiler.
     * @return boolean True if cancel was successful, else false.
     */
    boolean cancelTilerCreation(AlbumItem item);

    /**
     * Load a preview image for the item defined by the passed album item.
     *
     * @param item        The album item info holder.
     * @param listener    The listener for the results.
     * @param qualitySteps The steps to go through for the preview job.
     * @param decodeExif  True to decode EXIF, false to skip it.
     */
    void loadPreview(AlbumItem item, ImageProviderListener listener, QualitySteps qualitySteps, boolean decodeExif);

    /**
     * Load a preview image defined by the job config.
     *
     * @param config The load job definition.
     */
    void loadPreview(PreviewJobConfig config);

    /**
     * Cancels a job.
     *
     * @param timeStamp The request timestamp of the load job that should be canceled.
     * @return boolean True if the job was canceled.
     */
    boolean cancelJob(long timeStamp);

    /**
     * Loads animated image.
     *
     * @param item           The item to load.
     * @param imageListener  The image listener to inform about events.
     * @param previewImage   The preview image.
     * @return AnimatedImage The animated image or null.
     */
    AnimatedImage loadAnimated(AlbumItem item, ImageProviderListener imageListener, DecodedImage previewImage);

    /**
     * Cancels animated image job.
     *
     * @param image The animated image to cancel.
     */
    void cancelAnimatedImageJob(AnimatedImage image);

    /**
     * Checks if animation is supported.
     *
     * @param item The album item to check.
     * @return boolean True if the item supports animation, else false.
     */
    boolean supportsAnimation(AlbumItem item);

    /**
     * Clears the pools.
     */
    void clearPools();

    /**
     * Destroys resources used by the image provider.
     */
    void destroy();

}
