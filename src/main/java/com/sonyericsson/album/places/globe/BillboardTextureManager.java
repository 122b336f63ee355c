/*
 * Turns marker items into textures for globe billboards by drawing one shared, off-screen marker
 * view into a bitmap. setTexture asks the image cache for a low-quality image. The listener posts
 * the success or failure onto the handler's thread. There changeBBTexture crops a square
 * thumbnail, or changeBBTextureToBroken draws the missing-media look, and either one sets the
 * rendered bitmap as the billboard's new texture. Both paths first configure the single view from
 * the marker storage, so they rely on running one at a time on that thread. pause and destroy set
 * a stopped flag that makes late results skip rendering, and start clears it.
 */
package com.sonyericsson.album.places.globe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;

import com.sonyericsson.album.R;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.CacheRetriever;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.MarkerOverlayItem;
import com.sonyericsson.album.places.overlay.MarkerOverlayView;
import com.sonyericsson.album.places.overlay.ResourceFactory;
import com.sonyericsson.album.places.storage.MarkerStorage;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenicx.textureutils.TextGenerator;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.imageio.DecodedImageFactory;

public class BillboardTextureManager {

    /**
     * The marker view used to render texture.
     */
    private final MarkerOverlayView mView;

    /**
     * The default marker bitmap.
     */
    private final Bitmap mDefMarkerBitmap;

    /**
     * The storage to collect marker items.
     */
    private final MarkerStorage mStorage;

    /**
     * The decoder used to retrieve the media.
     */
    private final ImageCache mDecoder;

    /**
     * Created on the constructing thread, so posted results run on that thread's looper; the cache
     * callbacks below hand their work over through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set by pause and destroy, cleared by start; while set, arriving images are not drawn, but
     * StartupLog still counts each item.
     */
    private boolean mStopped = false;

