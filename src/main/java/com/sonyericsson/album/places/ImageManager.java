package com.sonyericsson.album.places;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.LruCache;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.CacheRetriever;
import com.sonyericsson.album.decoder.PriorityRequestObject;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.util.ImageUtil;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.imageio.DecodedImageFactory;

/**
 * Handles decoding and caching of bitmaps.
 */
public class ImageManager {
    /**
     * GalleryAdapter pre-caches between CACHE_QUARTER (5) and CACHE_HALF (10) items ahead of or
     * behind the current position.
     */
    public static final int CACHE_HALF = 10;

    public static final int CACHE_QUARTER = CACHE_HALF / 2;

    private static final int CACHE_SIZE = 20;

    /**
     * Returned when the bitmap came from the memory cache; cancelImageRequest ignores it.
     */
    private static final long INVALID_REQUEST_ID = -1;

    /**
     * LruCache counts entries here, so up to 20 thumbnails are kept, keyed by identity.
     */
    private final LruCache<Long, Bitmap> mBitmapCache = new LruCache<Long, Bitmap>(CACHE_SIZE);

    private final Bitmap mVideoOverlay;

    private final Context mContext;

    private ImageCache mDecoder;

    /**
     * Results are posted to the UI thread through the Activity, so mContext must be an Activity or
     * the cast throws.
     */
    private final ImageCache.ImageListener mBitmapRequestListener = new ImageCache.ImageListener() {

        @Override
        public void onImageRetrieveSuccess(DecodedImage response, final Object cookie) {
            RequestJob requestJob = (RequestJob) cookie;
            DecodedImage thumbImage = response;

            // Non-square sources are cropped to a square to fill the square thumb view.
            if (response.getSourceWidth() != response.getSourceHeight()) {
                thumbImage = ImageUtil.cropToSquare(response);
            }
            if (requestJob.mMediaType == MediaType.VIDEO) {
                thumbImage = addVideoThumbOverlay(thumbImage);
            }
            CacheItem cache = new CacheItem(thumbImage, requestJob.mIdentity, requestJob.mMediaType);

            BitmapDisplayer bd = new BitmapDisplayer(cache, requestJob.mImageView, requestJob.mId);
            ((Activity) mContext).runOnUiThread(bd);
        }

        @Override
        public void onImageRetrieveFail(final ErrorInfo response, final Object cookie) {
            RequestJob requestJob = (RequestJob) cookie;
            // A failed decode still reaches the view, with a null bitmap, so a broken-thumbnail
            // placeholder for the media type replaces the loading image.
            CacheItem cache = new CacheItem(null, requestJob.mIdentity, requestJob.mMediaType);
            BitmapDisplayer bd = new BitmapDisplayer(cache, requestJob.mImageView, requestJob.mId);
            ((Activity) mContext).runOnUiThread(bd);
        }
    };

    /**
     * Constructor.
     *
     * @param videoOverlay Video overlay thumbnail.
     * @param context The context, must be an Activity as results are posted to its UI thread.
     * @param decoder the instance of the decoder.
     * @param bitmapQuality the quality to load images in.
     */
    public ImageManager(final Bitmap videoOverlay, final Context context, final ImageCache decoder,
            final BitmapQuality bitmapQuality) {
        mVideoOverlay = videoOverlay;
        mContext = context;
        mDecoder = decoder;
    }

    /**
     * Requests an image from {@link CacheRetriever}.
     *
     * @param item source wrapper for the image
     * @param bitmapQuality required quality for the image
     * @param decorView The image where the retrieved image should be added
     */
    public void displayImage(final MarkerItem item,
            final BitmapQuality bitmapQuality, final ImageView decorView) {

        int rotation = item.getRotation();

        // The key combines modification date, rotation and path, so an edited or rotated file gets
        // a new cache entry.
        long identity = Utils.calculateIdentity(item.getDateModified(),
                rotation, item.getPath());

        Bitmap cachedBitmap = mBitmapCache.get(identity);
        if (cachedBitmap != null) {
            decorView.setImageBitmap(cachedBitmap);
        } else {
            // The view's tag must already hold the item id as an Integer.
            RequestJob job = new RequestJob(identity, decorView, item.getType(), (Integer) decorView.getTag());
            CacheRetriever.retrieveImage(mDecoder, item, bitmapQuality, mBitmapRequestListener,
                    job);
            // A placeholder is shown until the decoded image is posted back.
            decorView.setImageResource(R.drawable.album_carusell_thumb);
        }
    }

    /**
     * This returns the request id for cancelImageRequest, or INVALID_REQUEST_ID when served from
     * cache. Unlike the MarkerItem overload, it sets no placeholder.
     */
    public long displayImage(AlbumItem albumItem, BitmapQuality bitmapQuality, ImageView decorView,
            int position) {
        int rotation = albumItem.getRotation();
        long identity = Utils.calculateIdentity(albumItem.getDateModified(),
                rotation, albumItem.getFileUri());

        Bitmap cachedBitmap = mBitmapCache.get(identity);
        if (cachedBitmap != null) {
            decorView.setImageBitmap(cachedBitmap);
            return INVALID_REQUEST_ID;
        } else {
            // The position is used as the request priority.
            RequestJob job = new RequestJob(identity, decorView, albumItem.getMediaType(),
                    (Integer) decorView.getTag(), position);
            return CacheRetriever.retrieveImage(mDecoder, albumItem, bitmapQuality, mBitmapRequestListener,
                    job);
        }
    }

