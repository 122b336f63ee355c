package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.ImageRequestBuilder;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.util.MediaType;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.PicnicException;

/**
 * Requests thumbnails from the album cache at a quality picked per item, and cancels them by
 * request id.
 */
public class QualityImageDecoder implements RequestCancel {

    // Quality levels, used as indexes into the lookup tables.
    private static final int LOW_RES_QUALITY = 1;
    /**
     * The levels are 1, 3, 5 and 10 and index tables of size 11, so most slots stay empty.
     */
    private static final int LOWER_INTERNAL_QUALITY = 3;
    private static final int MID_RES_QUALITY = 5;
    private static final int HIGH_RES_QUALITY = 10;

    private ImageCache mDecoder;
    private final int[] mIncreasedQualityLookupTable;
    private final BitmapQuality[] mQualityLookupTable;

    /**
     * Create instance of QualityImageDecoder.
     *
     * @param context The context.
     */
    public QualityImageDecoder(Context context) {
        mDecoder = AlbumCache.getInstance(context);
        // Each level maps to the next higher one: 1 to 3, 3 to 5, 5 to 10, and 10 to 10. Other
        // indexes hold 0.
        mIncreasedQualityLookupTable = new int[HIGH_RES_QUALITY + 1];
        mIncreasedQualityLookupTable[LOW_RES_QUALITY] = 3;
        mIncreasedQualityLookupTable[LOWER_INTERNAL_QUALITY] = 5;
        mIncreasedQualityLookupTable[MID_RES_QUALITY] = HIGH_RES_QUALITY;
        mIncreasedQualityLookupTable[HIGH_RES_QUALITY] = HIGH_RES_QUALITY;

        // Indexes that are not a level stay null, and findBetterQuality skips them.
        mQualityLookupTable = new BitmapQuality[HIGH_RES_QUALITY + 1];
        mQualityLookupTable[LOW_RES_QUALITY] = BitmapQuality.LOW;
        mQualityLookupTable[LOWER_INTERNAL_QUALITY] = BitmapQuality.MEDIUM_LOW;
        mQualityLookupTable[MID_RES_QUALITY] = BitmapQuality.MEDIUM;
        mQualityLookupTable[HIGH_RES_QUALITY] = BitmapQuality.HIGH;
    }

    /**
     * Releases the decoder.
     */
    public void close() {
        // Both close and cancel throw IllegalStateException once the decoder is closed.
        checkIsOpen();

        mDecoder.close();
        mDecoder = null;
    }

    @Override
    public boolean cancel(long requestId) {
        checkIsOpen();

        return mDecoder.cancelRequest(requestId);
    }

    /**
     * Starts decoding next bitmap.
     *
     * @param url              Path to the image.
     * @param mediaStoreId     ID to use as cache key.
     * @param item             UiItem to decode.
     * @param selected         Need selected state.
     * @param resolvedRotation Image rotation
     * @param job              Current decode job.
     * @param resolvedMimeType Mime type of the image.
     * @param resolvedDrm      Whether the image is DRM protected.
     * @param needOrientation  Whether orientation is needed.
     * @param isContentUri     Whether the url is a content uri.
     * @param imageListener    Callback.
     */
    public void requestBitmap(String url, long mediaStoreId, UiItem item, boolean selected,
            int resolvedRotation, DecodeJob job, String resolvedMimeType, boolean resolvedDrm,
            boolean needOrientation, boolean isContentUri, ImageCache.ImageListener imageListener) {
        checkIsOpen();

        // The media store id is the cache key, so every quality of one item is found under the
        // same key.
        String cacheKey = Long.toString(mediaStoreId);
        int itemLowestQuality = item.getRequestedQuality();
        int itemHighestQuality = item.getMaxQuality();

        job.mItem = item;
        // Every request raises the item's content data version, and the job keeps that value as
        // its id.
        job.mJobId = item.increaseContentDataVersion();
        job.mRequestedQuality = itemLowestQuality;

        // For a video that asks for more than low or is selected, decoding runs at 5 and 10 is
        // recorded as requested. Rotation is never applied to videos.
        if (job.mMediaType == MediaType.VIDEO) {
            if (itemLowestQuality > LOW_RES_QUALITY || selected) {
                // Videos use medium quality unless only low quality is requested and not selected.
                itemLowestQuality = MID_RES_QUALITY;
                job.mRequestedQuality = HIGH_RES_QUALITY;
            }
            job.mUsedQuality = itemLowestQuality;
            resolvedRotation = -1;
        } else {
            // The selected boost applies only when more than low is asked for or the item's max is
            // low. Example: requested 1, max 5 gives no boost; requested 3, max 5 gives 5 and 10.
            selected &= itemLowestQuality > LOW_RES_QUALITY
                    || itemHighestQuality == LOW_RES_QUALITY;

            int itemCurrentQuality = selected
                    ? mIncreasedQualityLookupTable[itemLowestQuality] : itemLowestQuality;

            // Set highest requested quality for item that is at or above low.
            int highestQuality = selected
                    ? mIncreasedQualityLookupTable[itemHighestQuality] : itemHighestQuality;

            // The cache is searched only above low and only when a higher level is still allowed.
            if (itemLowestQuality > LOW_RES_QUALITY
                    && itemCurrentQuality < highestQuality) {
                // Check if decoded bitmap exist that has better quality then current quality.
                itemCurrentQuality = findBetterQuality(cacheKey, itemCurrentQuality, highestQuality);
            }
            job.mUsedQuality = itemCurrentQuality;
        }

        // Used quality must be one of the four levels to find an entry here.
        final BitmapQuality quality = mQualityLookupTable[job.mUsedQuality];

        final ImageRequestBuilder.RequestParameters requestParameters =
                new ImageRequestBuilder.RequestParameters(url, resolvedRotation)
                .setCacheKey(cacheKey)
                .setMimeType(resolvedMimeType)
                .setDrmProtected(resolvedDrm)
                .setRequestConfig(quality, needOrientation, isContentUri);

        ImageRequestBuilder requestBuilder = new ImageRequestBuilder(requestParameters)
                .setImageListener(imageListener)
                .setRequestObject(job);

        ImageRequest request = requestBuilder.build();
        long requestId = mDecoder.retrieveImage(request);
        // The item keeps this decoder and the id so it can cancel the request later.
        item.setRequestCancel(this, requestId);
    }

