/*
 * Coordinates the video player's views: a pager of per-track video surfaces, the screen layout
 * behind it, a scale indicator and a buffering icon. Touch input goes through GestureController,
 * whose callbacks land in mGestureControllerListener and become zoom, pan or page-change work
 * before being forwarded to the owner's Listener. mSurfaceView follows the current page and is
 * swapped by updateSurface when the page changes or when the current page's surface is created.
 * The new surface's holder is published through the shared Params object. init must run after
 * construction for paging and gesture work; destroy unwires listeners and drops view references,
 * and most methods return early when those references are null.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MAPIWrapper;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;
import com.sonyericsson.album.video.widget.CustomizedViewPager;
import com.sonyericsson.album.video.widget.ScaleIndicatorView;

/**
 * Holding all the views that used in Video player except Control frame view.
 * Responds to view touch event and update views.
 */
class PlayerViewsController {

    /**
     * Callbacks to the owner for gestures, page changes, surface creation and video size changes;
     * zoom and page events are reported alongside the view updates made here.
     */
    interface Listener {
        void onZoomStarted();
        void onZoomFinish();
        void onDoubleTap();
        void onScroll(float currentScreenScaleRate, float distanceX, float distanceY);
        void onSingleTapConfirmed(boolean zoomFitActivated, boolean videoCenterActivated);
        void onPagePositionChanged(int currentPage, SurfaceHolderWrapper surfaceHolder);
        void onPageScrolling();
        void onPageScrollStarted();
        void onPageScrollFinished();
        void onSurfaceCreated(boolean isCurrentPage);
        void onVideoSizeChanged(int width, int height);
        void onScaling(float scaleFactor, float focusX, float focusY);
        void onScaleEnd(float scaleFactor);
    }

    private final Listener mListener;
    private final VideoPlayerControllerWrapper mController;
    /**
     * Surface of the currently selected page; null until updateSurface adopts one, and replaced
     * whenever another page's surface becomes current.
     */
    private VideoSurfaceView mSurfaceView;
    /**
     * Requested stretch state, passed to every surface init and compared with the surface's actual
     * state in setStretchVideo and restoreStretchStatus.
     */
    private boolean mShouldStretchVideo;
    private PlayerPagerAdapter mPagerAdapter;
    private GestureController mGestureController;
    private CustomizedViewPager mViewPager;
    private RelativeLayout mScreenView;
    private ScaleIndicatorView mScaleIndicatorView;

    private View mRootView;
    private Activity mActivity;
    /**
     * While false, double taps are ignored and scrolls never pan the zoomed surface; it is also
     * passed as the second argument of onSingleTapConfirmed.
     */
    private boolean mIsObservePagerOnTouchStarted;
    /**
     * Shared slot for the current surface's holder: cleared whenever the current surface changes
     * or is destroyed, and set only once that surface reports it is created.
     */
    private final VideoPlayerControllerWrapper.Params mParamsToStoreSurface;
    /**
     * Surfaces are initialized with the negation of this flag as their fourth init argument.
     */
    private boolean mIsRemote;
    private ProgressBar mCenterBufferingIcon;

    /**
     * Fails fast with IllegalArgumentException if any argument is null; views are bound later in
     * init.
     */
    PlayerViewsController(Listener listener, VideoPlayerControllerWrapper controller,
            VideoPlayerControllerWrapper.Params paramsToStoreSurface) {

        if (listener == null || controller == null || paramsToStoreSurface == null) {
            throw new IllegalArgumentException("parameters cannot be null");
        }

        mListener = listener;
        mController = controller;
        mParamsToStoreSurface = paramsToStoreSurface;
    }

