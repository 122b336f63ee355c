package com.sonyericsson.album.places.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.MarginLayoutParams;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.CacheRetriever;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Utils;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCache.ImageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MarkerOverlay is an overlay that shows markers on a maps MapView. It are intended
 * to be overlay clusters, illustrated by number together with some thumb image.<br>
 * In addition it handles clicks on the markers and have three states; NORMAL, PRESSED and
 * SELECTED, which are dependent on the how the markers has been pressed.
 *
 */
public class MarkerOverlay extends Overlay implements ImageListener {

    private static final int TRANSLATION_ANIMATION_LENGTH = 300;

    /**
     * Zoom level above which we won't draw markers that are outside of view extended
     * with one span.
     */
    private static final int MAX_ZOOM_OUT_LEVEL = 4;

    private final List<MarkerOverlayItem> mItems = new ArrayList<MarkerOverlayItem>();
    private final Point mScreenPt = new Point();
    private final Point mScreenTranslatePt = new Point();
    private final OverlayDimensions mDrawDimensions = new OverlayDimensions();
    private final OverlayDimensions mScreenDimensions = new OverlayDimensions();
    private final Rect mHitTestRect = new Rect();
    private final MarkerOverlayItem[] mHightLightItems = new MarkerOverlayItem[2];
    private final Rect mThumbDestRect = new Rect();
    private final AtomicInteger mItemListSize = new AtomicInteger();
    private final HashMap<Object, Long> mActiveRequests = new HashMap<Object, Long>();
    private final ImageListener mDecoderListener;
    private final Context mContext;
    private final int mMissingMarkerResource;
    private final int mMissingSelectedMarkerResource;
    private final ImageCache mDecoder;
    private final LruCache<Long, Bitmap> mBitmapCache;
    private final Bitmap[] PINS;
    private final Bitmap BADGE;
    private final int PIN_HEIGHT;
    private final int PIN_WIDTH;
    private final Bitmap mVideoOverlay;
    private final BitmapQuality THUMB_DIMENSION;
    private final Paint TEXT_PAINT;
    private final TranslateAnimation mTranslation;
    private final MarginLayoutParams mMarkerBitmapMargins;
    private final MarginLayoutParams mBadgeMargins;
    private final MarginLayoutParams mBadgeTextMargins;
    private final int mThumbLeft;
    private final int mThumbRight;
    private final int mThumbTop;
    private final int mThumbBottom;
    private int mZoomLevel;
    private OverlayListener mListener;
    private boolean mDoIntroAnimation;
    private OnOverlayGestureListener mGestureListener;
    private GestureDetector mGestureDetector;
    private Bitmap mMissingMarker;
    private int mMissingVideoMarkerResource;
    private Bitmap mMissingVideoMarker;
    private Bitmap mMissingSelectedMarker;

    /**
     * Constructor which initializes the overlay with a given listener
     *
     * @param cacheThumbnails Thumbnail cache.
     * @param l Parent listener.
     * @param cache Bitmap cache.
     * @param zoomLevel Maps zoom level to initialize with.
     * @param thumbDimension Dimension bucket to fetch.
     * @param pin Pin image.
     * @param videoOverlay Video overlay.
     * @param badge Badge image.
     * @param markerBitmapMargins Margins for marker image.
     * @param badgeMargins Margins for badge image.
     * @param badgeTextMargins Margins for badge text.
     * @param textPaint Paint for badge text.
     * @param context Android context.
     * @param missingMarkerResource Missing media marker drawable resource id.
     * @param missingVideoMarkerResource Missing video marker drawable resource id.
     * @param missingSelectedMarkerResource Missing selected media marker drawable resource id.
     * @param pins Location pins.
     */
    public MarkerOverlay(ImageCache cacheThumbnails, ImageListener l, LruCache<Long, Bitmap> cache,
            int zoomLevel, BitmapQuality thumbDimension, Drawable pin, Bitmap videoOverlay,
            Bitmap badge, MarginLayoutParams markerBitmapMargins, MarginLayoutParams badgeMargins,
            MarginLayoutParams badgeTextMargins, Paint textPaint, Context context,
            int missingMarkerResource, int missingVideoMarkerResource,
            int missingSelectedMarkerResource,
            Bitmap... pins) {
        mDecoderListener = l;
        mContext = context;
        mMissingMarkerResource = missingMarkerResource;
        mMissingSelectedMarkerResource = missingSelectedMarkerResource;
        mDecoder = cacheThumbnails;
        mBitmapCache = cache;
        PIN_HEIGHT = pin.getIntrinsicHeight();
        PIN_WIDTH = pin.getIntrinsicWidth();
        PINS = pins;
        mVideoOverlay = videoOverlay;
        BADGE = badge;
        THUMB_DIMENSION = thumbDimension;
        TEXT_PAINT = textPaint;
        mZoomLevel = zoomLevel;
        mTranslation = new TranslateAnimation(TRANSLATION_ANIMATION_LENGTH, new Decelerator());
        mDoIntroAnimation = true;

        mGestureListener = new OnOverlayGestureListener();
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
        mGestureDetector.setOnDoubleTapListener(mGestureListener);

        mMarkerBitmapMargins = markerBitmapMargins;
        mBadgeMargins = badgeMargins;
        mBadgeTextMargins = badgeTextMargins;

        int markerWidth = PIN_HEIGHT - mMarkerBitmapMargins.topMargin
                - mMarkerBitmapMargins.bottomMargin;
        mThumbLeft = -markerWidth / 2 + mMarkerBitmapMargins.leftMargin;
        mThumbRight = mThumbLeft + markerWidth;
        mThumbTop = -PIN_HEIGHT + mMarkerBitmapMargins.topMargin;
        mThumbBottom = mThumbTop + markerWidth;
    }