    private void checkIsOpen() {
        if (mDecoder == null) {
            throw new IllegalStateException("Decoder has already been closed.");
        }
    }

    /**
     * Find the best cached thumbnail quality for GUI.
     *
     * @param cacheKey       Item cache key.
     * @param lowestQuality  Minimum quality allowed.
     * @param highestQuality Maximum quality allowed.
     * @return Best quality for item.
     */
    private int findBetterQuality(final String cacheKey, int lowestQuality,
            final int highestQuality) {
        int selectedQuality = lowestQuality;
        CacheQuery cacheQuery = new CacheQuery.Builder().filterKey(cacheKey)
                .setInstant(true)
                .create();
        try {
            // Only the first image description for the key is checked. A failed query keeps the
            // lowest quality.
            CacheQueryResult cacheQueryResult = mDecoder.queryCache(cacheQuery);
            if (cacheQueryResult != null && cacheQueryResult.getNumImages() > 0) {
                CacheQueryResult.ImageDescription imageDescription = cacheQueryResult.getImage(0);

                // Walks down from the highest level and takes the first one cached. Example:
                // lowest 5, highest 10 checks 10, then passes the null slots 9 to 6.
                for (int quality = highestQuality; quality > lowestQuality; --quality) {
                    BitmapQuality bitmapQuality = mQualityLookupTable[quality];

                    if (bitmapQuality != null && hasQuality(imageDescription, bitmapQuality)) {
                        selectedQuality = quality;
                        break;
                    }
                }
            }
        } catch (PicnicException e) {
        }
        return selectedQuality;
    }

    /**
     * Check if quality is available.
     *
     * Will return true if a cached thumbnail has the max side of the quality.
     *
     * @param imageDescription The image description.
     * @param bitmapQuality    Quality asked for.
     * @return True if bitmap with quality exist, False otherwise.
     */
    private boolean hasQuality(CacheQueryResult.ImageDescription imageDescription,
            BitmapQuality bitmapQuality) {
        boolean hasQuality = false;
        ImageRequestConfig requestConfig =
                BitmapOptionsManager.getThumbnailConfig(bitmapQuality, false, false);
        // Only a thumbnail with exactly this max side counts; a larger one does not.
        int maxSide = Math.max(requestConfig.getWidth(), requestConfig.getHeight());

        int numThumbnails = imageDescription.getNumThumbnails();
        for (int i = 0; i < numThumbnails; ++i) {
            CacheQueryResult.Thumbnail thumbnail = imageDescription.getThumbnail(i);

            if (maxSide == Math.max(thumbnail.getWidth(), thumbnail.getHeight())) {
                // Found exact quality.
                hasQuality = true;
                break;
            }
        }
        return hasQuality;
    }

}