    /**
     * Expects rootView to contain the player fragment, scale indicator and pager ids, since the
     * casts and later calls rely on them.
     */
    void init(Activity activity, View rootView, boolean topBarsIsHidden) {
        if (activity == null || rootView == null) {
            throw new IllegalArgumentException("paramters cannot be null");
        }
        mActivity = activity;
        mRootView = rootView;
        mScreenView = (RelativeLayout) mRootView.findViewById(R.id.player_fragment);
        mScaleIndicatorView = (ScaleIndicatorView) mRootView.findViewById(
                R.id.player_scale_indicator);
        mGestureController = new GestureController(activity, mGestureControllerListener);
        // Pinch scaling stays off until setScalingEnable(true) is called, and is turned off again
        // whenever a surface is destroyed.
        mGestureController.setScalingEnable(false);

        mViewPager = (CustomizedViewPager) mRootView.findViewById(R.id.player_video_pager);
        mPagerAdapter = new PlayerPagerAdapter(activity, mViewPager, mVideoSurfaceListener,
                topBarsIsHidden);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setWillNotDraw(true);
        ViewPager.OnPageChangeListener pagerListener = mGestureController.getPagerListener();
        // From M on, the listener is added through the wrapper so destroy can remove it again;
        // older versions use the single-listener setter.
        if (DeviceProperty.isMOrLater()) {
            MAPIWrapper.addOnPageChangeListener(mViewPager, pagerListener);
        } else {
            mViewPager.setOnPageChangeListener(pagerListener);
        }
        mViewPager.setOnTouchListener(mGestureController.getOnTouchListener());
    }

    /**
     * Unwires in the order surface listener, pager, adapter, gesture controller, then drops view
     * references; every step is null-guarded, so a second call finds the fields null and skips
     * them. mSurfaceView itself keeps its reference.
     */
    void destroy() {
        if (mSurfaceView != null) {
            mSurfaceView.setSurfaceListener(null);
        }

        if (mViewPager != null) {
            if (DeviceProperty.isMOrLater() && mGestureController != null) {
                MAPIWrapper.removeOnPageChangeListener(mViewPager,
                        mGestureController.getPagerListener());
            }
            mViewPager.setAdapter(null);
            mViewPager.setOnTouchListener(null);
            mViewPager = null;
        }

        if (mPagerAdapter != null) {
            mPagerAdapter.destroy();
            mPagerAdapter = null;
        }

        if (mGestureController != null) {
            mGestureController.setCurrentPagePosition(-1);
            mGestureController = null;
        }

        mScaleIndicatorView = null;
        mScreenView = null;
        mRootView = null;
        mActivity = null;
    }

    /**
     * Prepares the Surface if it exists and is not initialized.
     * @return If the surface needed to be initialized.
     */
    boolean prepareSurfaceIfNecessary() {
        if (mSurfaceView != null) {
            if (!mSurfaceView.isInitialized()) {
                // Same arguments as the lazy init in updateSurface, so both paths configure
                // surfaces alike, including the size listener that forwards video size changes.
                mSurfaceView.init(mController,
                        mShouldStretchVideo, true, !mIsRemote, false, mVideoSizeChangeListener);
                return true;
            } else {
                mSurfaceView.updateController(mController);
            }
        }
        return false;
    }

    boolean hasSurface() {
        return mSurfaceView != null;
    }

    /**
     * Does nothing unless the surface allows stretching.
     */
    void toggleStretchVideo() {
        if (mSurfaceView != null && mSurfaceView.isStretchEnabled()) {
            mSurfaceView.toggleStretchVideo();
        }
    }

    /**
     * Resets zoom and the indicator first, while mSurfaceView is still set, then destroys the
     * surface but keeps the reference.
     */
    void destroySurface() {
        if (mSurfaceView != null) {
            resetVideoSurfaceView();
            mSurfaceView.destroy();
        }
    }

    void setScalingEnable(boolean isEnabled) {
        if (mGestureController == null) {
            Logger.w("setScalingEnable before init()");
            return;
        }
        mGestureController.setScalingEnable(isEnabled);
    }

    void setPageScrollEnable(boolean isEnabled) {
        if (mGestureController == null) {
            Logger.w("setPageScrollEnable before init()");
            return;
        }
        mGestureController.setPageScrollEnable(isEnabled);
    }

    /**
     * Toggles only when the actual state differs from the request: asking for true on a
     * stretch-enabled, unstretched surface makes isStreachable true and toggles. Without stretch
     * support neither test passes, but the preference is still stored for the next init.
     */
    void setStretchVideo(boolean shouldStretchVideo) {
        mShouldStretchVideo = shouldStretchVideo;
        if (mShouldStretchVideo && isStreachable() || !mShouldStretchVideo && isShrinkable()) {
            toggleStretchVideo();
        }
    }