    /**
     * Set the drawable resource for missing videos.
     *
     * @param drawableResourceId Drawable resource id.
     */
    public void setMissingVideoMarkerResource(int drawableResourceId) {
        mMissingVideoMarkerResource = drawableResourceId;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Must run before the bounds check below, which compares against this frame's visible
        // corners.
        resetScreenDimensions(mapView);
        int newZoom = mapView.getZoomLevel();
        // Any zoom change reports a cache miss with true. Otherwise, only panning past the
        // extended bounds last returned by getDrawDimensions reports one, with false.
        if (newZoom != mZoomLevel) {
            outsideCacheBounds(true);
            mZoomLevel = newZoom;
        } else if (mDrawDimensions.isSet() && !mDrawDimensions.contains(mScreenDimensions)) {
            outsideCacheBounds(false);
        }
        boolean invalidate = false;
        Projection projection = mapView.getProjection();
        int h = mapView.getHeight();
        int w = mapView.getWidth();
        // The early break below relies on sort() having ordered mItems north to south. Without
        // that order, markers after the first one below the screen are skipped.
        for (int i = 0; i < mItems.size(); i++) {
            MarkerOverlayItem item = mItems.get(i);
            projection.toPixels(item.getPoint(), mScreenPt);
            if (inViewport(mScreenPt.x, mScreenPt.y, w, h)) {
                int state = item.getState();
                switch (state) {
                    // PRESSED (1) and SELECTED (2) map to slots 0 and 1 of mHightLightItems. An
                    // item later in the list with the same state replaces the earlier one in its
                    // slot.
                    case MarkerOverlayItem.ITEM_STATE_PRESSED_MASK:
                    case MarkerOverlayItem.ITEM_STATE_SELECTED_MASK:
                        // Add to list of draw last items
                        mHightLightItems[state - 1] = item;
                        break;
                    default:
                        if (mTranslation.isAnimating()) {
                            // Translate either by introduction or by zooming
                            if (mDoIntroAnimation) {
                                // Translate all items from left side
                                mDoIntroAnimation = !mTranslation
                                        .translate(mScreenPt.x, 0, mScreenPt);
                                invalidate = true;
                            } else {
                                // Translate all items from former cluster point if not equal to
                                // point
                                GeoPoint formerPoint = item.getFormerClusterPoint();
                                // Items with no former cluster point, or that stayed at it, are
                                // drawn in place.
                                if (formerPoint != null && !formerPoint.equals(item.getPoint())) {
                                    projection.toPixels(item.getFormerClusterPoint(),
                                            mScreenTranslatePt);
                                    mTranslation.translate(mScreenTranslatePt, mScreenPt);
                                    invalidate = true;
                                }
                            }
                        }
                        drawItem(canvas, item, state, mScreenPt.x, mScreenPt.y);
                        break;
                }
            } else if (!isBelowViewport(mScreenPt.y, h)) {
                // Item below screen, all following items are further down
                break;
            }
        }
        // Drawn after the loop so pressed and selected markers cover normal ones. This also
        // empties the slots.
        drawHighlightItems(canvas, projection);
        // Redraw while any item was translated this frame, so the animation advances.
        if (invalidate) {
            mapView.invalidate();
        }
    }

