/*
 * Shows one image from a SlidingWindow at full alpha while its previous and next neighbours sit at
 * alpha zero, and steps between them on horizontal flings or left/right keys. Three ImageState
 * objects are created once and handed to the nodes; a switch swaps which node holds which state,
 * moves the window, then releases old nodes, loads new ones, tells the listener of the new focus
 * and re-applies the states. start must run first because it sets the window every other handler
 * reads. The first image's preview result is reported once through the listener, and back actions
 * end the mode through the listener as well.
 */
package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.math.Vector3;

/*******************************************************************************
 * Responsible for presenting selected image browser mode.
 ******************************************************************************/
public class SelectedImageBrowserMode implements FullscreenPresentationMode {
    /**
     * A fling whose angle from the horizontal exceeds this many degrees counts as vertical and is
     * ignored; at exactly 45, for example velocity (100, 100), it still counts as horizontal.
     */
    private static final double HORIZONTAL_SWIPE_DETECT_DEGREE = 45.0;
    /**
     * Alpha value for the current image.
     */
    private static final float CURRENT_IMAGE_ALPHA = 1.0f;
    /**
     * Alpha value for the not current images.
     */
    private static final float NOT_CURRENT_IMAGE_ALPHA = 0.0f;
    /**
     * Receives the exit request, the first image's shown or failed result, and every focus change.
     */
    private final SelectedBrowseModeListener mListener;
    private DisplayInfo mDisplayInfo;
    private final float mDepth;
    private final Camera mCamera;
    /**
     * Twice the larger side of the display rectangle, recomputed whenever the surface dimension
     * changes.
     */
    private float mDistance;
    private SlidingWindow mSlidingWindow;
    /**
     * Nodes hold these shared objects, so swapping which node holds which object is how a switch
     * changes the visible image.
     */
    private final ImageNode.ImageState mCurrentImageState = new ImageNode.ImageState();
    private final ImageNode.ImageState mNextImageState = new ImageNode.ImageState();
    private final ImageNode.ImageState mPrevImageState = new ImageNode.ImageState();

    /**
     * Creates an instance of SelectedImageBrowserMode.
     *
     * @param displayInfo {@link DisplayInfo} the DisplayInfo instance
     * @param camera The scene camera.
     * @param depth The camera display depth.
     * @param listener SelectedBrowseModeListener listener
     */
    public SelectedImageBrowserMode(DisplayInfo displayInfo, Camera camera, float depth,
            SelectedBrowseModeListener listener) {
        mDisplayInfo = displayInfo;
        mCamera = camera;
        mDepth = depth;
        mListener = listener;
        // Alphas are set only here; because the objects are reused on every switch, the values
        // travel with them.
        mCurrentImageState.mAlpha = CURRENT_IMAGE_ALPHA;
        mNextImageState.mAlpha = NOT_CURRENT_IMAGE_ALPHA;
        mPrevImageState.mAlpha = NOT_CURRENT_IMAGE_ALPHA;
        // Computed up front so mDistance is already set before the first fling.
        calcScreen();
    }

    @Override
    public void start(SlidingWindow slidingWindow, boolean smoothAnimationSupport,
            StateAction stateAction) {
        mSlidingWindow = slidingWindow;
        initNodes();
        // Only the node current at start gets this condition; later switches do not add one.
        addFirstImageShownCondition(mSlidingWindow.getCurrent());
    }

    private void addFirstImageShownCondition(final ImageNode node) {
        // The condition removes itself on success or failure, so the listener hears one result;
        // onNotHandled leaves it installed.
        node.setPreviewAvailableCondition(new ImageCondition() {
            @Override
            public void onFulfilled() {
                // Reports the window's current node when the callback fires, which can be a
                // different node if the user switched before the preview arrived.
                mListener.onShowImageCompleted(mSlidingWindow.getCurrent());
                node.setPreviewAvailableCondition(null);
            }

            @Override
            public void onPreviewFailed() {
                mListener.onShowImageFailed(mSlidingWindow.getCurrent());
                node.setPreviewAvailableCondition(null);
            }

            @Override
            public void onNotHandled() {
            }
        });
    }