    /**
     * {@link ImageCache.ImageListener} that applies the retrieved image on the UI thread.
     */
    private final ImageCache.ImageListener mBitmapRequestListener = new ImageCache.ImageListener() {

        @Override
        public void onImageRetrieveSuccess(final DecodedImage decodedImage, Object obj) {
            // Only a BillboardObject cookie can be handled; results carrying any other object are
            // dropped.
            if (obj instanceof BillboardObject) {
                final BillboardObject bb = (BillboardObject) obj;
                // Posting runs the view rendering and texture swap on the handler's thread,
                // whatever thread the cache calls back on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeBBTexture(decodedImage, bb);
                    }
                });
            }
        }

        @Override
        public void onImageRetrieveFail(ErrorInfo errorInfo, Object obj) {
            if (obj instanceof BillboardObject) {
                final BillboardObject bb = (BillboardObject) obj;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeBBTextureToBroken(bb);
                    }
                });
            }
        }
    };

    private Context mContext;

    public BillboardTextureManager(Context context, MarkerStorage storage, ImageCache decoder) {
        mContext = context;
        mStorage = storage;
        mDecoder = decoder;

        // The view must exist before genDefMarkerBitmap runs, since that method renders it.
        mView = createMarkerView();
        mDefMarkerBitmap = genDefMarkerBitmap();
    }

    /**
     * Sets the {@link Texture} on the provided {@link BillboardObject}.
     * The texture is a bitmap retrieved through the image cache.
     *
     * @param item the marker item to retrieve the image for
     * @param o the billboard object
     */
    public void setTexture(MarkerItem item, BillboardObject o) {
        // The billboard is passed as the cookie; it comes back to mBitmapRequestListener and
        // selects which billboard receives the texture.
        CacheRetriever.retrieveImage(mDecoder,
                item,
                BitmapQuality.LOW,
                mBitmapRequestListener,
                o);
    }

    /**
     * Draws the marker with the missing-media flag set for media that failed to load, at the
     * view's measured size from createMarkerView.
     */
    public void changeBBTextureToBroken(BillboardObject o) {
        if (!mStopped) {
            modifyMarkerView(o);
            mView.setMediaMissing(true);
            Bitmap b = TextGenerator.renderView(mView, mView.getMeasuredWidth(),
                    mView.getMeasuredHeight());
            Texture texture = new Texture();
            texture.setBitmap(b);
            o.changeTexture(texture);
        }
        // Called even when stopped, so each requested item is still reported as loaded.
        StartupLog.onItemLoaded(o);
    }

    /**
     * Crops the decoded image to a centered square thumbnail, stores it on the billboard, and
     * renders the marker view with it as the new texture.
     */
    public void changeBBTexture(DecodedImage decodedImage, BillboardObject o) {
        if (!mStopped) {
            DecodedImage markerThumb;
            int bWidth = decodedImage.getWidth();
            int bHeight = decodedImage.getHeight();
            int offsetX = 0;
            int offsetY = 0;
            // Takes the centered square of the shorter side. A 400x300 image gives offsetX
            // (400-300)/2 = 50 and a 300x300 crop, and a 300x400 image gives offsetY 50. Equal
            // sides fall to the else branch with offset 0.
            if (bWidth > bHeight) {
                offsetX = (bWidth - bHeight) / 2;
                bWidth = bHeight;
            } else {
                offsetY = (bHeight - bWidth) / 2;
                bHeight = bWidth;
            }
            Bitmap thumb = Bitmap.createBitmap(
                    decodedImage.getData(), offsetX, offsetY, bWidth, bHeight);
            markerThumb = DecodedImageFactory.createDecodedImageFromBitmap(thumb);
            o.setThumb(markerThumb);
            modifyMarkerView(o);
            // Must reset the flag that the failure path sets to true, because the same view is
            // reused for every billboard.
            mView.setMediaMissing(false);
            mView.setThumb(markerThumb);
            Bitmap bitmap = TextGenerator.renderView(mView, mView.getMeasuredWidth(),
                    mView.getMeasuredHeight());
            Texture texture = new Texture();
            texture.setBitmap(bitmap);
            o.changeTexture(texture);
        } else {
            // When stopped the image is not used, so it is recycled here instead of being kept.
            decodedImage.recycle();
        }
        StartupLog.onItemLoaded(o);
    }

    /**
     * Creates the {@link MarkerOverlayView} that will be used to generate
     * the texture of the {@link BillboardObject}s.
     *
     * @return the new {@link MarkerOverlayView}
     */
    private MarkerOverlayView createMarkerView() {
        final Resources resources = mContext.getResources();

        // The placeholder MarkerItem is only needed to construct the view; every render later sets
        // text, type and highlight through modifyMarkerView.
        MarkerItem item = new MarkerItem(MediaType.IMAGE, 0, null, null, null, 0, 0l, 0l,
                null, false, null, 0, null, 0);
        MarkerOverlayView view = new MarkerOverlayView(mContext, null, item);

        ViewGroup.MarginLayoutParams textmargins = ResourceFactory.getGlobeBadgeTextMargins(resources);
        view.setTextmargin(ResourceFactory.getGlobeTextPaint(resources), textmargins);

        ViewGroup.MarginLayoutParams badgeMargins = ResourceFactory.getGlobeBadgeMargins(resources);
        view.setBadge(ResourceFactory.getGlobeBadge(resources), badgeMargins);

        final Bitmap overlayBitmap = ResourceFactory.getMapPinOverlay(resources);
        view.setVideoOverlay(overlayBitmap);

        ViewGroup.MarginLayoutParams bitmapMargins =
                ResourceFactory.getGlobeMarkerBitmapMargins(resources);
        view.setMarkerBitmapParams(bitmapMargins);

        // Marker modes: 0 is normal, 2 is highlighted.
        Bitmap normal = ResourceFactory.getGlobeMarker(resources, MarkerOverlayItem.ITEM_STATE_NORMAL_MASK);
        Bitmap highlight = ResourceFactory.getGlobeMarker(resources, MarkerOverlayItem.ITEM_STATE_SELECTED_MASK);
        view.setMarkers(normal, highlight);
        view.setMissingMarkerResources(
                R.drawable.globe_pin_picture_normal_broken,
                R.drawable.globe_pin_picture_selected_broken);
        view.setMissingVideoMarkerResource(R.drawable.globe_pin_video_broken);
        // Measuring with 0, 0 (UNSPECIFIED) lets the view choose its own size; every render uses
        // those measured dimensions.
        view.measure(0, 0);

        return view;
    }

    /**
     * Final modification to the view before rendering it as a bitmap
     *
     * @param o the billboard to modify
     */
    private void modifyMarkerView(BillboardObject o) {
        // A count above 1 becomes the badge text, so 5 items show "5"; one item or none clears the
        // text with null.
        int size = mStorage.getSize(o.getId());
        String text = null;
        if (size > 1) {
            text = String.valueOf(size);
        }
        mView.setText(text);

        MarkerItem curr = mStorage.getMarker(o.getId());
        // A missing marker falls back to MediaType.UNKNOWN, so setType never receives null.
        MediaType type = (curr != null) ? curr.getType() : MediaType.UNKNOWN;
        mView.setType(type);

        // State 1 means the billboard is highlighted.
        if (o.getState() == 1) {
            mView.setUseHighlight(true);
        } else {
            mView.setUseHighlight(false);
        }
    }

    /**
     * Renders the shared view with no thumbnail, giving the empty marker look; whatever text, type
     * and highlight the view holds at call time also appear in the result.
     */
    private Bitmap genDefMarkerBitmap() {
        mView.setThumb(null);
        return TextGenerator.renderView(mView, mView.getMeasuredWidth(),
                mView.getMeasuredHeight());
    }

    /**
     * Gets the default marker bitmap.
     *
     * @return the bitmap
     */
    public Bitmap getDefaultMarkerBitmap() {
        return mDefMarkerBitmap;
    }

    public void resume() {
        genDefMarkerBitmap();
    }

    public void start() {
        mStopped  = false;
    }

    /**
     * Unlike pause, this leaves pending handler posts in place; those still run but skip drawing
     * because the flag is set.
     */
    public void destroy() {
        mStopped = true;
        mContext = null;
    }

    /**
     * Removes every pending post, so results queued before the pause are dropped, including their
     * StartupLog reports.
     */
    public void pause() {
        mStopped  = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}
