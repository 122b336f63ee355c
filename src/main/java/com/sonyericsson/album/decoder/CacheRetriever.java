package com.sonyericsson.album.decoder;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.MarkerOverlayItem;
import com.sonyericsson.album.util.SomcMediaType;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequestConfig;

/**
 * Helper class that forms a ImageRequest with config and item that can be issued to an ImageCache.
 */
public class CacheRetriever {

    /**
     * Static helpers only.
     */
    private CacheRetriever() { }

    /**
     * Retrieves an image from the ImageCache. This method wraps the image item with a configuration.
     *
     * @param imageCache The current ImageCache.
     * @param item The ImageItem to retrieve image for.
     * @param quality The wanted quality of the image.
     * @param listener The listener to be notified when image has been loaded.
     * @param object Used to identify the Requestor of the image retrieval.
     * @return the ImageRequestId for this retrieveImage action.
     * @see BitmapQuality The available qualities.
     * @see ImageCache.ImageListener
     */
    public static long retrieveImage(ImageCache imageCache, MarkerItem item, BitmapQuality quality,
            ImageCache.ImageListener listener, Object object) {
        // Marker items never force thumbnail caching and never use the HLS metadata variant.
        boolean forceCache = false;
        boolean isHlsItem = false;
        ImageRequestConfig config = BitmapOptionsManager.getThumbnailConfig(quality, forceCache, isHlsItem);
        // Returns the request id given by the ImageCache. The listener and request object travel
        // with the request.
        return imageCache.retrieveImage(new ImageRequestBuilder(item, config)
                .setImageListener(listener)
                .setRequestObject(object)
                .build());
    }

    /**
     * Retrieves an image from the ImageCache. This method wraps the image item with a configuration.
     *
     * @param imageCache The current ImageCache.
     * @param item The ImageItem to retrieve image for.
     * @param quality The wanted quality of the image.
     * @param listener The listener to be notified when image has been loaded.
     * @param object Used to identify the Requestor of the image retrieval.
     * @return the ImageRequestId for this retrieveImage action.
     * @see BitmapQuality The available qualities.
     * @see ImageCache.ImageListener
     */
    public static long retrieveImage(ImageCache imageCache, MarkerOverlayItem item, BitmapQuality quality,
            ImageCache.ImageListener listener, Object object) {
        boolean forceCache = false;
        boolean isHlsItem = false;
        ImageRequestConfig config = BitmapOptionsManager.getThumbnailConfig(quality, forceCache, isHlsItem);
        return imageCache.retrieveImage(new ImageRequestBuilder(item, config)
                .setImageListener(listener)
                .setRequestObject(object)
                .build());
    }

    /**
     * Retrieves an image from the ImageCache. This method wraps the image item with a configuration.
     *
     * @param imageCache The current ImageCache.
     * @param item The ImageItem to retrieve image for.
     * @param quality The wanted quality of the image.
     * @param listener The listener to be notified when image has been loaded.
     * @param object Used to identify the Requestor of the image retrieval.
     * @return the ImageRequestId for this retrieveImage action.
     * @see BitmapQuality The available qualities.
     * @see ImageCache.ImageListener
     */
    public static long retrieveImage(ImageCache imageCache, AlbumItem item, BitmapQuality quality,
                                        ImageCache.ImageListener listener, Object object) {
        // Non-local items force thumbnail caching, so remote content stays on disk once fetched.
        boolean forceCache = !item.isLocal();
        // Only highlight movies get a config that uses SOMC metadata.
        boolean isHlsItem = item.getSomcMediaType() == SomcMediaType.HIGHLIGHT_MOVIE;
        ImageRequestConfig config = BitmapOptionsManager.getThumbnailConfig(quality, forceCache, isHlsItem);
        return imageCache.retrieveImage(new ImageRequestBuilder(item, config)
                .setImageListener(listener)
                .setRequestObject(object)
                .build());
    }
}
