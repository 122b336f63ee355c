package com.sonyericsson.album.places.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;
import com.sonyericsson.album.util.MediaType;
import com.velnenor.picnic.DecodedImage;

/**
 * An image view that draws one media marker: the pin bitmap, an optional thumbnail, a video
 * overlay and badge text. Everything is drawn relative to an anchor point, which is the bottom
 * centre of the pin.
 */
public class MarkerOverlayView extends ImageView {

    private static final int CURRENT_POINT_ID = 0;
    private static final int FORMER_POINT_ID = 1;
    private static final int ORIGNAL_POINT_ID = 2;

    /**
     * Indexed by the *_POINT_ID constants. The former slot stays null until the first setPoint()
     * call, and the original slot is only written by the constructor.
     */
    private final GeoPoint[] mPoints = new GeoPoint[3];

    private final Point mScreenPt = new Point();
    private final Rect mThumbDestRect = new Rect();

    private final Context mContext;
    private final TranslateAnimation mTranslation;

    private ViewGroup.MarginLayoutParams mMarkerBitmapParams;
    private MediaType mType;

    private int mMarkerWidth;
    private int mMarkerHeight;

    private int mThumbLeft;
    private int mThumbRight;
    private int mThumbTop;
    private int mThumbBottom;

    private final long mDateModified;
    private final String mPath;
    private final String mMimeType;
    private final boolean mIsDrm;
    private final int mRotation;

    private DecodedImage mThumb;
    private Bitmap mMarker;
    private Bitmap mHightlightMarker;
    private Bitmap mBadge;
    private ViewGroup.MarginLayoutParams mBadgeParams;
    private ViewGroup.MarginLayoutParams mBadgeTextParams;

    private String mText;
    private Paint mTextPaint;

    private Bitmap mVideoOverlay;

    private boolean mUseHighlight;

    private int mMissingVideoMarkerResource;
    private int mMissingMarkerResource;
    private int mMissingHightlightMarkerResource;

    private Bitmap mMissingMarker;
    private Bitmap mMissingHightlightMarker;
    private Bitmap mMissingVideoMarker;
    private boolean mMediaMissing;

    /**
     * Creates a new empty overlay view.
     *
     * @param context The context to use.
     * @param current The marker's location.
     * @param item The representing marker item.
     */
    public MarkerOverlayView(Context context, GeoPoint current, MarkerItem item) {
        super(context);
        mContext = context;
        mType = item.getType();
        // Stopped right away so that nothing animates until animateOnNextDraw() resets the
        // translation.
        mTranslation = new TranslateAnimation(300, new Decelerator());
        mTranslation.stopAnimation();

        mDateModified = item.getDateModified();
        mPath = item.getPath();
        mRotation = item.getRotation();
        mMimeType = item.getMimeType();
        mIsDrm = item.isDrm();

        mPoints[ORIGNAL_POINT_ID] = item.getPoint();
        mPoints[CURRENT_POINT_ID] = current;
    }

    /**
     * Sets the overlay type.
     *
     * @param type The overlay type.
     */
    public void setType(MediaType type) {
        mType = type;
    }

    /**
     * Sets the marker bitmap margins.
     *
     * @param params The margin parameters.
     */
    public void setMarkerBitmapParams(ViewGroup.MarginLayoutParams params) {
        mMarkerBitmapParams = params;
    }

    /**
     * Returns the point that might be being edited, or viewed.
     *
     * @return The point.
     */
    public GeoPoint getCurrentPoint() {
        return mPoints[CURRENT_POINT_ID];
    }

    /**
     * Returns the file path.
     *
     * @return The file path.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Returns the date the file was modified.
     *
     * @return The date the file was modified.
     */
    public long getDateModified() {
        return mDateModified;
    }

    /**
     * Returns the file's mime type.
     *
     * @return The mime type.
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Checks if file is drm protected.
     *
     * @return True if drm protected, else false.
     */
    public boolean isDrm() {
        return mIsDrm;
    }

    /**
     * Returns the image's orientation.
     *
     * @return The orientation.
     */
    public int getOrientation() {
        return mRotation;
    }

    /**
     * A point counts as unset when it is null or when either coordinate is exactly 0. So a point
     * on the equator or the prime meridian is never used as an animation start.
     */
    private boolean isSet(GeoPoint point) {
        return point != null && point.getLatitudeE6() != 0 && point.getLongitudeE6() != 0;
    }

    /**
     * Returns the point originally set to be the point made through the {@link MarkerItem}s used
     * to initialize this overlay view.
     *
     * @return The original point.
     */
    public GeoPoint getOriginalPoint() {
        return mPoints[ORIGNAL_POINT_ID];
    }

    /**
     * Sets the point to the location to be viewed next. This will rotate the point back to be the
     * second latest to be viewed and dismiss the former point that been set.
     *
     * @param point The new point.
     */
    public void setPoint(GeoPoint point) {
        // The old current point must be copied to the former slot before it is overwritten,
        // because the translation animates from the former point.
        mPoints[FORMER_POINT_ID] = mPoints[CURRENT_POINT_ID];
        mPoints[CURRENT_POINT_ID] = point;
    }

