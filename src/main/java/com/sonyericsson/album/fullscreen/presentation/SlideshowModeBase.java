package com.sonyericsson.album.fullscreen.presentation;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.util.WindowUtils;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;

/*******************************************************************************
 * Base class for simple presentation modes.
 */
public abstract class SlideshowModeBase extends Handler implements
        SelfRunningMode {

    /**
     * The duration for showing media content on the device.
     */
    private static final int SHOW_ON_DEVICE_TIME = 3000;
    /**
     * The interval for polling the condition while it is not fulfilled yet.
     */
    private static final int POLLING_INTERVAL = 500;
    /**
     * Flag to indicate the event that works on the ImageNode not loading yet.
     */
    private static final int MSG_NOT_LOADED_YET = 0;
    /**
     * Flag to indicate the event that handle the ImageNode kept on device for SHOW_ON_DEVICE_TIME.
     */
    private static final int MSG_KEPT_ON_DEVICE = 1;
    private Camera mCamera;
    protected Rectangle mScreenRect = new Rectangle();
    private float mDepth;
    protected SelfRunningListener mListener;
    protected SlidingWindow mSlidingWindow;
    protected SelfRunningConfig mConfig;
    private View mView;
    private boolean mLoadLowQualityPreviewOnly;
    /**
     * Default condition is active and always fulfilled. Until startSelfRunning replaces it, each
     * polled image is shown SHOW_ON_DEVICE_TIME and then advanced.
     */
    private SteppingCondition mCondition = new SteppingCondition() {

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean isFulfilled() {
            return true;
        }
    };

    /**
     * Simple presentation mode base class constructor.
     *
     * @param camera The camera used for calculating the screen rectangle.
     * @param depth The depth from the camera.
     * @param listener A listener that will be notified of mode events.
     */
    public SlideshowModeBase(Camera camera, float depth,
            SelfRunningListener listener) {
        this.mListener = listener;
        mCamera = camera;
        mDepth = depth;
        calcScreen();
    }

    @Override
    public void start(SlidingWindow slidingWindow, boolean isTransitionSupported, StateAction stateAction) {
        mSlidingWindow = slidingWindow;
        // A later setLoadLowQualityPreview call only reaches the window on the next start.
        mSlidingWindow.setLoadLowQualityPreviewOnly(mLoadLowQualityPreviewOnly);
    }

    @Override
    public void startSelfRunning(ImageNode startImage, SteppingCondition condition, View view,
            SelfRunningConfig config) {
        mConfig = config;
        mCondition = condition;
        mView = view;
        // The screen stays on while running; stop clears it.
        WindowUtils.keepScreenOn(mView);
    }

    @Override
    public void stop() {
        WindowUtils.clearKeepScreenOn(mView);
        // Drops pending poll and show messages, so none of them runs after the window is nulled
        // below. The keep-screen-on flag is cleared before mView is dropped.
        removeCallbacksAndMessages(null);
        mView = null;
        mSlidingWindow = null;
    }

    @Override
    public boolean onKeyBack() {
        // Back is consumed but does nothing here.
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        // At the end of the window getNewImage returns null and no further message is sent, so
        // stepping stops there.
        switch (msg.what) {
            case MSG_NOT_LOADED_YET:
                notifyWhenConditionIsReady((ImageNode) msg.obj);
                break;
            case MSG_KEPT_ON_DEVICE: {
                ImageNode current = (ImageNode) msg.obj;
                ImageNode newImage = getNewImage();
                if (newImage != null) {
                    onConditionIsReady(newImage, current);
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Set whether or not load low quality preview regardless of display resolution.
     * @param lowOnly set true to load low quality preview regardless of display resolution.
     */
    public void setLoadLowQualityPreview(boolean lowOnly) {
        mLoadLowQualityPreviewOnly = lowOnly;
    }

    /**
     * Requests the listener to stop the self running mode.
     */
    protected void requestStop() {
        mListener.onStopRequest();
    }

    /**
     * Enqueue and load new image to slide window based on the configuration direction.
     */
    protected void slideWindowAndLoad() {
        // Any direction other than forward, including null, steps backward.
        if (mConfig.getDirection() == SelfRunningConfig.Direction.DIR_FORWARD) {
            enqueueAndLoadNextImage();
        } else {
            enqueueAndLoadPrevImage();
        }
    }

    /**
     * Check whether the slide window can step to the next side
     * according to the configuration direction.
     *
     * @return true if can step.
     */
    protected boolean canStep() {
        // Calls equals on the direction, so it must not be null here.
        if (mConfig.getDirection().equals(SelfRunningConfig.Direction.DIR_FORWARD)) {
            return mSlidingWindow.hasNext();
        } else {
            return mSlidingWindow.hasPrev();
        }
    }

    /**
     * When the '{@link SteppingCondition} is fulfilled' event happens, this method is called.
     * sub class may need to overwrite this method.
     *
     * @param newImage the new image that its stepping condition was fulfilled.
     * @param current the old image
     */
    protected void onConditionIsReady(ImageNode newImage, ImageNode current) {
        // The base version only notifies the listener. It neither moves the window nor schedules
        // another poll.
        if (newImage != null) {
            mListener.onFocusedItemChanged(newImage);
        }
    }

    /**
     * Set new config during self running.
     *
     * @param config the new config
     */
    protected void updateConfig(SelfRunningConfig config) {
        this.mConfig = config;
    }

    /**
     * Set timer to check whether the condition is fulfilled.
     *
     * @param current the current showing image.
     */
    protected void notifyWhenConditionIsReady(ImageNode current) {
        // With an inactive condition the mode advances at once, with no display delay.
        if (mCondition.isActive()) {
            // The condition is polled every 500 ms until fulfilled, then the image is shown for
            // 3000 ms. For example, if it is fulfilled on the third check (at 1000 ms), the step
            // happens at 4000 ms.
            if (mCondition.isFulfilled()) {
                // The image has been loaded. Keep the screen on for a while & then move to next.
                sendMessageDelayed(obtainMessage(MSG_KEPT_ON_DEVICE, current),
                        SHOW_ON_DEVICE_TIME);
            } else {
                sendMessageDelayed(obtainMessage(MSG_NOT_LOADED_YET, current),
                        POLLING_INTERVAL);
            }
        } else {
            ImageNode newImage = getNewImage();
            if (newImage != null) {
                onConditionIsReady(newImage, current);
            }
        }
    }

    /**
     * Set visibility of image nodes that present the slideshow content.
     *
     * @param visibility true if visible.
     */
    protected void setContentVisibility(boolean visibility) {
        // Empty slots are skipped. Alpha follows visibility: 1 when shown, 0 when hidden.
        for (int i = 0; i < mSlidingWindow.getSize(); ++i) {
            ImageNode node = mSlidingWindow.getImageNode(i);
            if (node != null) {
                node.setVisible(visibility);
                node.getState().mAlpha = visibility ? 1.0f : 0.0f;
            }
        }
    }

    private void enqueueAndLoadNextImage() {
        // The window moves first so that loadUnLoaded fills the newly exposed slot.
        mSlidingWindow.moveToNext();
        mSlidingWindow.loadUnLoaded();
    }

    private void enqueueAndLoadPrevImage() {
        mSlidingWindow.moveToPrev();
        mSlidingWindow.loadUnLoaded();
    }

    @Override
    public void onUpdateSurfaceDimension() {
        calcScreen();
        // The window is null before start and after stop; in that case only the rectangle is
        // updated.
        if (mSlidingWindow != null) {
            mSlidingWindow.resizeItemBounds(mScreenRect.getWidth(), mScreenRect.getHeight());
        }
    }

    private void calcScreen() {
        mCamera.calcRectangleAtNearDepth(mScreenRect, mDepth);
    }

    private ImageNode getNewImage() {
        // A null direction throws NullPointerException here, as Java does for a switch on a null
        // enum.
        switch (mConfig.getDirection()) {
            case DIR_FORWARD:
                return mSlidingWindow.getNext();
            case DIR_BACKWARD:
                return mSlidingWindow.getPrev();
            default:
                return null;
        }
    }

    @Override
    public boolean isSnapshotSupported() {
        return false;
    }

    @Override
    public void takeSnapshotAndStop() {
    }

    @Override
    public void startUsingSnapshot(SlidingWindow slidingWindow) {
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        return false;
    }

    @Override
    public boolean onKeyRight() {
        return false;
    }

    @Override
    public boolean onKeyDown() {
        return false;
    }

    @Override
    public boolean onKeyUp() {
        return false;
    }

    @Override
    public boolean onKeyMenu() {
        return false;
    }

    @Override
    public boolean onKeyEnter() {
        return false;
    }

    @Override
    public void onDown(float x, float y) {
    }

    @Override
    public void onUp() {
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public void onLayoutChanged(LayoutSettings layoutSettings) {
    }

    @Override
    public boolean onBeginScale(float focusX, float focusY) {
        return false;
    }

    @Override
    public boolean onScale(Ray cameraToWorldRay, float focusX, float focusY, float spanX,
            float spanY, float previousSpanX, float previousSpanY) {
        return false;
    }

    @Override
    public void onEndScale() {
    }

    @Override
    public void moveTo(int sectionIndex) {
    }

    @Override
    public boolean onScroll(float startX, float startY, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public boolean isProgressSupported() {
        return false;
    }
}