    void setIsRemote(boolean isRemote) {
        mIsRemote = isRemote;
    }

    boolean isStreachable() {
        return mSurfaceView != null && mSurfaceView.isStretchEnabled()
                && !mSurfaceView.isVideoStretched();
    }

    boolean isShrinkable() {
        return mSurfaceView != null && mSurfaceView.isStretchEnabled()
                && mSurfaceView.isVideoStretched();
    }

    void setScaledIndicatorView(ScaleIndicatorView scaleIndicatorView) {
        mScaleIndicatorView = scaleIndicatorView;
    }

    ScaleIndicatorView getScaledIndicatorView() {
        return mScaleIndicatorView;
    }

    /**
     * Returns early before init or after destroy. Resets the gesture scale, then, if a surface
     * exists, its zoom and the indicator, and reports onZoomFinish.
     */
    void resetVideoSurfaceView() {
        if (!isInitialized()) {
            return;
        }
        mGestureController.resetScale();
        if (mSurfaceView != null) {
            mSurfaceView.resetZoom();
            mScaleIndicatorView.reset();
            mListener.onZoomFinish();
        }
    }

    /**
     * True means the surface is not zooming, so a double tap zooms to fit; false makes the double
     * tap reset instead.
     */
    private boolean needZoomFit() {
        if (isInitialized() && mSurfaceView != null) {
            return !mSurfaceView.isZooming();
        }
        return false;
    }

    void setSubtitleViewVisibility(boolean shouldBeVisible) {
        if (mSurfaceView != null) {
            mSurfaceView.setSubtitleViewVisibility(shouldBeVisible);
        }
    }

    /**
     * Captures the actual stretch state so restoreStretchStatus can reapply it, for example to a
     * surface adopted later.
     */
    void storeStretchStatus() {
        mShouldStretchVideo = isVideoStretched();
    }

    void restoreStretchStatus() {
        if (mShouldStretchVideo && isStreachable() || !mShouldStretchVideo && isShrinkable()) {
            toggleStretchVideo();
        }
    }

    /**
     * Enables double-tap zoom and panning of a zoomed surface.
     */
    void startObservePagerOnTouch() {
        mIsObservePagerOnTouchStarted = true;
    }

    void stopObservePagerOnTouch() {
        mIsObservePagerOnTouchStarted = false;
    }

    /**
     * Ignored before init or with null metadata. Example: 5 tracks, track number 2, gesture
     * position 1: the adapter gets 5 pages, the position becomes 2, the pager moves, and page 2's
     * surface is adopted if it is not already current.
     */
    void moveCurrentPagePosition(VideoMetadata metadata) {
        if (isInitialized() && metadata != null) {
            mPagerAdapter.setNumOfPages(metadata.getNumOfAllTracks());
            int nextPosition = metadata.getTrackNumber();
            if (mGestureController.getCurrentPagePosition() != nextPosition) {
                mGestureController.setCurrentPagePosition(nextPosition);
                mPagerAdapter.moveCurrentPositionTo(nextPosition);
                VideoSurfaceView nextSurfaceView = mPagerAdapter
                        .getVideoSurfaceView(nextPosition);
                if (nextSurfaceView != mSurfaceView) {
                    updateSurface(nextSurfaceView, nextPosition);
                }
            }
        }
    }

    boolean isVideoStretched() {
        if (mSurfaceView != null) {
            return mSurfaceView.isVideoStretched();
        }
        return false;
    }

    void fitScreenToFullScreen() {
        calcAndUpdateScreenDimension(mSurfaceView);
    }

    void fitScreenToFullScreen(int position) {
        VideoSurfaceView nextSurface = mPagerAdapter.getVideoSurfaceView(position);
        calcAndUpdateScreenDimension(nextSurface);
    }