    public void preCache(final MarkerItem item, int position,
            final BitmapQuality bitmapQuality) {
        int rotation = item.getRotation();

        long identity = Utils.calculateIdentity(item.getDateModified(),
                rotation, item.getPath());

        Bitmap cachedBitmap = mBitmapCache.get(identity);
        if (cachedBitmap == null) {
            // Pre-cache jobs carry no view; the item id stands in for the tag.
            RequestJob job = new RequestJob(identity, null, item.getType(), item.getId());
            CacheRetriever.retrieveImage(mDecoder, item, bitmapQuality, mBitmapRequestListener, job);
        }
    }

    /**
     * Clear all previous cached data.
     */
    public void release() {
        mBitmapCache.evictAll();
    }

    /**
     * Release the picnic implementation as it will hold the entire adapter in memory otherwise.
     */
    public void destroy() {
        mDecoder = null;
    }

    /**
     * Calls cancel request to interrupt the image request that is being handled by picnic. If it
     * doesn't exist nothing will happen.
     *
     * @param requestId The request that is coming from picnic, as they handle the request queue.
     */
    public void cancelImageRequest(long requestId) {
        if (requestId == INVALID_REQUEST_ID) {
            return;
        }
        mDecoder.cancelRequest(requestId);
    }

    /**
     * This draws the thumb into a new bitmap of the same size and config, then centers the video
     * overlay on it.
     */
    private DecodedImage addVideoThumbOverlay(DecodedImage thumbImage) {
        Bitmap withOverlay = Bitmap.createBitmap(thumbImage.getWidth(), thumbImage.getHeight(),
                thumbImage.getData().getConfig());
        Canvas canvas = new Canvas();
        canvas.setBitmap(withOverlay);
        canvas.drawBitmap(thumbImage.getData(), 0, 0, null);
        // The source bitmap is recycled here and must not be used after this line.
        thumbImage.recycle();

        float x = (withOverlay.getWidth() - mVideoOverlay.getWidth()) / 2.0f;
        // y reuses x, which centers the overlay only on a square thumb. For example, with a 90px
        // thumb and a 30px overlay, it is drawn at (30, 30).
        float y = x;
        canvas.drawBitmap(mVideoOverlay, x, y, null);
        return DecodedImageFactory.createDecodedImageFromBitmap(withOverlay);
    }

    /**
     * Runnable that sets a decoded bitmap in the view, if the view has not been reused.
     */
    private class BitmapDisplayer implements Runnable {
        CacheItem mCacheItem;

        ImageView mImageView;

        int mId;

        public BitmapDisplayer(CacheItem cacheItem, ImageView imageView, int id) {
            mCacheItem = cacheItem;
            mImageView = imageView;
            mId = id;
        }

        @Override
        public void run() {
            if (mImageView == null && mCacheItem.mBitmap != null) {
                mBitmapCache.put(mCacheItem.mIdentity, mCacheItem.mBitmap.getData());
            }
            // Results for a view whose tag changed belong to a recycled view and are discarded.
            if (mImageView == null || mId != (Integer) mImageView.getTag()) {
                /*
                 * ImageView has been reused for another imageData or it is null
                 */
                return;
            }
            if (mCacheItem.mBitmap != null) {
                /* add bitmap to cache and set value in ui */
                mBitmapCache.put(mCacheItem.mIdentity, mCacheItem.mBitmap.getData());
                mImageView.setImageBitmap(mCacheItem.mBitmap.getData());
            } else {
                if (mCacheItem.mType == MediaType.IMAGE) {
                    mImageView.setImageResource(R.drawable.album_carusell_image_broken_thumb);
                } else {
                    mImageView.setImageResource(R.drawable.album_carusell_video_broken_thumb);
                }
            }
        }

    }

    /**
     * Cacheitem that holds an Bitmap.
     */
    private static class CacheItem {
        public DecodedImage mBitmap;

        public long mIdentity;

        public MediaType mType;

        public CacheItem(DecodedImage bitmap, long identity, MediaType type) {
            mBitmap = bitmap;
            mIdentity = identity;
            mType = type;
        }
    }

    private static class RequestJob extends PriorityRequestObject {

        public ImageView mImageView;

        /** the id stored as tag on the requesting view */
        public int mId;

        public MediaType mMediaType;

        public long mIdentity;

        private int mPriority;

        public RequestJob(long identity, ImageView imageView, MediaType mediaType, int id) {
            // Jobs without an explicit priority use 2.
            this(identity, imageView, mediaType, id, 2);
        }

        public RequestJob(long identity, ImageView imageView, MediaType mediaType, int id,
                int priority) {
            mImageView = imageView;
            mMediaType = mediaType;
            mId = id;
            mIdentity = identity;
            mPriority = priority;
        }

        @Override
        protected int getRequestPriority() {
            return mPriority;
        }
    }
}