    /**
     * Enabling translation animation on the next draw.
     */
    public void animateOnNextDraw() {
        mTranslation.reset();
    }

    /**
     * Sets a custom this overlay view's badge.
     *
     * @param badge The badge bitmap.
     * @param params The badge parameters.
     */
    public void setBadge(Bitmap badge, ViewGroup.MarginLayoutParams params) {
        mBadge = badge;
        mBadgeParams = params;
    }

    /**
     * Sets the markers used for default and highlighted displays.
     *
     * @param marker The default marker..
     * @param highlighted The highlighted marker.
     */
    public void setMarkers(Bitmap marker, Bitmap highlighted) {
        // setMarkerBitmapParams() must be called first, and marker must not be null. Only the
        // default marker's size is kept, so the highlighted and missing markers are drawn as if
        // they had the same size. The thumbnail is a square of side thumbBounds, placed relative
        // to the anchor. Example: height 100, top margin 10, bottom margin 30, left margin 4 give
        // a side of 60, left -26, right 34, top -90 and bottom -30.
        mMarker = marker;
        mHightlightMarker = highlighted;
        mMarkerWidth = mMarker.getWidth();
        mMarkerHeight = mMarker.getHeight();

        int thumbBounds = mMarkerHeight - mMarkerBitmapParams.topMargin
                - mMarkerBitmapParams.bottomMargin;

        mThumbLeft = -thumbBounds / 2 + mMarkerBitmapParams.leftMargin;
        mThumbRight = mThumbLeft + thumbBounds;
        mThumbTop = -mMarkerHeight + mMarkerBitmapParams.topMargin;
        mThumbBottom = mThumbTop + thumbBounds;
    }

    /**
     * Sets the resources for the missing marker to be used when encountering a missing media.
     *
     * @param def The default missing marker.
     * @param hightlight The missing highlight marker.
     */
    public void setMissingMarkerResources(int def, int hightlight) {
        mMissingMarkerResource = def;
        mMissingHightlightMarkerResource = hightlight;
    }

    /**
     * Sets the missing video marker resource to be used when encountering a missing media when the
     * media were a video.
     *
     * @param resource The missing video marker.
     */
    public void setMissingVideoMarkerResource(int resource) {
        mMissingVideoMarkerResource = resource;
    }

    /**
     * Should be set to true when this overlay has been selected, or else false.
     *
     * @param useHighlight True to enable the highlighted marker.
     */
    public void setUseHighlight(boolean useHighlight) {
        mUseHighlight = useHighlight;
    }

    /**
     * Sets a custom text paint for this overlay view's badge text.
     *
     * @param paint The paint.
     * @param margins The paint's margins.
     */
    public void setTextmargin(Paint paint, ViewGroup.MarginLayoutParams margins) {
        mTextPaint = paint;
        mBadgeTextParams = margins;
    }

    /**
     * Sets a custom text for this overlay view's badge text.
     *
     * @param text The text.
     */
    public void setText(String text) {
        mText = text;
    }

    /**
     * Sets the text for this overlay view's badge text, and sets the text's paint and margin. This
     * is the same as using {@link #setText(String)} and {@link #setTextmargin(Paint, MarginLayoutParams)}.
     *
     * @param text The text.
     * @param paint The paint.
     * @param margins The paint's margins.
     */
    public void setText(String text, Paint paint, ViewGroup.MarginLayoutParams margins) {
        mText = text;
        mTextPaint = paint;
        mBadgeTextParams = margins;
    }

    /**
     * Sets the overlay view's thumbnail image.
     *
     * @param image The resource image.
     */
    public void setThumb(DecodedImage image) {
        mThumb = image;
    }

    /**
     * Should be set to <b>true</b> if the media this overlay view represents can not be reached,
     * else <b>false</b>.
     *
     * @param missing True if the media this overlay view represents can not be reached.
     */
    public void setMediaMissing(boolean missing) {
        mMediaMissing = missing;
    }

    /**
     * Sets the this overlay view's video overlay.
     *
     * @param video The video overlay.
     */
    public void setVideoOverlay(Bitmap video) {
        mVideoOverlay = video;
    }

    /**
     * Plain view drawing passes a null projection, so the marker is anchored at the bottom centre
     * of this view instead of at a map location.
     */
    @SuppressLint("WrongCall")
    @Override
    public void draw(Canvas canvas) {
        onDraw(canvas, null);
    }

