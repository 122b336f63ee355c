/*
 * Shows video from a player controller on a SurfaceView, sizes the view to the video's aspect
 * ratio against the screen, and supports zoom and panning. The view becomes active only once init
 * has run and the surface has been created, in either order. Whichever of the two happens second
 * calls setupSurfaceView, which hands the surface to the controller, registers
 * mPlayerControllerListener and prepares an optional subtitle surface. Video sizes arrive through
 * that listener, and screen sizes arrive through surfaceChanged or updateScreenDimensions; both
 * paths end in adjustVideoSize, which rewrites the layout params that onMeasure then fits into the
 * parent's spec. destroy tears this down and clears mInitialized, so init may be called again.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.VideoRect;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListenerWrapper;

/**
 * Video surface view. Automatically scale video contents.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        SubtitleSurfaceHandler.Callback {

    /**
     * Video size changed listener.
     */
    public interface VideoSizeChangeListener {
        /**
         * Notifies when video size changed.
         *
         * @param width The width of the video.
         * @param height The height of the video.
         */
        void onVideoSizeChanged(int width, int height);
    }

    /**
     * Video surface listener.
     */
    public interface VideoSurfaceListener {
        /**
         * Surface created listener.
         *
         * @param surfaceView The instance of video surface which has been created.
         */
        void onSurfaceCreated(VideoSurfaceView surfaceView);

        /**
         * Surface destroyed listener.
         *
         * @param surfaceView The instance of video surface which has been destroyed.
         */
        void onSurfaceDestroyed(VideoSurfaceView surfaceView);

        /**
         * Callback of subtitle surface action.
         *
         * @param surfaceView The instance of video surface which has a subtitle.
         * @param created True when the subtitle surface is being prepared.
         *                False when the subtitle surface is being deleted.
         */
        void onSubtitleSurfaceCreated(VideoSurfaceView surfaceView, boolean created);
    }

    /**
     * Says which corner or side of the zoomed view lies on screen, and so which translation
     * adjustLocation applies; None means the view is left where it is.
     */
    private enum AdjustType {
        None, LeftTop, RightTop, LeftBottom, RightBottom, Left, Right, Center
    }

    private final Context mContext;

    private AdjustType mAdjustType;

    private VideoPlayerControllerWrapper mVideoPlayerController;

    private VideoSurfaceListener mSurfaceListener;

    private VideoSizeChangeListener mVideoSizeListener;

    private SubtitleSurfaceHandler mSubtitleSurfaceHandler;

    private boolean mSurfaceCreated;

    private boolean mIsError;

    private boolean mIsSubtitleEnabled;

    private boolean mInitialized;

    private boolean mStretchVideo;

    private boolean mAdjustForWidth;

    private boolean mIsPlayingOnDevice;

    private boolean mIsFitCrop;

    /**
     * Zero means the video size is unknown, and adjustVideoSize then collapses the layout to a 1x1
     * placeholder.
     */
    private int mVideoOriginalWidth;

    private int mVideoOriginalHeight;

    /**
     * Set by updateScreenDimensions; stays zero until the surface reports a size, so
     * mScreenAspectRatio starts at 0.
     */
    private int mScreenWidth;

    private int mScreenHeight;

    private double mVideoAspectRatio;

    private double mScreenAspectRatio;

    /**
     * Values above 1 make onMeasure use mMeasuredWidth and mMeasuredHeight instead of fitting the
     * parent spec.
     */
    private float mScale = 1f;

    /**
     * Zoomed size, computed in setZoom as layout size times mScale, rounded up; reset to 0 by
     * resetZoom.
     */
    private int mMeasuredWidth;

    private int mMeasuredHeight;

    /**
     * Translation queued for the next onLayout, which applies it in moveSurfaceViewIfNeed; -1
     * means nothing is queued.
     */
    private float mTranslationX = -1f;

    private float mTranslationY = -1f;

    /**
     * Feeds video sizes from the controller into recalculateAspectRatio and forwards them to
     * mVideoSizeListener; a playback error sets mIsError, which blocks later surfaceCreated calls.
     */
    private final VideoPlayerControllerListenerWrapper mPlayerControllerListener =
            new VideoPlayerControllerListenerWrapper() {

                @Override
                public void onVideoSizeChanged(int width, int height) {
                    recalculateAspectRatio(width, height);
                    if (mVideoSizeListener != null) {
                        mVideoSizeListener.onVideoSizeChanged(width, height);
                    }
                }

                @Override
                public void onPlaybackError(Bundle msg) {
                    mIsError = true;
                }

                @Override
                public void onPlaybackReady(VideoMetadata metadata, boolean hasSubtitle,
                        boolean hasClosedCaption, int maxRequestedWidth, int maxRequestedHeight) {
                    prepareSubtitleSurfaceView(hasSubtitle, hasClosedCaption);
                }

                @Override
                public void onRequestVideoSize(int width, int height) {
                    if (width == 0 || height == 0) {
                        // If the width or height is zero, skip the process
                        return;
                    }

                    // Unlike onVideoSizeChanged, zero sizes never reach this call, so a request
                    // cannot collapse the view to the placeholder.
                    recalculateAspectRatio(width, height);
                    if (mVideoSizeListener != null) {
                        mVideoSizeListener.onVideoSizeChanged(width, height);
                    }
                }
            };

    public VideoSurfaceView(Context context) {
        super(context);
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        mContext = context;

        // Registers for the holder callbacks so surfaceCreated, surfaceChanged and
        // surfaceDestroyed arrive at this view.
        getHolder().addCallback(this);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        mContext = context;

        getHolder().addCallback(this);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        mContext = context;

        getHolder().addCallback(this);
    }

    /**
     * Initializes this view with the player controller and display settings.
     *
     * @param playerWrapper video player wrapper
     * @param isFitCrop whether the video is scaled to fit with cropping
     * @param listener size changed listener
     */
    public void init(VideoPlayerControllerWrapper playerWrapper, boolean stretchVideo,
            boolean isSubtitleEnabled, boolean isPlayingOnDevice, boolean isFitCrop,
            VideoSizeChangeListener listener) {

        // Only one init is allowed per lifetime until destroy clears mInitialized.
        if (mInitialized) {
            throw new IllegalStateException("already initialized");
        }
        if (playerWrapper == null) {
            throw new IllegalArgumentException("PlayerController must not be null");
        }

        mVideoPlayerController = playerWrapper;
        mStretchVideo = stretchVideo;
        mIsPlayingOnDevice = isPlayingOnDevice;
        mIsSubtitleEnabled = isSubtitleEnabled;
        mIsFitCrop = isFitCrop;
        mVideoSizeListener = listener;

        // Set the scaling mode of the MediaPlayer
        if (mIsFitCrop) {
            mVideoPlayerController.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        } else {
            mVideoPlayerController.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
        // Must be set before arePlayConditionsReady, which reads it; if the surface already
        // exists, setup happens here, and otherwise surfaceCreated does it.
        mInitialized = true;

        if (arePlayConditionsReady()) {
            setupSurfaceView();
        }

        // For an external screen the view fills its parent; adjustVideoSize and updateSize return
        // early in this mode, so the MATCH_PARENT size stays.
        if (!mIsPlayingOnDevice) { // For external device screen
            // View screen color : Black
            setBackgroundColor(0xFF000000);
            resetVideoSize();
        }
    }

    /**
     * Releases the surface and subtitle resources of this view.
     */
    public void destroy() {
        if (!mInitialized) {
            return;
        }

        // Tears down the surface first so the controller display and listener are removed while
        // the controller reference is still held.
        teardownSurfaceView();
        mIsSubtitleEnabled = false;
        mInitialized = false;
    }

    /**
     * Change the video scale mode.
     */
    public void toggleStretchVideo() {
        // Ignored until the view is initialized and the surface exists; the flag only changes the
        // size in landscape without fit-crop.
        if (!arePlayConditionsReady()) {
            Logger.i("Already released, ignored.");
            return;
        }
        mStretchVideo = !mStretchVideo;

        adjustVideoSize();
    }

    /**
     * Returns current video scale mode.
     *
     * @return true if the video is in stretch.
     */
    public boolean isVideoStretched() {
        return mStretchVideo;
    }

    /**
     * Allow stretch
     */
    public boolean isStretchEnabled() {
        // Compares both ratios truncated to one decimal: a 1280x720 video (1.777 gives 17) on a
        // 1920x1080 screen (17) gives false, while a 4:3 video (13) gives true. It is also false
        // while the video size is unknown.
        return mVideoOriginalWidth != 0
                && (int) Math.abs(mScreenAspectRatio * 10) != (int) Math.abs(mVideoAspectRatio * 10);
    }

    /**
     * Ignored while the video size is unknown; requestLayout only schedules a pass, so the sizes
     * computed below are ready when onMeasure runs.
     */
    public void setZoom(float scale, float cX, float cY) {
        if (mVideoOriginalWidth == 0 || mVideoOriginalHeight == 0) {
            return;
        }
        mScale = scale;
        requestLayout();

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return;
        }
        int orgWidth = params.width;
        int orgHeight = params.height;

        // Check for 1x1(initial setting)
        if (orgWidth > 1 || orgHeight > 1) {
            mMeasuredWidth = (int) Math.ceil(orgWidth * mScale);
            mMeasuredHeight = (int) Math.ceil(orgHeight * mScale);
        }
    }

    /**
     * Clears the zoomed size and queues a zero translation, so the next layout puts the view back
     * at its origin unzoomed.
     */
    public void resetZoom() {
        mScale = 1f;
        mMeasuredWidth = 0;
        mMeasuredHeight = 0;

        mTranslationX = 0f;
        mTranslationY = 0f;
        requestLayout();
    }

    /**
     * Picks the scale at which the view covers the screen in both dimensions and returns the
     * resulting mScale.
     */
    public float setZoomToFit() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return mScale;
        }

        mTranslationX = 0f;
        mTranslationY = 0f;

        // Screen 1920x1080, params 1920x810 and mScale 1 give 1.0 and 1.333, so the larger value,
        // 1.333, is used.
        float widthSpec = mScale * mScreenWidth / params.width;
        float heightSpec = mScale * mScreenHeight / params.height;

        float scale = Math.max(widthSpec, heightSpec);
        // Scales above 4 are refused and the current scale is returned unchanged.
        if (scale > 4.0f) {
            return mScale;
        }

        setZoom(scale, 0, 0);

        return mScale;
    }

    /**
     * Change visibility of the subtitle view.
     */
    public void setSubtitleViewVisibility(boolean isVisible) {
        if (mSubtitleSurfaceHandler != null) {
            if (isVisible) {
                mSubtitleSurfaceHandler.setVisibility(VISIBLE);
            } else {
                mSubtitleSurfaceHandler.setVisibility(GONE);
            }
        }
    }

    /**
     * Calculates adjust type for this view.
     */
    private void calculateAdjustType() {
        // Uses the on-screen rectangle of the zoomed size, so the result depends on the current
        // zoom and screen position.
        VideoRect target = getVideoSurfaceViewPoint();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            calculateAdjustTypeForLandscape(target);
        } else {
            calculateAdjustTypeForPortrait(target);
        }
    }

    /**
     * Checks the corners in the order left-top, right-top, left-bottom, right-bottom, and the
     * first corner inside the screen bounds wins. If none is inside, the type stays Center, which
     * resets the translation.
     */
    private void calculateAdjustTypeForLandscape(VideoRect videoRect) {
        mAdjustType = AdjustType.Center;

        if (videoRect.getLeftTop().x >= 0 && videoRect.getLeftTop().x <= mScreenWidth
                && videoRect.getLeftTop().y >= 0 && videoRect.getLeftTop().y <= mScreenHeight) {
            mAdjustType = AdjustType.LeftTop;

        } else if (videoRect.getRightTop().x >= 0 && videoRect.getRightTop().x <= mScreenWidth
                && videoRect.getRightTop().y >= 0 && videoRect.getRightTop().y <= mScreenHeight) {
            mAdjustType = AdjustType.RightTop;

        } else if (videoRect.getLeftBottom().x >= 0 && videoRect.getLeftBottom().x <= mScreenWidth
                && videoRect.getLeftBottom().y >= 0 && videoRect.getLeftBottom().y <= mScreenHeight) {
            mAdjustType = AdjustType.LeftBottom;

        } else if (videoRect.getRightBottom().x >= 0 && videoRect.getRightBottom().x <= mScreenWidth
                && videoRect.getRightBottom().y >= 0
                && videoRect.getRightBottom().y <= mScreenHeight) {
            mAdjustType = AdjustType.RightBottom;
        }

        // When the zoomed rectangle overhangs the screen on all four sides, the view already
        // covers the screen and is not moved.
        if (AdjustType.Center.equals(mAdjustType) && videoRect.getLeftTop().x < 0
                && videoRect.getRightTop().x > mScreenWidth && videoRect.getLeftTop().y < 0
                && videoRect.getLeftBottom().y > mScreenHeight) {
            // not need to adjust
            mAdjustType = AdjustType.None;
        }
    }

    /**
     * Portrait only moves horizontally: Left when the left edge is right of the screen origin, and
     * Right when the right edge is inside the screen or negative.
     */
    private void calculateAdjustTypeForPortrait(VideoRect videoRect) {
        mAdjustType = AdjustType.None;

        if (videoRect.getLeftTop().x > 0) {
            mAdjustType = AdjustType.Left;

        } else if ((videoRect.getRightTop().x > 0 && videoRect.getRightTop().x < mScreenWidth)
                || videoRect.getRightTop().x < 0) {
            mAdjustType = AdjustType.Right;
        }
    }

    /**
     * The rectangle is built from mMeasuredWidth and mMeasuredHeight, not the layout params, so it
     * reflects the zoomed size.
     */
    private VideoRect getVideoSurfaceViewPoint() {
        int[] location = new int[2];
        getLocationOnScreen(location);

        return new VideoRect(new Rect(location[0], location[1], location[0]
                + mMeasuredWidth, location[1] + mMeasuredHeight));
    }

    /**
     * Moves SurfaceView if necessary.
     */
    public void adjustSurfaceViewLocationOnScreen() {
        calculateAdjustType();
        if (!AdjustType.None.equals(mAdjustType)) {
            adjustLocation();
        }
    }

    /**
     * The offset is half the difference between screen and zoomed size, rounded up; it is negative
     * when zoomed past the screen. With screen 1920 and zoomed width 2880 the offset is -480.
     */
    private void adjustLocation() {
        final float adjustX = (int) Math.ceil((mScreenWidth - mMeasuredWidth) / 2.0);
        final float adjustY = (int) Math.ceil((mScreenHeight - mMeasuredHeight) / 2.0);

        // The Left and Top cases use the absolute value, shifting right or down; the Right and
        // Bottom cases use the signed value, shifting left or up when zoomed past the screen.
        if (AdjustType.LeftTop.equals(mAdjustType)) {
            setTranslationX(Math.abs(adjustX));
            setTranslationY(Math.abs(adjustY));

        } else if (AdjustType.RightTop.equals(mAdjustType)) {
            setTranslationX(adjustX);
            setTranslationY(Math.abs(adjustY));

        } else if (AdjustType.LeftBottom.equals(mAdjustType)) {
            setTranslationX(Math.abs(adjustX));
            setTranslationY(adjustY);

        } else if (AdjustType.RightBottom.equals(mAdjustType)) {
            setTranslationX(adjustX);
            setTranslationY(adjustY);

        } else if (AdjustType.Left.equals(mAdjustType)) {
            setTranslationX(Math.abs(adjustX));
            setTranslationY(0.0f);

        } else if (AdjustType.Right.equals(mAdjustType)) {
            setTranslationX(adjustX);
            setTranslationY(0.0f);

        } else if (AdjustType.Center.equals(mAdjustType)) {
            setTranslationX(0.0f);
            setTranslationY(0.0f);
        }
    }

    /**
     * Moves the SurfaceView. This method is used for scrolling when the view has been zoomed.
     *
     * @param distanceX the distance in x direction
     * @param distanceY the distance in y direction
     */
    public void move(float distanceX, float distanceY) {
        // The target is the current translation minus the scroll distance, clamped to plus or
        // minus half the overflow of the zoomed size over the layout size. For a zoomed width of
        // 1620 and a layout width of 1080, the limit is 270, so a target of 400 becomes 270.
        final float currentX = getTranslationX();
        final float currentY = getTranslationY();
        float destX = currentX - distanceX;
        float destY = currentY - distanceY;

        ViewGroup.LayoutParams params = getLayoutParams();
        int diffX = mMeasuredWidth - params.width;
        int diffY = mMeasuredHeight - params.height;

        int adjustX = (int) Math.ceil((double) diffX / 2);
        int adjustY = (int) Math.ceil((double) diffY / 2);

        if (Math.abs(destX) > adjustX) {
            destX = (destX >= 0 ? adjustX : -adjustX);
        }

        if (Math.abs(destY) > adjustY) {
            destY = (destY >= 0 ? adjustY : -adjustY);
        }
        setTranslationX(destX);
        setTranslationY(destY);
    }

    /**
     * Measuring surface view.
     *
     * @param widthMeasureSpec using parent size.
     * @param heightMeasureSpec using parent size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default measuring is used before init, without layout params, and for the 1x1
        // placeholder.
        if (!mInitialized) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();

        if (params == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int orgWidth = params.width;
        int orgHeight = params.height;
        // Check for 1x1(initial setting)
        if (orgWidth <= 1 && orgHeight <= 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Check if zoom mode
        if (mScale > 1.0f) {
            setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // When the spec matches the current measured size, the default measure is used.
        if (width == getMeasuredWidth() && height == getMeasuredHeight()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Fits the layout-param ratio into the spec and records mAdjustForWidth, which
        // adjustVideoSize reads. With spec 1080x1920, params 1920x1080 and a video ratio of 1.78
        // (greater than 0.5625), the height becomes 1080*1080/1920, which is 607 after integer
        // division.
        if (width > 0 && height > 0) {
            mAdjustForWidth = (mVideoAspectRatio > ((double) width / height));

            if (mAdjustForWidth) {
                height = (width * orgHeight) / orgWidth;
            } else {
                width = (height * orgWidth) / orgHeight;
            }

        } else {
            // A spec with no positive size measures the view as 0x0.
            width = 0;
            height = 0;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Queued translations are applied only after layout, so they are not overwritten by the
        // layout pass.
        moveSurfaceViewIfNeed();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!mSurfaceCreated) {
            Logger.w("surfaceDestroyed has come before surfaceCreated!");
        }

        if (mSurfaceListener != null) {
            mSurfaceListener.onSurfaceDestroyed(VideoSurfaceView.this);
        }
        // Cleared so that teardownSurfaceView and updateController skip removeVideoDisplay for a
        // surface that no longer exists.
        mSurfaceCreated = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Duplicate creates are ignored. Once a playback error has set mIsError, it stays set, so
        // the surface is never marked created and surfaceChanged returns early.
        if (mSurfaceCreated) {
            Logger.w("surfaceCreated() is already called, just falls through");
            return;
        }

        if (mIsError) {
            return;
        }
        mSurfaceCreated = true;

        // The listener is told before setup, so it sees the surface before the controller is bound
        // to it.
        if (mSurfaceListener != null) {
            mSurfaceListener.onSurfaceCreated(VideoSurfaceView.this);
        }

        if (arePlayConditionsReady()) {
            setupSurfaceView();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!mSurfaceCreated) {
            Logger.e("Surface is already destroyed");
            return;
        }
        // The screen size is taken from the surface size, which also resizes the surface buffer.
        updateScreenDimensions(width, height);
    }

    /**
     * Called back by SubtitleSurfaceHandler; it reapplies the size and then reports the subtitle
     * surface as created.
     */
    @Override
    public void onSubtitleViewPrepared() {
        if (!arePlayConditionsReady()) {
            Logger.i("Controller is not available for now, ignored.");
            return;
        }
        adjustVideoSize();

        if (mSurfaceListener != null) {
            mSurfaceListener.onSubtitleSurfaceCreated(VideoSurfaceView.this, true);
        }
    }

    /**
     * Adjust video size to current stretch settings.
     */
    private void adjustVideoSize() {
        // Writes the wanted size into the layout params; onMeasure then fits these params into the
        // parent spec.
        if (getLayoutParams() == null) {
            return;
        }

        // Before init the view is painted black and sized anyway; after init, external-device mode
        // keeps MATCH_PARENT and stops here.
        if (!mInitialized) {
            // View screen color : Black
            setBackgroundColor(0xFF000000);
        } else if (!mIsPlayingOnDevice) {
            // For external device
            return;
        }

        int orientation = getResources().getConfiguration().orientation;

        // The old size is kept so that setLayoutParams and the subtitle resize run only on a real
        // change.
        final int width = getLayoutParams().width;
        final int height = getLayoutParams().height;
        // The 1x1 placeholder is the value that onMeasure and setZoom recognize as "no video size
        // yet".
        if (mVideoOriginalWidth == 0 || mVideoOriginalHeight == 0) {
            getLayoutParams().height = 1;
            getLayoutParams().width = 1;
        } else {
            // Aspect-fits the video unless fit-crop is on or stretch applies in landscape, in
            // which cases it fills the screen. A 4:3 video on 1920x1080 fits by height: 1080 tall
            // and round(1080*1.333) = 1440 wide.
            if (!mIsFitCrop && (!mStretchVideo || orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                if (mAdjustForWidth) {
                    getLayoutParams().width = mScreenWidth;
                    getLayoutParams().height = (int) Math
                            .round(mScreenWidth / mVideoAspectRatio);
                } else {
                    getLayoutParams().height = mScreenHeight;
                    getLayoutParams().width = (int) Math
                            .round(mScreenHeight * mVideoAspectRatio);
                }
            } else {
                getLayoutParams().height = mScreenHeight;
                getLayoutParams().width = mScreenWidth;
            }
        }

        if (width != getLayoutParams().width || height != getLayoutParams().height) {
            setLayoutParams(getLayoutParams());
            if (mSubtitleSurfaceHandler != null) {
                // Keeps the subtitle view the same size as the video view.
                mSubtitleSurfaceHandler.changeViewSize(getLayoutParams().width, getLayoutParams().height);
            }
        }
    }

    private void resetVideoSize() {
        final ViewGroup.LayoutParams param = getLayoutParams();
        if (param == null) {
            return;
        }
        // MATCH_PARENT lets the external-screen view fill its parent.
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(param);
    }

    /**
     * A zero dimension gives a ratio of 1, but the zero size is still stored, so adjustVideoSize
     * shows the placeholder.
     */
    private void calculateAspectRatio(int width, int height) {
        if (width == 0 || height == 0) {
            mVideoAspectRatio = 1;
        } else {
            mVideoAspectRatio = ((double) width / height);
        }

        mVideoOriginalWidth = width;
        mVideoOriginalHeight = height;

        // A video wider than the screen ratio is fitted by width, otherwise by height.
        mAdjustForWidth = (mVideoAspectRatio > mScreenAspectRatio);

        adjustVideoSize();
    }

    /**
     * Re-calculate aspect ratio.
     *
     * @param width  The candidate width.
     * @param height The candidate height.
     */
    private void recalculateAspectRatio(int width, int height) {
        // Recomputing only on a real change avoids repeated layout updates for the same size.
        boolean sizeChanged = mVideoOriginalWidth != width
                || mVideoOriginalHeight != height;
        if (sizeChanged) {
            calculateAspectRatio(width, height);
        }
    }

    /**
     * Updates screen dimensions and request re-layout.
     * Also this method changes the surface buffer size to fit the screen size.
     */
    public void updateScreenDimensions(int width, int height) {
        updateScreenDimensions(width, height, true);
    }

    /**
     * Updates screen dimensions and request re-layout.
     * Also this method changes the surface buffer size to fit the screen size
     * when setFixedSize is true.
     */
    void updateScreenDimensions(int width, int height, boolean setFixedSize) {
        // Zero sizes and unchanged sizes are ignored, so the buffer and layout are touched only on
        // a real change.
        if (width == 0 || height == 0) {
            return;
        }

        if (width == mScreenWidth && height == mScreenHeight) {
            return;
        }
        mScreenWidth = width;
        mScreenHeight = height;

        if (setFixedSize) {
            getHolder().setFixedSize(mScreenWidth, mScreenHeight);
        }
        mScreenAspectRatio = ((double) mScreenWidth / mScreenHeight);

        // Recomputes mAdjustForWidth against the new screen ratio using the stored video size.
        calculateAspectRatio(mVideoOriginalWidth, mVideoOriginalHeight);

        adjustVideoSize();
    }

    /**
     * Sets the view size directly when playing on the device.
     */
    public void updateSize(int width, int height) {

        // Only an initialized view playing on the device is resized; the external-screen mode
        // keeps filling its parent.
        final ViewGroup.LayoutParams param = getLayoutParams();
        if (param == null) {
            return;
        }

        if (!mInitialized) {
            return;
        } else if (!mIsPlayingOnDevice) {
            // Do nothing
            return;
        }

        if (width != param.width || height != param.height) {

            param.width = width;
            param.height = height;
            setLayoutParams(param);
            if (mSubtitleSurfaceHandler != null) {
                mSubtitleSurfaceHandler.changeViewSize(param.width, param.height);
            }
        }
    }

    /**
     * Reset the view size to the size calculated from the current settings.
     */
    public void resetSize() {
        adjustVideoSize();
    }

    public double getVideoAspectRatio() {
        return mVideoAspectRatio;
    }

    public double getScreenAspectRatio() {
        return mScreenAspectRatio;
    }

    private void setupSurfaceView() {
        // Any old subtitle handler is dropped so that a new one is built for the current
        // controller.
        if (mSubtitleSurfaceHandler != null) {
            mSubtitleSurfaceHandler.deleteSurface();
            mSubtitleSurfaceHandler.release();
            mSubtitleSurfaceHandler = null;
        }

        setVisibility(View.VISIBLE);
        SurfaceHolderWrapper holder = new SurfaceHolderWrapper(getHolder());
        // The same display id, -1, is passed to removeVideoDisplay in teardownSurfaceView and
        // updateController.
        mVideoPlayerController.setVideoDisplay(-1, holder);
        mVideoPlayerController.addListener(mPlayerControllerListener);

        mVideoPlayerController.requestVideoSize();

        prepareSubtitleSurfaceView(
                mVideoPlayerController.hasSubtitle(), mVideoPlayerController.hasClosedCaption());

        // The background is cleared for on-device playback so the video shows through; the
        // external-screen mode keeps black.
        if (mIsPlayingOnDevice) {
            // Reset background if local videos because videos will be displayed on the screen.
            setBackground(null);
        }
    }

    /**
     * Check whether this video should have a subtitle surface.
     * Will prepare/delete the subtitle surface as needed.
     */
    private void prepareSubtitleSurfaceView(boolean hasSubtitle, boolean hasClosedCaption) {
        // Creates the handler lazily, then either prepares a subtitle surface or deletes it,
        // depending on the setting and the available tracks.
        if (mVideoPlayerController == null) {
            return;
        }

        if (mSubtitleSurfaceHandler == null) {
            mSubtitleSurfaceHandler = new SubtitleSurfaceHandler(
                    mVideoPlayerController, this, isScreenCaptureAllowed(mVideoPlayerController));
        }

        if (mIsSubtitleEnabled && (hasSubtitle || hasClosedCaption)) {
            // The parent is cast to RelativeLayout, so the view must sit in one when a subtitle
            // surface is prepared.
            mSubtitleSurfaceHandler.prepareSurface(mContext, (RelativeLayout) this.getParent(),
                    hasSubtitle, hasClosedCaption);
        } else {
            deleteSubtitleSurfaceView();
        }

        if (mSubtitleSurfaceHandler != null) {
            ViewGroup.LayoutParams param = getLayoutParams();
            // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit sizes are passed on.
            if (param != null && param.width > 0 && param.height > 0) {
                // Give the subtitle view the current size of this view.
                mSubtitleSurfaceHandler.changeViewSize(
                        param.width, param.height);
            }
        }
    }

    /**
     * Relies on mSubtitleSurfaceHandler being set: prepareSubtitleSurfaceView creates it first,
     * and teardownSurfaceView checks it.
     */
    private void deleteSubtitleSurfaceView() {

        if (mVideoPlayerController == null) {
            return;
        }

        mSubtitleSurfaceHandler.deleteSurface();
        if (mSurfaceListener != null) {
            mSurfaceListener.onSubtitleSurfaceCreated(VideoSurfaceView.this, false);
        }
    }

    private void teardownSurfaceView() {
        if (mVideoPlayerController != null) {
            // The display is removed only while the surface exists; the listener is always
            // removed.
            if (mSurfaceCreated) {
                mVideoPlayerController.removeVideoDisplay(-1);
            }
            mVideoPlayerController.removeListener(mPlayerControllerListener);
        }

        // Clears the video size and zoom so the next setup starts from the placeholder size.
        mVideoOriginalWidth = 0;
        mVideoOriginalHeight = 0;
        mScale = 1f;

        if (mScreenWidth > 0 && mScreenHeight > 0) {
            getHolder().setFixedSize(mScreenWidth - 1, mScreenHeight - 1);
        }

        if (mSubtitleSurfaceHandler != null) {
            deleteSubtitleSurfaceView();
            mSubtitleSurfaceHandler.release();
            mSubtitleSurfaceHandler = null;
        }
        setBackgroundColor(0xFF000000); // View screen color : Black
    }

    /**
     * Applies a queued translation once and then clears it.
     */
    private void moveSurfaceViewIfNeed() {
        if (mTranslationX == -1f || mTranslationY == -1f) {
            return;
        }

        setTranslationX(mTranslationX);
        setTranslationY(mTranslationY);

        mTranslationX = -1f;
        mTranslationY = -1f;
    }

    public void setSurfaceListener(VideoSurfaceListener surfaceListener) {
        mSurfaceListener = surfaceListener;
    }

    /**
     * Both flags are required; init and surfaceCreated each check this, so the later of the two
     * runs the setup.
     */
    private boolean arePlayConditionsReady() {
        return mInitialized && mSurfaceCreated;
    }

    /**
     * Screen capture is allowed when there is no playlist seed or context.
     */
    private boolean isScreenCaptureAllowed(VideoPlayerControllerWrapper playerController) {
        PlaylistSeed seed = playerController.getPlaylistSeed();
        Context context = getContext();

        if (seed != null && context != null) {
            return seed.getParams().isScreenCaptureAllowed(context);
        }
        return true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    /**
     * The old controller is unbound only when a different one is passed; passing the same
     * controller again simply reruns setup if the view is ready.
     */
    public void updateController(VideoPlayerControllerWrapper controller) {
        if (!mInitialized) {
            throw new IllegalStateException("Not initialized yet");
        }
        if (mVideoPlayerController != null && mVideoPlayerController != controller) {
            if (mSurfaceCreated) {
                mVideoPlayerController.removeVideoDisplay(-1);
            }
            mVideoPlayerController.removeListener(mPlayerControllerListener);
        }
        mVideoPlayerController = controller;
        if (arePlayConditionsReady()) {
            setupSurfaceView();
        }
    }

    /**
     * Any scale other than 1 counts as zoomed, including values below 1.
     */
    public boolean isZooming() {
        return mScale != 1.0f;
    }
}