    private void drawHighlightItems(Canvas canvas, Projection projection) {
        // Slot 0 (pressed) is drawn before slot 1 (selected), so a selected marker covers a
        // pressed one.
        for (int i = 0; i < mHightLightItems.length; ++i) {
            MarkerOverlayItem item = mHightLightItems[i];
            if (item != null) {
                projection.toPixels(item.getPoint(), mScreenPt);
                drawItem(canvas, item, item.getState(), mScreenPt.x, mScreenPt.y);
            }
            // Clear for next turn
            mHightLightItems[i] = null;
        }
    }

    /**
     * Releases overlays resources and should be called on Activity's
     * onDestroy().
     */
    public void destroy() {
        // After this, no listener callbacks run. onTouchEvent must not be called again, because
        // the detector is gone.
        mGestureDetector.setOnDoubleTapListener(null);
        mGestureDetector = null;
        mGestureListener = null;
        mListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // The gesture callbacks take the projection from this map view, so it is set before each
        // event.
        mGestureListener.setMapView(mapView);
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Updates the map view zoom level to be able to know what events should be fired
     *
     * @param zoomLevel the new zoom level
     */
    public void setZoomLevel(int zoomLevel) {
        // Matching the map's zoom here keeps the next draw from reporting that zoom change through
        // onOutsideCacheBounds(true).
        mZoomLevel = zoomLevel;
    }

    /**
     * Remove any items added to this overlay.
     */
    public void clear() {
        mItems.clear();
    }

    /**
     * Registers a listener to be called when the user interact with the overlay items
     *
     * @param listener the listener
     */
    public void setOverlayListener(OverlayListener listener) {
        mListener = listener;
    }

    /**
     * Sorts the overlay for latitude in descending order. This gives a better visual experience
     * since the appearance of markers are then done top down.
     */
    public void sort() {
        // This order also sets draw order: southern markers are drawn later and cover northern
        // ones. getHit searches from the end for the same reason.
        Collections.sort(mItems, COMPARATOR_LATITUDE_DESC);
    }

    /**
     * Add an item to this overlay.
     *
     * @param item Item to add.
     */
    public void addItem(MarkerOverlayItem item) {
        mItems.add(item);
    }

    /**
     * Call this method to animate new markers at next draw.
     */
    public void animateOnNextDraw() {
        // Only restarts mTranslation. Once the intro has finished, items move from their former
        // cluster points.
        mTranslation.reset();
    }

    /**
     * Gets the draw dimensions currently used by the draw() method. This may be other than the
     * current visible dimensions of the overlay.
     *
     * @param mapView the mapView that contains the overlay
     * @return the extended view bounds currently used by draw()
     */
    public synchronized OverlayDimensions getDrawDimensions(MapView mapView) {
        // When the view crosses the date line, or is zoomed out below MAX_ZOOM_OUT_LEVEL, the
        // whole world is used instead of an extended box.
        if (mScreenDimensions.isCrossingDateLine() || mZoomLevel < MAX_ZOOM_OUT_LEVEL) {
            mDrawDimensions.setWorldDimensions();
        } else {
            // Each bound is pushed out by one span, giving three spans per axis. For example, N
            // 60e6, S 50e6, W 10e6 and E 20e6 give N 70e6, S 40e6, W 0 and E 30e6. lonDelta is
            // negative here.
            int latDelta = mScreenDimensions.NORTH - mScreenDimensions.SOUTH;
            int lonDelta = mScreenDimensions.WEST - mScreenDimensions.EAST;
            mDrawDimensions.NORTH = mScreenDimensions.NORTH + latDelta;
            mDrawDimensions.SOUTH = mScreenDimensions.SOUTH - latDelta;
            mDrawDimensions.WEST = mScreenDimensions.WEST + lonDelta;
            mDrawDimensions.EAST = mScreenDimensions.EAST - lonDelta;
        }
        return mDrawDimensions;
    }

    /**
     * Clear NORMAL, PRESSED or SELECTED states on the maps markers
     *
     * @param states States to clear ({@value MarkerOverlayItem#ITEM_STATE_NORMAL_MASK},
     *            {@value MarkerOverlayItem#ITEM_STATE_PRESSED_MASK} and
     *            {@value MarkerOverlayItem#ITEM_STATE_SELECTED_MASK} are some of the values)
     *
     * @return true if any state was reset
     */
    public boolean clearState(int... states) {
        boolean didReset = false;
        for (MarkerOverlayItem item : mItems) {
            int state = item.getState();
            for (int newState : states) {
                // Any shared bit resets the item. NORMAL (0) never matches. A SELECTED item
                // without text reports 0 and is left alone.
                if ((newState & state) != 0) {
                    // setState(0) also saves the old state as former, so resetState can bring it
                    // back.
                    item.setState(0);
                    didReset = true;
                    break;
                }
            }
        }

        return didReset;
    }

    private void outsideCacheBounds(boolean cacheDraw) {
        if (mListener != null) {
            mListener.onOutsideCacheBounds(cacheDraw);
        }
    }

    /**
     * Resets the screen dimensions for further screen coordinate calculation.
     *
     * @param mapView MapView to reset dimensions from.
     */
    public void resetScreenDimensions(MapView mapView) {
        // Corners are in E6 units, meaning degrees times one million.
        GeoPoint NW = mapView.getProjection().fromPixels(mapView.getLeft(), mapView.getTop());
        GeoPoint SE = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
        mScreenDimensions.NORTH = NW.getLatitudeE6();
        mScreenDimensions.WEST = NW.getLongitudeE6();
        mScreenDimensions.SOUTH = SE.getLatitudeE6();
        mScreenDimensions.EAST = SE.getLongitudeE6();
    }

    private MarkerOverlayItem getHit(Projection p, int x, int y) {
        Point start = new Point();
        // Min access to items list, since underlying collection might change
        mItemListSize.set(mItems.size());
        // Later items are drawn over earlier ones, so searching from the end lets the visually
        // topmost marker win an overlap.
        for (int i = mItemListSize.get() - 1; i >= 0; i--) {
            MarkerOverlayItem item = mItems.get(i);
            p.toPixels(item.getPoint(), start);
            if (hitTest(x, y, start.x, start.y)) {
                return item;
            }
        }
        return null;
    }

    private boolean hitTest(int x, int y, int pX, int pY) {
        // Pin box anchored at its bottom centre. For example, a 40x60 pin at (100, 200) gives (80,
        // 140)-(120, 200). Rect.contains excludes the right and bottom edges.
        mHitTestRect.set(-PIN_WIDTH / 2, -PIN_HEIGHT, PIN_WIDTH / 2, 0);
        mHitTestRect.offset(pX, pY);
        return mHitTestRect.contains(x, y);
    }

    /**
     * hitItem is null only with NORMAL, which comes from a tap on empty map.
     */
    private void onTap(MarkerOverlayItem hitItem, int newState) {
        switch (newState) {
            case MarkerOverlayItem.ITEM_STATE_NORMAL_MASK:
                if (mListener != null) {
                    mListener.onSingleTap();
                }
                break;
            case MarkerOverlayItem.ITEM_STATE_PRESSED_MASK:
                // Only one item stays pressed at a time.
                clearState(MarkerOverlayItem.ITEM_STATE_PRESSED_MASK);
                break;
            case MarkerOverlayItem.ITEM_STATE_SELECTED_MASK:
                clearState(MarkerOverlayItem.ITEM_STATE_SELECTED_MASK);
                if (mListener != null && hitItem != null) {
                    mListener.onItemClicked(hitItem);
                }
                break;
            default:
                break;
        }
        // Set after the clearing above. Setting it first would let clearState reset the item just
        // tapped.
        if (hitItem != null) {
            hitItem.setState(newState);
        }
    }

    private void onItemLongPressed(MarkerOverlayItem hitItem) {
        // The long-pressed item is reset too, so it does not stay pressed from onDown.
        clearState(MarkerOverlayItem.ITEM_STATE_PRESSED_MASK,
                MarkerOverlayItem.ITEM_STATE_SELECTED_MASK);
        if (mListener != null) {
            mListener.onItemLongPressed(hitItem);
        }
    }

    private MarkerOverlayItem getItem(int state) {
        for (MarkerOverlayItem item : mItems) {
            // Returns the first match in list order. A mask of 0 never matches.
            if ((item.getState() & state) != 0) {
                return item;
            }
        }
        return null;
    }

    private boolean inViewport(int x, int y, int w, int h) {
        // Pins extend upward from their anchor. So x may reach half a pin past either side, and y
        // up to a pin height below the bottom. For example, h=800 and PIN_HEIGHT=60 accept 0 < y <
        // 860.
        return x > -PIN_WIDTH / 2 && x < w + PIN_WIDTH / 2 && y > 0 && y < h + PIN_HEIGHT;
    }

    private boolean isBelowViewport(int y, int h) {
        // True for anything not entirely below the view, including items above it. draw stops at
        // the first false.
        return y < h + PIN_HEIGHT;
    }

    /**
     * state indexes PINS directly, so PINS needs an entry for every state drawn: normal 0, pressed
     * 1, selected 2.
     */
    private void drawItem(Canvas canvas, MarkerOverlayItem hitItem, int state, int x, int y) {
        // Missing-media bitmaps are decoded on first use and then kept for the life of the
        // overlay.
        if (hitItem.getMediaMissing()) {
            // Use the missing media markers
            Bitmap missingMarker;
            // Videos get the video marker in every state. Only other media have a selected
            // variant.
            if (hitItem.getType().equals(MediaType.VIDEO)) {
                // Draw missing marker for a video
                if (mMissingVideoMarker == null) {
                    mMissingVideoMarker = BitmapFactory.decodeResource(mContext.getResources(),
                            mMissingVideoMarkerResource);
                }
                missingMarker = mMissingVideoMarker;
            } else if (state == MarkerOverlayItem.ITEM_STATE_SELECTED_MASK) {
                // Draw missing selected marker
                if (mMissingSelectedMarker == null) {
                    mMissingSelectedMarker = BitmapFactory.decodeResource(mContext.getResources(),
                            mMissingSelectedMarkerResource);
                }
                missingMarker = mMissingSelectedMarker;
            } else {
                // Draw normal missing marker
                if (mMissingMarker == null) {
                    mMissingMarker = BitmapFactory.decodeResource(mContext.getResources(),
                            mMissingMarkerResource);
                }
                missingMarker = mMissingMarker;
            }
            // Draw marker
            canvas.drawBitmap(missingMarker, x - PIN_WIDTH / 2, y - PIN_HEIGHT, null);
            // Draw video marker on top of marker if it is a video
            switch (hitItem.getType()) {
                case VIDEO:
                    // Centred on x horizontally, and half a pin above the anchor vertically,
                    // treating the overlay as square. For example, PIN_HEIGHT 80 and a 32 px
                    // overlay put its top at y-56.
                    float halfWidth = mVideoOverlay.getWidth() / 2f;
                    // Center on the marker
                    canvas.drawBitmap(
                            mVideoOverlay,
                            x - halfWidth,
                            y - (PIN_HEIGHT / 2f + halfWidth),
                            null);
                    break;
            }
        } else {
            // Draw pin
            canvas.drawBitmap(PINS[state], x - PIN_WIDTH / 2, y - PIN_HEIGHT, null);
            // Draw thumb
            String filePath = hitItem.getPath();
            // The key changes when the file is modified or rotated, so an older thumbnail is not
            // reused.
            long requestIdentity = Utils.calculateIdentity(
                    hitItem.getDateModified(),
                    hitItem.getRotation(),
                    filePath);
            Bitmap thumb = mBitmapCache.get(requestIdentity);
            // On a miss, only the pin is drawn this frame. The thumbnail appears on a later draw,
            // once mBitmapCache holds the key.
            if (thumb == null) {
                if (mDecoder != null) {
                    synchronized (mActiveRequests) {
                        // Keyed by item, so a repeated request for the same item replaces the
                        // stored id. With no decoder, nothing is recorded.
                        long requestId = CacheRetriever.retrieveImage(mDecoder, hitItem,
                                THUMB_DIMENSION, mDecoderListener, hitItem);
                        mActiveRequests.put(hitItem, requestId);
                    }
                }
            } else {
                // Draw bitmap
                mThumbDestRect.set(
                        mThumbLeft + x,
                        mThumbTop + y,
                        mThumbRight + x,
                        mThumbBottom + y);
                // A null source rect scales the whole thumbnail into the square computed in the
                // constructor.
                canvas.drawBitmap(thumb, null, mThumbDestRect, null);
                switch (hitItem.getType()) {
                    case VIDEO:
                        float halfWidth = mVideoOverlay.getWidth() / 2f;
                        // Center on the thumb
                        canvas.drawBitmap(mVideoOverlay, x - halfWidth, y - (PIN_HEIGHT / 2f
                                + halfWidth),
                                null);
                        break;
                    default:
                        // No action to take
                        break;
                }
            }
        }

        // Only markers with text get the badge and count. They are drawn last so they sit over the
        // marker.
        String text = hitItem.getText();
        if (text != null) {
            // Draw cluster pin
            canvas.drawBitmap(BADGE, x + mBadgeMargins.leftMargin, y - PIN_HEIGHT
                    + mBadgeMargins.topMargin, null);
            // Draw number on pin
            canvas.drawText(text, x + mBadgeTextMargins.leftMargin, y - PIN_HEIGHT
                    + mBadgeTextMargins.topMargin, TEXT_PAINT);
        }
    }

    /**
     * Cancel active thumbnail requests.
     */
    public void cancelRequests() {
        List<Long> requestIds;
        // Ids are copied and the map cleared under the lock, then cancelled outside it, so
        // callbacks locking mActiveRequests are not held up. With a null mDecoder the map is never
        // filled, so the loop does nothing.
        synchronized (mActiveRequests) {
            requestIds = new ArrayList<Long>(mActiveRequests.values());
            mActiveRequests.clear();
        }
        for (Long requestId : requestIds) {
            mDecoder.cancelRequest(requestId);
        }
    }

    @Override
    public void onImageRetrieveFail(ErrorInfo err, Object requestObject) {
        // Dropping the finished request keeps cancelRequests from cancelling it. The parent
        // listener is called outside the lock.
        synchronized (mActiveRequests) {
            mActiveRequests.remove(requestObject);
        }
        mDecoderListener.onImageRetrieveFail(err, requestObject);
    }

    @Override
    public void onImageRetrieveSuccess(DecodedImage decodedImage, Object requestObject) {
        synchronized (mActiveRequests) {
            mActiveRequests.remove(requestObject);
        }
        mDecoderListener.onImageRetrieveSuccess(decodedImage, requestObject);
    }

    private static final Comparator<MarkerOverlayItem> COMPARATOR_LATITUDE_DESC =
            new Comparator<MarkerOverlayItem>() {
                @Override
                public int compare(MarkerOverlayItem object1, MarkerOverlayItem object2) {
                    // E6 latitudes lie within plus or minus 90,000,000, so the difference fits an
                    // int without overflow. Northern items sort first.
                    return object2.getPoint().getLatitudeE6() - object1.getPoint().getLatitudeE6();
                }
            };

    /**
     * Listener for map gestures
     */
    private class OnOverlayGestureListener
            implements OnDoubleTapListener, OnGestureListener, OnTouchListener {
        private MapView mMapView;

        /**
         * Sets the map view on which the {@link MarkerOverlay} is added
         *
         * @param mapView {@link MapView} which is used
         */
        public void setMapView(MapView mapView) {
            mMapView = mapView;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in keeping the tapped pixel fixed. Returning true consumes the double tap.
            mMapView.getController().zoomInFixing((int)e.getX(), (int)e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Touch down on a marker shows it pressed. Returning false does not consume the event,
            // so the map still receives it.
            MarkerOverlayItem hitItem =
                    MarkerOverlay.this.getHit(mMapView.getProjection(), (int) e.getX(),
                            (int) e.getY());
            if (hitItem != null) {
                MarkerOverlay.this.onTap(hitItem, MarkerOverlayItem.ITEM_STATE_PRESSED_MASK);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            MarkerOverlayItem hitItem =
                    MarkerOverlay.this.getHit(mMapView.getProjection(), (int)e.getX(),
                            (int)e.getY());
            if (hitItem != null) {
                MarkerOverlay.this.onItemLongPressed(hitItem);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag after touch down undoes the press, restoring the state saved when it was
            // pressed.
            MarkerOverlayItem pressed =
                    MarkerOverlay.this.getItem(MarkerOverlayItem.ITEM_STATE_PRESSED_MASK);
            if (pressed != null) {
                pressed.resetState();
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // No action to take on show press
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            MarkerOverlayItem hitItem =
                    MarkerOverlay.this
                            .getHit(mMapView.getProjection(), (int) e.getX(), (int) e.getY());
            // A hit turns the pressed item selected. A miss reports onSingleTap and changes no
            // item.
            int state = hitItem != null ? MarkerOverlayItem.ITEM_STATE_SELECTED_MASK
                    : MarkerOverlayItem.ITEM_STATE_NORMAL_MASK;
            MarkerOverlay.this.onTap(hitItem, state);
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    }
}