    /**
     * Needs setMarkerBitmapParams() and setMarkers() to have run. The natural size is the marker
     * plus its margins, capped under AT_MOST. Example: marker width 80, left margin 4, right
     * margin 0 and an AT_MOST size of 50 measure to 50.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                width = mMarkerBitmapParams.leftMargin + mMarkerWidth
                        + mMarkerBitmapParams.rightMargin;
                width = Math.min(MeasureSpec.getSize(widthMeasureSpec), width);
                break;
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                width = mMarkerBitmapParams.leftMargin + mMarkerWidth
                        + mMarkerBitmapParams.rightMargin;
                break;
            default:
                width = 0;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                height = mMarkerBitmapParams.topMargin + mMarkerHeight
                        + mMarkerBitmapParams.bottomMargin;
                height = Math.min(MeasureSpec.getSize(heightMeasureSpec), height);
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                height = mMarkerBitmapParams.topMargin + mMarkerHeight
                        + mMarkerBitmapParams.bottomMargin;
                break;
            default:
                height = 0;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Returns true only while the translation is running, so the caller can invalidate again and
     * get the next frame.
     */
    protected boolean onDraw(Canvas canvas, Projection projection) {
        boolean animating = false;

        if (projection != null) {
            projection.toPixels(mPoints[CURRENT_POINT_ID], mScreenPt);

            // The translation is given the former point's pixels as its start and mScreenPt as its
            // end, and mScreenPt is what gets drawn afterwards.
            if (isSet(mPoints[FORMER_POINT_ID]) && mTranslation.isAnimating()) {
                Point from = projection.toPixels(mPoints[FORMER_POINT_ID], null);
                mTranslation.translate(from, mScreenPt);
                animating = true;
            }
        } else {
            // Bottom centre of the measured view, so the pin's tip sits on the view's bottom edge.
            mScreenPt.set(getMeasuredWidth() / 2, getMeasuredHeight());
        }

        // Missing-media bitmaps are decoded on the first draw that needs them and then cached.
        // Their resource ids must be set before that draw. A video uses the video marker whether
        // or not highlight is on.
        if (mMediaMissing) {
            Bitmap marker;
            if (mType.equals(MediaType.VIDEO)) {
                if (mMissingVideoMarker == null) {
                    mMissingVideoMarker = BitmapFactory.decodeResource(mContext.getResources(),
                            mMissingVideoMarkerResource);
                }
                marker = mMissingVideoMarker;
            } else if (mUseHighlight) {
                if (mMissingHightlightMarker == null) {
                    mMissingHightlightMarker = BitmapFactory.decodeResource(
                            mContext.getResources(),
                            mMissingHightlightMarkerResource);
                }
                marker = mMissingHightlightMarker;
            } else {
                if (mMissingMarker == null) {
                    mMissingMarker = BitmapFactory.decodeResource(mContext.getResources(),
                            mMissingMarkerResource);
                }
                marker = mMissingMarker;
            }
            // The pin's bottom centre lands on the anchor. Example: anchor (200, 300) and a marker
            // of 80 by 100 draw from (160, 200).
            canvas.drawBitmap(marker, mScreenPt.x - mMarkerWidth / 2, mScreenPt.y - mMarkerHeight,
                    null);

            // Example: overlay width 40 and marker height 100 give offsets of 20 and 70, so the
            // overlay is drawn from (x - 20, y - 70).
            if (mType == MediaType.VIDEO && mVideoOverlay != null) {
                float overlayOffsetX = mVideoOverlay.getWidth() / 2.f;
                float overlayOffsetY = mVideoOverlay.getWidth() / 2.f + mMarkerHeight / 2.f;
                canvas.drawBitmap(mVideoOverlay, mScreenPt.x - overlayOffsetX, mScreenPt.y
                        - overlayOffsetY, null);
            }
        } else {
            Bitmap marker = mUseHighlight ? mHightlightMarker : mMarker;
            canvas.drawBitmap(marker, mScreenPt.x - mMarkerWidth / 2, mScreenPt.y - mMarkerHeight,
                    null);

            if (mThumb != null) {
                // The whole decoded thumbnail is scaled into the square that setMarkers()
                // computed.
                mThumbDestRect.set(mScreenPt.x + mThumbLeft, mScreenPt.y + mThumbTop, mScreenPt.x
                        + mThumbRight, mScreenPt.y + mThumbBottom);
                canvas.drawBitmap(mThumb.getData(), null, mThumbDestRect, null);
            }

            if (mType == MediaType.VIDEO && mVideoOverlay != null) {
                float overlayOffsetX = mVideoOverlay.getWidth() / 2.f;
                float overlayOffsetY = mVideoOverlay.getWidth() / 2.f + mMarkerHeight / 2.f;
                canvas.drawBitmap(mVideoOverlay, mScreenPt.x - overlayOffsetX, mScreenPt.y
                        - overlayOffsetY, null);
            }
        }

        // Badge text also needs setBadge() and a text paint with margins. Both offsets are
        // measured from the pin's top edge, which is the anchor y minus the marker height.
        if (mText != null) {
            canvas.drawBitmap(mBadge, mScreenPt.x + mBadgeParams.leftMargin, mScreenPt.y
                    - mMarkerHeight + mBadgeParams.topMargin, null);

            canvas.drawText(mText, mScreenPt.x + mBadgeTextParams.leftMargin, mScreenPt.y
                    - mMarkerHeight + mBadgeTextParams.topMargin, mTextPaint);
        }

        return animating;
    }
}