    /**
     * Skipped after destroy. Sizes the pager and the given surface to the full root view, with
     * sides chosen by orientation.
     */
    private void calcAndUpdateScreenDimension(VideoSurfaceView surfaceView) {
        if (mRootView == null) {
            return;
        }
        Context context = mRootView.getContext();
        int configRotation = context.getResources().getConfiguration().orientation;
        int width = calcSurfaceViewWidthFromRootView(configRotation,
                mRootView.getWidth(), mRootView.getHeight());
        int height = calcSurfaceViewHeightFromRootView(configRotation,
                mRootView.getWidth(), mRootView.getHeight());
        updatePagerScreenDimension(width, height, surfaceView);

    }

    /**
     * Keeps the current scale but drops any pan: it reads the scale, resets everything, reapplies
     * the zoom with focus 0,0 and restores the gesture scale. mGestureController is read directly,
     * so init must have run.
     */
    void centeringVideoSurfaceView() {
        if (mSurfaceView == null) {
            return;
        }
        float currentScale = mGestureController.getScale();
        resetVideoSurfaceView();
        mSurfaceView.setZoom(currentScale, 0, 0);
        mGestureController.setScale(currentScale);
    }

    private boolean isInitialized() {
        return mActivity != null && mGestureController != null
                && mPagerAdapter != null && mViewPager != null;
    }

    /**
     * Scale exactly 1 only clears the indicator; any other scale refreshes it and reports
     * onZoomStarted. Returns whether a surface was there to zoom.
     */
    private boolean zoomSurface(float scaleFactor, float focusX, float focusY) {
        if (mSurfaceView == null) {
            return false;
        }
        mSurfaceView.setZoom(scaleFactor, focusX, focusY);
        if (scaleFactor == 1) {
            mScaleIndicatorView.reset();
        } else {
            setScaledIndicatorValues();
            mListener.onZoomStarted();
        }
        return true;
    }

    private void moveSurface(float distanceX, float distanceY) {
        if (mSurfaceView == null) {
            return;
        }
        mSurfaceView.move(distanceX, distanceY);
        setScaledIndicatorValues();
    }

    /**
     * Called when a pinch ends: back at scale 1 it does a full reset, including onZoomFinish;
     * otherwise the surface adjusts its position and the indicator is refreshed.
     */
    private void adjustScreenZoom(float currentScale) {
        if (mSurfaceView == null) {
            return;
        }
        if (currentScale == 1) {
            resetVideoSurfaceView();
        } else {
            mSurfaceView.adjustSurfaceViewLocationOnScreen();
            setScaledIndicatorValues();
        }
    }

    /**
     * Counts a panned surface at scale 1 as zooming too; onScroll uses this to decide whether a
     * drag pans.
     */
    private boolean isZooming() {
        if (mSurfaceView == null) {
            return false;
        }
        return mGestureController.getScale() != 1
                || mSurfaceView.getTranslationX() != 0
                        || mSurfaceView.getTranslationY() != 0;
    }