    @Override
    public void takeSnapshotAndStop() {
        // Matches isSnapshotSupported returning false; callers must check it before calling either
        // snapshot method.
        throw new UnsupportedOperationException();
    }

    @Override
    public void startUsingSnapshot(SlidingWindow slidingWindow) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        // Reads the window set by start; only the current node's listener is cleared.
        ImageNode current = mSlidingWindow.getCurrent();
        if (current != null) {
            current.setListener(null);
        }
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        switchToNextOrPrev(velocityX, velocityY);
        // The fling is reported consumed even when it is vertical or no neighbour exists.
        return true;
    }

    @Override
    public boolean onKeyLeft() {
        if (mSlidingWindow.hasPrev()) {
            // The left key maps to RIGHT, the direction a rightward fling yields, which moves to
            // the previous image.
            switchCurrent(Direction.RIGHT);
        }
        return true;
    }

    @Override
    public boolean onKeyRight() {
        if (mSlidingWindow.hasNext()) {
            switchCurrent(Direction.LEFT);
        }
        return true;
    }

    @Override
    public boolean onKeyBack() {
        // Both back paths only notify the listener; this mode does not tear itself down here.
        mListener.onSelectedImageBrowserModeFinished();
        return true;
    }

    @Override
    public PresentationType getType() {
        return PresentationType.SELECTED_IMAGE_BROWSER;
    }

    @Override
    public boolean onBack() {
        mListener.onSelectedImageBrowserModeFinished();
        return true;
    }

    @Override
    public void onUpdateSurfaceDimension() {
        calcScreen();
    }

    private void calcScreen() {
        Rectangle screen = new Rectangle();
        mCamera.calcRectangleAtNearDepth(new Rectangle(), mDepth);
        FullscreenUtil.calculateScreenDisplayRect(mCamera, mDisplayInfo, mDepth, screen);
        // For a 4 by 3 display rectangle this gives 8.
        mDistance = Math.max(screen.getWidth(), screen.getHeight()) * 2;
    }

    private void initNodes() {
        // The focused node always auto-updates resolution; neighbours do so only when low memory
        // use is not required.
        mSlidingWindow.getCurrent().setAutoUpdateResolutionEnabled(true);
        mSlidingWindow.getCurrent().setState(mCurrentImageState);

        boolean usingLowResolutionTex = FullscreenUtil.requiresLowMemoryUsage(mDisplayInfo);

        // Neighbours can be null at the ends of the window, so each is guarded.
        if (mSlidingWindow.getNext() != null) {
            mSlidingWindow.getNext().setAutoUpdateResolutionEnabled(!usingLowResolutionTex);
            mSlidingWindow.getNext().setState(mNextImageState);
        }

        if (mSlidingWindow.getPrev() != null) {
            mSlidingWindow.getPrev().setAutoUpdateResolutionEnabled(!usingLowResolutionTex);
            mSlidingWindow.getPrev().setState(mPrevImageState);
        }
    }

    private void switchToNextOrPrev(float velocityX, float velocityY) {
        Vector3 flingVelocity = new Vector3(velocityX, velocityY, 0);
        flingVelocity.normalize();
        // Scaling by the positive distance leaves the angle and sign of x, which
        // getSignificantDirection reads, unchanged.
        flingVelocity.mul(mDistance);
        switchCurrent(getSignificantDirection(flingVelocity));
    }

    private void switchCurrent(Direction direction) {
        // RIGHT moves to the previous image and LEFT to the next one. UP_OR_DOWN does nothing.
        if (direction == Direction.RIGHT) {
            switchToPrev();
        } else if (direction == Direction.LEFT) {
            switchToNext();
        }
    }

    private void finishedSwitching() {
        // Runs after the window has moved, so the node that left the window is released and the
        // newly exposed neighbour loaded before focus is reported and initNodes gives that
        // neighbour its state and resolution setting.
        mSlidingWindow.releaseOld();
        mSlidingWindow.loadUnLoaded();
        mListener.onFocusedItemChanged(mSlidingWindow.getCurrent());
        initNodes();
    }

    private void switchToNext() {
        if (mSlidingWindow.getNext() != null) {
            // States are swapped before the move: the old current takes the previous-image state
            // at alpha 0 and the next node takes the current state at alpha 1, matching where each
            // lands after moveToNext.
            mSlidingWindow.getCurrent().setState(mPrevImageState);
            mSlidingWindow.getNext().setState(mCurrentImageState);
            mSlidingWindow.moveToNext();
            finishedSwitching();
        }
    }

    private void switchToPrev() {
        if (mSlidingWindow.getPrev() != null) {
            // Mirror of switchToNext: the old current becomes the next-image state and the
            // previous node becomes current.
            mSlidingWindow.getCurrent().setState(mNextImageState);
            mSlidingWindow.getPrev().setState(mCurrentImageState);
            mSlidingWindow.moveToPrev();
            finishedSwitching();
        }
    }

    private Direction getSignificantDirection(Vector3 vector3) {
        // Absolute values fold the vector into the first quadrant, so the angle is 0 to 90 degrees
        // from horizontal. For example (-300, 100) gives about 18.4 degrees, and since x is
        // negative the result is LEFT, which moves to the next image.
        double atan = Math.atan2(Math.abs(vector3.y), Math.abs(vector3.x));
        double horizontalSwipeDirection = atan * 180 / Math.PI;
        Direction swipeDirection;
        if (horizontalSwipeDirection > HORIZONTAL_SWIPE_DETECT_DEGREE) {
            swipeDirection = Direction.UP_OR_DOWN;
        } else if (vector3.x > 0) {
            swipeDirection = Direction.RIGHT;
        } else {
            swipeDirection = Direction.LEFT;
        }
        return swipeDirection;
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public boolean isProgressSupported() {
        return false;
    }

    @Override
    public boolean isSnapshotSupported() {
        return false;
    }

    /**
     * Section jumps are ignored in this mode.
     */
    @Override
    public void moveTo(int sectionIndex) {
    }

    /**
     * Scale, scroll, tap and the remaining keys are not handled; boolean handlers return false and
     * void ones do nothing.
     */
    @Override
    public boolean onBeginScale(float focusX, float focusY) {
        return false;
    }

    @Override
    public void onEndScale() {

    }

    @Override
    public boolean onScale(Ray cameraToWorldRay, float focusX, float focusY, float spanX,
            float spanY, float previousSpanX,
            float previousSpanY) {
        return false;
    }

    @Override
    public boolean onScroll(float startX, float startY, float distanceX, float distanceY) {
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

    /**
     * Direction of fling.
     */
    private enum Direction {
        /**
         * LEFT leads to the next image and RIGHT to the previous one, as in switchCurrent.
         */
        LEFT,
        RIGHT,
        UP_OR_DOWN
    }

    /**
     * Interface for a listener which will be notified when our presentation mode finishes.
     *
     */
    public interface SelectedBrowseModeListener {
        /**
         * Called when our presentation mode finishes its job.
         * This will be called when the user goes back.
         */
        void onSelectedImageBrowserModeFinished();

        /**
         * Called when the initial image is shown(all resources are fulfilled).
         *
         * @param current the focused image node
         */
        void onShowImageCompleted(ImageNode current);

        /**
         * Called when the initial image has failed to display.
         *
         * @param current the focused image node
         */
        void onShowImageFailed(ImageNode current);

        /**
         * Called when the new focus is changed.
         *
         * @param imageNode ImageNode
         */
        void onFocusedItemChanged(ImageNode imageNode);
    }
}