    void setScreenTransparent(boolean isTransparent) {
        if (mScreenView == null) {
            return;
        }
        if (isTransparent) {
            mScreenView.setBackground(null);
        } else {
            mScreenView.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Scales to fit width by default.
     */
    public void updateScreenDimensions(int width, int height) {
        updateScreenDimensions(width, height, true);
    }

    void updateScreenDimensions(int width, int height, boolean shouldScaleToFitWidth) {
        if (mViewPager != null) {
            // A fresh LayoutParams replaces the pager's current one, so layout rules set on the
            // old params are not carried over.
            LayoutParams params = new LayoutParams(width, height);
            mViewPager.setLayoutParams(params);
        }

        if (mSurfaceView != null) {
            mSurfaceView.updateScreenDimensions(width, height, shouldScaleToFitWidth);
        }
    }

    /**
     * Unlike updateScreenDimensions, edits the existing params, keeping their rules, and sizes the
     * surface passed in, which need not be the current one.
     */
    private void updatePagerScreenDimension(int width, int height,
            VideoSurfaceView nextSurface) {
        if (mViewPager == null || mScreenView == null || nextSurface == null) {
            return;
        }
        mScreenView.setBackground(null);
        LayoutParams pagerLayoutParams = (LayoutParams) mViewPager.getLayoutParams();
        pagerLayoutParams.height = height;
        pagerLayoutParams.width = width;
        mViewPager.requestLayout();

        nextSurface.updateScreenDimensions(width, height);
    }

    /**
     * Needs mRootView, mSurfaceView and mScaleIndicatorView set. Both rects are centred on the
     * origin, and the root rect is shifted against the pan. Example: surface 2160x3840 panned
     * +100,0 over a 1080x1920 root gives root rect (-640,-960,440,960) inside surface rect
     * (-1080,-1920,1080,1920).
     */
    private void setScaledIndicatorValues() {
        Context context = mRootView.getContext();
        int configRotation = context.getResources().getConfiguration().orientation;
        int rootViewWidth = calcSurfaceViewWidthFromRootView(configRotation,
                mRootView.getWidth(), mRootView.getHeight());
        int rootViewHeight = calcSurfaceViewHeightFromRootView(configRotation,
                mRootView.getWidth(), mRootView.getHeight());

        // The values that 100% means.
        RectF rootViewRect = new RectF(0, 0, rootViewWidth, rootViewHeight);

        // the SurfaceView when pinching.
        RectF surfaceViewRect = new RectF(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight());

        surfaceViewRect.offset(-surfaceViewRect.centerX(), -surfaceViewRect.centerY());
        rootViewRect.offset(-rootViewRect.centerX(), -rootViewRect.centerY());
        rootViewRect.offset(-mSurfaceView.getTranslationX(), -mSurfaceView.getTranslationY());

        // The indicator's coordinate space spans 0.75 of the surface size on each side of the
        // centre, so ±1620 by ±2880 in the example.
        mScaleIndicatorView.setCoordinateRect(-surfaceViewRect.width() * 0.75f,
                -surfaceViewRect.height() * 0.75f,
                surfaceViewRect.width() * 0.75f,
                surfaceViewRect.height() * 0.75f);
        mScaleIndicatorView.updateValues(rootViewRect, surfaceViewRect);
    }

    private void updateSurface(VideoSurfaceView nextSurface,
            int position) {
        // Cleared first so the shared holder never points at the outgoing surface; a null
        // nextSurface leaves it cleared and mSurfaceView null.
        mParamsToStoreSurface.setSurfaceHolder(null);
        changeSurface(nextSurface);

        if (nextSurface != null) {
            mPagerAdapter.showVideoSurfaceView(position);
            // Lazy init only when the player controller is available; a surface skipped here can
            // still be initialized later by prepareSurfaceIfNecessary.
            if (mSurfaceView != null && !mSurfaceView.isInitialized() && mController != null
                    && mController.isVideoPlayerControllerAvailable()) {
                mSurfaceView.init(mController,
                        mShouldStretchVideo, true, !mIsRemote, false, mVideoSizeChangeListener);
            }
            // The holder is published only if the surface already exists; otherwise
            // onSurfaceCreated calls updateSurface again once it does.
            if (mSurfaceView != null && mSurfaceView.isSurfaceCreated()) {
                mParamsToStoreSurface.setSurfaceHolder(mSurfaceView.getHolder());
            }
        }
    }

    // Change current selecting surface.
    private void changeSurface(VideoSurfaceView nextSurfaceView) {
        // An initialized outgoing surface is reset and destroyed; an uninitialized one is simply
        // replaced.
        if (mSurfaceView != null && mSurfaceView.isInitialized()) {
            resetVideoSurfaceView();
            mSurfaceView.destroy();
            mSurfaceView = null;
        }

        mSurfaceView = nextSurfaceView;
    }

    void setPagerFocusable(boolean isFocusable) {
        // mViewPager is used without a check, so this needs init and must not follow destroy.
        mViewPager.setFocusable(isFocusable);
    }

    View getPager() {
        return mViewPager;
    }

    private final GestureController.Listener mGestureControllerListener
            = new GestureController.Listener() {

        @Override
        public boolean onScaling(float scaleFactor, float focusX, float focusY) {
            mListener.onScaling(scaleFactor, focusX, focusY);
            return zoomSurface(scaleFactor, focusX, focusY);
        }

        @Override
        public void onScaleEnd(float currentScale) {
            adjustScreenZoom(currentScale);
            mListener.onScaleEnd(currentScale);
        }

        @Override
        public void onSingleTapConfirmed(boolean isChrome) {
            // Passes the gesture's flag first and the observe flag second.
            mListener.onSingleTapConfirmed(isChrome, mIsObservePagerOnTouchStarted);
        }

        // Toggles between zoom-to-fit and reset. When fitting, onZoomStarted comes before
        // onDoubleTap; when resetting, onDoubleTap comes before the reset and its onZoomFinish.
        @Override
        public void onDoubleTap() {
            if (!mIsObservePagerOnTouchStarted) {
                return;
            }
            if (needZoomFit()) {
                float zoomAdjustedScale = mSurfaceView.setZoomToFit();
                mGestureController.setScale(zoomAdjustedScale);
                mListener.onZoomStarted();
                mListener.onDoubleTap();
            } else {
                mListener.onDoubleTap();
                resetVideoSurfaceView();
            }
        }

        @Override
        public boolean onScroll(float currentScreenScaleRate, float distanceX, float distanceY) {
            if (isZooming() && mIsObservePagerOnTouchStarted) {
                mListener.onScroll(currentScreenScaleRate, distanceX, distanceY);
                moveSurface(distanceX, distanceY);
                return true;
            }
            return false;
        }

        @Override
        public boolean onPagePositionChanging(int currentPosition, int nextPosition) {
            VideoSurfaceView nextSurfaceView = mPagerAdapter
                    .getVideoSurfaceView(nextPosition);
            if (nextSurfaceView.equals(mSurfaceView)) {
                return false;
            }

            if (mSurfaceView != null) {
                mPagerAdapter.hideVideoSurfaceView(currentPosition);
            }
            SurfaceHolderWrapper wrapper = new SurfaceHolderWrapper(
                    nextSurfaceView.getHolder());
            mListener.onPagePositionChanged(nextPosition, wrapper);
            // Runs while mSurfaceView is still the outgoing surface, so a stretched one is shrunk
            // before it is swapped out.
            setStretchVideo(false);
            updateSurface(nextSurfaceView, nextPosition);
            return true;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            enableItem(position, positionOffset);
            enableItem(position + 1, positionOffset);

            mListener.onPageScrolling();
        }

        @Override
        public void onPageScrollStarted() {
            mListener.onPageScrollStarted();
        }

        @Override
        public void onPageScrollFinished() {
            mListener.onPageScrollFinished();
        }

        private void enableItem(int position, float positionOffset) {
            // Out-of-range positions, such as the next page after the last, are skipped, and only
            // an offset strictly between 0 and 1 enables an item.
            if (position < 0 || position >= mPagerAdapter.getCount()) {
                return;
            }
            if (0 < positionOffset && positionOffset < 1) {
                mPagerAdapter.enableItemView(position, true);
            }
        }

    };

    private final VideoSurfaceView.VideoSurfaceListener mVideoSurfaceListener
            = new VideoSurfaceView.VideoSurfaceListener() {

        @Override
        public void onSurfaceDestroyed(VideoSurfaceView videoSurfaceView) {
            if (mGestureController != null) {
                mGestureController.setScalingEnable(false);
            }
            if (videoSurfaceView == mSurfaceView) {
                mController.removeVideoDisplay(-1);
                mParamsToStoreSurface.setSurfaceHolder(null);
                resetVideoSurfaceView();
            }
        }

        @Override
        public void onSurfaceCreated(VideoSurfaceView videoSurfaceView) {
            boolean isCurrentPage = false;
            // Only the adapter's current surface, created while the pager is idle, is adopted;
            // otherwise the owner is told isCurrentPage false.
            if (mPagerAdapter.isCurrentSurfaceView(videoSurfaceView)
                    && mGestureController.isPagerScrollIdle()) {
                updateSurface(videoSurfaceView, mViewPager.getCurrentItem());
                isCurrentPage = true;
            }
            mListener.onSurfaceCreated(isCurrentPage);

        }

        @Override
        public void onSubtitleSurfaceCreated(VideoSurfaceView videoSurfaceView,
                boolean isVisible) {
        }
    };

    private final VideoSurfaceView.VideoSizeChangeListener mVideoSizeChangeListener =
            new VideoSurfaceView.VideoSizeChangeListener() {
        @Override
        public void onVideoSizeChanged(int width, int height) {
            mListener.onVideoSizeChanged(width, height);
        }
    };

    /**
     * Portrait takes the longer side as height and landscape the shorter. Example: portrait
     * 1920x1080 gives height 1920, as 1080x1920 would.
     */
    private int calcSurfaceViewHeightFromRootView(int configRotation, int viewWidth,
            int viewHeight) {
        boolean isHeightUsed;
        isHeightUsed = (configRotation == Configuration.ORIENTATION_PORTRAIT) ?
                viewWidth <= viewHeight : viewWidth >= viewHeight;
        return isHeightUsed ? viewHeight : viewWidth;
    }

    /**
     * Counterpart of the height rule: portrait 1920x1080 gives width 1080, so the result is still
     * 1080x1920 even if the root has not re-laid out.
     */
    private int calcSurfaceViewWidthFromRootView(int configRotation, int viewWidth,
            int viewHeight) {
        boolean isHeightUsed;
        isHeightUsed = (configRotation == Configuration.ORIENTATION_PORTRAIT) ?
                viewWidth >= viewHeight : viewWidth <= viewHeight;
        return isHeightUsed ? viewHeight : viewWidth;
    }

    void setCenterBufferingIconVisibility(int visibility) {
        if (mCenterBufferingIcon != null) {
            mCenterBufferingIcon.setVisibility(visibility);
        }
    }

    /**
     * A seamless call keeps the previously bound icon and its visibility; otherwise the icon is
     * rebound from control and hidden.
     */
    void setupCenterBufferingIcon(ViewGroup control, boolean isSeamlessCall) {
        if (!isSeamlessCall) {
            mCenterBufferingIcon = (ProgressBar) control.findViewById(R.id.buffering_icon);
            mCenterBufferingIcon.setVisibility(View.GONE);
        }
    }

    void showPlayerFrame() {
        if (mPagerAdapter != null) {
            mPagerAdapter.showPlayerFrame();
        }
    }

    void hidePlayerFrame() {
        if (mPagerAdapter != null) {
            mPagerAdapter.hidePlayerFrame();
        }
    }

    /**
     * Disables the pages on both sides of the current item, within bounds; onPageScrolled enables
     * them again during a page swipe.
     */
    void disableInvisiblePage() {
        if (mPagerAdapter == null || mViewPager == null) {
            return;
        }

        int position = mViewPager.getCurrentItem();
        if (position - 1 >= 0) {
            mPagerAdapter.enableItemView(position - 1, false);
        }
        if (position + 1 < mPagerAdapter.getCount()) {
            mPagerAdapter.enableItemView(position + 1, false);
        }
    }

    void setBackground() {
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.BLACK);
        }
    }

    void clearBackground() {
        if (mSurfaceView != null) {
            mSurfaceView.setBackground(null);
        }
    }

    /**
     * Null when no surface is current; otherwise the surface's width and height from its last
     * layout.
     */
    Point getCurrentSurfaceViewSize() {
        if (mSurfaceView == null) {
            return null;
        }
        Point surfaceViewSize = new Point();
        surfaceViewSize.x = mSurfaceView.getWidth();
        surfaceViewSize.y = mSurfaceView.getHeight();
        return surfaceViewSize;
    }

    /**
     * 0 signals that no surface is current.
     */
    double getCurrentVideoAspectRatio() {
        if (mSurfaceView == null) {
            return 0;
        }
        return mSurfaceView.getVideoAspectRatio();
    }

    void updateCurrentSurfaceViewSize(int width, int height) {
        if (mSurfaceView == null) {
            return;
        }
        mSurfaceView.updateSize(width, height);
    }

    void resetCurrentSurfaceViewSize() {
        if (mSurfaceView == null) {
            return;
        }
        mSurfaceView.resetSize();
    }
}
