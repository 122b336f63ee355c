/*
 * Runs the fullscreen viewer by keeping two sliding windows of image nodes, the normal fullscreen
 * one and a selected-image one, and a state context that owns every presentation mode. At any time
 * one window is current: it is the child of the scene root, receives item bounds and is the window
 * the state context works on. Touch, key and hover input is first reported to the state context as
 * a StateAction, then converted from pixels to GL-screen units and passed to the active state.
 * Mode listeners, written as inner classes, send focus, transition and exit events back, and these
 * are relayed to the PresentationListener or turned into further state actions. The constructor
 * computes the rectangles, init must run before the rest because it creates the state context and
 * glows, and resume, pause, attach, detach and destroy drive the lifecycle after that.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.view.View;

import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.FullscreenFlags;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.Presentation;
import com.sonyericsson.album.fullscreen.PresentationListener;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.FullscreenSlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.SelectedImageSlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.presentation.data.MediaPresentationData;
import com.sonyericsson.album.fullscreen.presentation.states.BrowseState;
import com.sonyericsson.album.fullscreen.presentation.states.BrowseWithIntroFadingState;
import com.sonyericsson.album.fullscreen.presentation.states.MultiImageBrowseState;
import com.sonyericsson.album.fullscreen.presentation.states.MultiImageTransitionState;
import com.sonyericsson.album.fullscreen.presentation.states.SelectedImageBrowseState;
import com.sonyericsson.album.fullscreen.presentation.states.SlideshowState;
import com.sonyericsson.album.fullscreen.presentation.states.State;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.Glow;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;

import java.util.Set;

/**
 * Presentation class for the fullscreen view.
 */
public class FullscreenPresentation implements Presentation {

    public static final String TAG = "FullscreenPresentation";
    private FullscreenSlidingWindow mFullscreenSlidingWindow;
    private SelectedImageSlidingWindow mSelectedImageSlidingWindow;
    /**
     * Points at either mFullscreenSlidingWindow or mSelectedImageSlidingWindow. It changes only in
     * startSelectedImageViewMode and backToFullscreenSlidingWindow, which also move it in the
     * scene graph and hand it to the state context.
     */
    private SlidingWindow mCurrentSlidingWindow;
    private FullscreenPresentationStateContext mStateContext;
    private DisplayInfo mDisplayInfo;
    private PresentationListener mPresentationListener;
    private final Camera mCamera;
    private SceneNode mSceneRoot;
    /**
     * Screen rectangle at depth 1.0 in GL units; its size divided by the viewport size converts
     * pixels to GL distances in toGLScreenWidth and toGLScreenHeight.
     */
    private final Rectangle mGLScreenRect = new Rectangle();
    /**
     * Display area at depth 1.0, used as item bounds for both windows and as the glow size.
     */
    private final Rectangle mDisplayRect = new Rectangle();
    /**
     * Scratch ray that every calculateHitRayScreen call overwrites; onHoverExit passes whatever
     * ray the last calculation left here.
     */
    private final Ray mRay = new Ray();
    /**
     * Pinch centre from the previous scale event, in centred, Y-up GL units, so onScale can pass
     * the movement since then.
     */
    private float mScaleLastX;
    private float mScaleLastY;
    /**
     * Product of all scale factors since onScaleBegin, which resets it to 1.0.
     */
    private float mScaleTot;
    /**
     * Set by resume and cleared by pause, detach and destroy; single-tap-confirmed, long press,
     * double tap and the enter key are ignored while it is false.
     */
    private boolean mIsAttached = false;
    // Scroll direction: -1 none, 0 backward, 1 forward
    private int mDirection = TouchAnimator.NO_DIRECTION;
    /**
     * Over-scroll glows for scrolling past the first item (start) or the last item (end), driven
     * from onScroll.
     */
    private Glow mStartGlow;
    private Glow mEndGlow;
    /**
     * Type of the active state when the presentation was last paused, so resume can restore a
     * matching mode; detach and destroy set it back to NONE.
     */
    private PresentationType mPausedPresentationType = PresentationType.NONE;
    /**
     * Last action type reported to the listener; the state-change listener updates it.
     */
    private PresentationListener.PresentationActionType mPresentationActionType =
            PresentationListener.PresentationActionType.NONE;
    private final TalkBackHelper mTalkBackHelper;
    /**
     * Kept so that handleFocusChanges can give the accessibility focus to each node that newly
     * becomes current.
     */
    private boolean mHasAccessibilityFocus;
    /**
     * True from resume until pauseImpl runs.
     */
    private boolean mIsRunning;

    /**
     * Maps the new state's class to an action type, with NONE for every other state, and reports
     * it together with the current item.
     */
    private final FullscreenPresentationStateContext.StateChangeListener mStateChangeListener =
            new FullscreenPresentationStateContext.StateChangeListener() {
        @Override
        public void onStateChanged(State newState) {
            PresentationListener.PresentationActionType type =
                    PresentationListener.PresentationActionType.NONE;
            if (newState instanceof BrowseState) {
                type = PresentationListener.PresentationActionType.IMAGE;
            } else if (newState instanceof MultiImageBrowseState) {
                type = PresentationListener.PresentationActionType.MULTI_IMAGES;
            } else if (newState instanceof SelectedImageBrowseState) {
                type = PresentationListener.PresentationActionType.PREDICTIVE_CAPTURE;
            }
            mPresentationActionType = type;
            // May be null when the current window has no current node; the null item is still
            // wrapped and reported.
            AlbumItem item = getCurrentItem();
            mPresentationListener.onPresentationActionTypeChanged(mPresentationActionType,
                    new MediaPresentationData(item));
        }
    };

    /**
     * Rectangles are computed at once so that init can already use mDisplayRect for item bounds
     * and glow sizes.
     */
    public FullscreenPresentation(Camera camera, DisplayInfo displayInfo,
            TalkBackHelper talkBackHelper) {
        mDisplayInfo = displayInfo;
        mCamera = camera;
        mTalkBackHelper = talkBackHelper;
        calcDisplayRect();
    }

    /**
     * Must be called once before the presentation is used. The fullscreen window starts as the
     * current window, and it must be set before the state context is built, because the context is
     * created around it.
     */
    public void init(SceneNode sceneRoot, FullscreenSlidingWindow slidingWindow,
            SelectedImageSlidingWindow selectedImageSlidingWindow,
            PresentationListener presentationListener, DefaultStuff defaultStuff) {
        mSceneRoot = sceneRoot;
        mFullscreenSlidingWindow = slidingWindow;
        mSelectedImageSlidingWindow = selectedImageSlidingWindow;
        mCurrentSlidingWindow = mFullscreenSlidingWindow;
        mPresentationListener = presentationListener;
        mCurrentSlidingWindow.setItemBounds(mDisplayRect.getWidth(), mDisplayRect.getHeight());
        mStateContext = createPresentationContext();
        // Needs mSceneRoot, for its camera, and the current window, which becomes the glows'
        // parent, so it runs last.
        addGlowSupport(defaultStuff);
    }

    /**
     * Activating adds the current window to the scene and recomputes sizes through attach;
     * deactivating first pauses and releases content through detach and then takes the window off
     * the scene.
     */
    @Override
    public void onPresentationSwitch(boolean active, AlbumItem currentItem) {
        if (active) {
            mSceneRoot.addChild(mCurrentSlidingWindow);
            attach();
        } else {
            detach();
            mSceneRoot.removeChild(mCurrentSlidingWindow);
        }
    }

    @Override
    public void resume(boolean initialLoad, Set<FullscreenFlags> flags) {
        mIsRunning = true;
        // Taken before any window switch or reload, so the comparison below can tell whether
        // resuming moved the focus to a different item.
        AlbumItem oldCurrentItem = getCurrentItem();
        // FORCE_BROWSE leaves the selected-image view: the multi image is dropped and the
        // fullscreen window returns without loading, because the loading step below does that.
        if (mCurrentSlidingWindow == mSelectedImageSlidingWindow
                && flags.contains(FullscreenFlags.FORCE_BROWSE)) {
            mFullscreenSlidingWindow.removeMultiImage();
            backToFullscreenSlidingWindow(false);
        }
        // An empty selected window cannot be browsed, so it falls back to the fullscreen window; a
        // paused SELECTED_IMAGE_BROWSER is mapped to MULTI_IMAGE_BROWSER so that createResumeState
        // picks MultiImageBrowseState.
        if (mCurrentSlidingWindow == mSelectedImageSlidingWindow
                && mCurrentSlidingWindow.getSize() == 0) {
            backToFullscreenSlidingWindow(false);
            if (PresentationType.SELECTED_IMAGE_BROWSER.equals(mPausedPresentationType)) {
                mPausedPresentationType = PresentationType.MULTI_IMAGE_BROWSER;
            }
        }
        // A first load builds the nodes; later resumes reload the nodes already present in the
        // window.
        if (initialLoad) {
            mCurrentSlidingWindow.loadNodes();
        } else {
            mCurrentSlidingWindow.reloadNodes();
        }
        // The state is chosen only after the window and its nodes are settled, because the state
        // context works on that window.
        mStateContext.initialize(createResumeState(flags));

        // True when nothing was current before or the item differs by equals; a first resume with
        // no loaded node therefore always reports.
        boolean hasFullscreenItemChanged = (oldCurrentItem == null || !oldCurrentItem
                .equals(getCurrentItem()));
        if (hasFullscreenItemChanged) {
            // The item index is reported only for the fullscreen window; the focused node is
            // reported for either window.
            if (mCurrentSlidingWindow == mFullscreenSlidingWindow) {
                int currentItemIndex = mFullscreenSlidingWindow.getCurrent().getIndex();
                mPresentationListener.onFullscreenItemIndexChanged(currentItemIndex);
            }
            ImageNode currentImageNode = mCurrentSlidingWindow.getCurrent();
            mPresentationListener.onFocusedItemChanged(currentImageNode);
        }
        mIsAttached = true;
    }

    /**
     * Picks the starting state in priority order. FORCE_BROWSE always gives BrowseState. Any
     * paused multi-image type, including the zoomer and transition, gives MultiImageBrowseState,
     * and a paused selected-image browser or zoomer gives SelectedImageBrowseState. Otherwise
     * INTRO_FADE chooses between a fading browse and a plain browse. Example: paused type NONE
     * with INTRO_FADE set gives BrowseWithIntroFadingState.
     */
    private State<PresentationStateContext> createResumeState(Set<FullscreenFlags> flags) {
        State<PresentationStateContext> initState;
        if (flags.contains(FullscreenFlags.FORCE_BROWSE)) {
            initState = new BrowseState();
        } else if (PresentationType.MULTI_IMAGE_BROWSER.equals(mPausedPresentationType)
                || PresentationType.MULTI_IMAGE_ZOOMER.equals(mPausedPresentationType)
                || PresentationType.MULTI_IMAGE_TRANSITION.equals(mPausedPresentationType)) {
            initState = new MultiImageBrowseState();
        } else if (PresentationType.SELECTED_IMAGE_BROWSER.equals(mPausedPresentationType)
                || PresentationType.SELECTED_IMAGE_ZOOMER.equals(mPausedPresentationType)) {
            initState = new SelectedImageBrowseState();
        } else {
            if (flags.contains(FullscreenFlags.INTRO_FADE)) {
                initState = new BrowseWithIntroFadingState();
            } else {
                initState = new BrowseState();
            }
        }
        return initState;
    }

    /**
     * Pauses with isDetach set, which clears the paused type, so the next resume starts in a
     * browse state rather than the mode that was active.
     */
    @Override
    public void detach() {
        mIsAttached = false;
        mStartGlow.reset();
        mEndGlow.reset();
        pauseImpl(true);
        mCurrentSlidingWindow.releaseContent();
    }

    /**
     * Takes the current window off the scene, releases the content of both windows and drops every
     * reference, so no window method can run after this.
     */
    @Override
    public void destroy() {
        mIsAttached = false;
        if (mCurrentSlidingWindow != null) {
            mSceneRoot.removeChild(mCurrentSlidingWindow);
            mCurrentSlidingWindow = null;
        }
        if (mFullscreenSlidingWindow != null) {
            mFullscreenSlidingWindow.releaseContent();
            mFullscreenSlidingWindow = null;
        }
        if (mSelectedImageSlidingWindow != null) {
            mSelectedImageSlidingWindow.releaseContent();
            mSelectedImageSlidingWindow = null;
        }
        mSceneRoot = null;
        mPausedPresentationType = PresentationType.NONE;
    }

    /**
     * Keeps the paused type, unlike detach, so the next resume can return to the same kind of
     * mode.
     */
    @Override
    public void pause() {
        pauseImpl(false);
    }

    @Override
    public void attach() {
        // We may have missed some onSurfaceChanged events when we were in
        // detached state, so just re-calculate things.
        onUpdateSurfaceDimension();
    }

    /**
     * Stops input handling and tells the nodes they lost focus: the previous node when the last
     * direction was DIR_LEFT, otherwise the next node (even with no direction), and then the
     * current node.
     */
    private void pauseImpl(boolean isDetach) {
        mIsRunning = false;
        mIsAttached = false;
        if (mDirection == TouchAnimator.DIR_LEFT) {
            ImageNode prevNode = mCurrentSlidingWindow.getPrev();
            if (prevNode != null) {
                prevNode.onItemFocusLost();
            }
        } else {
            ImageNode nextNode = mCurrentSlidingWindow.getNext();
            if (nextNode != null) {
                nextNode.onItemFocusLost();
            }
        }
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            currentNode.onItemFocusLost();
        }
        mStartGlow.reset();
        mEndGlow.reset();
        // Recorded before the state context is paused, then overwritten with NONE on detach.
        mPausedPresentationType = mStateContext.getActive().getType();
        mStateContext.pause();
        mCurrentSlidingWindow.releaseContent();
        if (isDetach) {
            mPausedPresentationType = PresentationType.NONE;
        } else {
            // On a plain pause the selected window stays current, but the fullscreen window's
            // multi image is removed.
            if (mCurrentSlidingWindow == mSelectedImageSlidingWindow) {
                mFullscreenSlidingWindow.removeMultiImage();
            }
        }
    }

    /**
     * sizeChanged is ignored; every surface change recomputes all dimensions.
     */
    @Override
    public void onSurfaceChanged(boolean sizeChanged) {
        onUpdateSurfaceDimension();
    }

    /**
     * Reuses the current mDisplayRect without recomputing it; only the fullscreen window also
     * updates its focus.
     */
    @Override
    public void onLayoutChanged(LayoutSettings layout) {
        if (mFullscreenSlidingWindow != null) {
            mFullscreenSlidingWindow.resizeItemBounds(mDisplayRect.getWidth(),
                    mDisplayRect.getHeight());
            mFullscreenSlidingWindow.updateFocus();
        }

        if (mSelectedImageSlidingWindow != null) {
            mSelectedImageSlidingWindow.resizeItemBounds(mDisplayRect.getWidth(),
                    mDisplayRect.getHeight());
        }
    }

    /**
     * Shifts the stored index of every loaded node by the same amount. Example: with
     * relativeIndexChange 2, a node at index 5 becomes 7; empty slots are skipped.
     */
    public void onContentIndexChange(int relativeIndexChange) {
        if (mCurrentSlidingWindow != null) {
            for (int i = 0; i < mCurrentSlidingWindow.getSize(); i++) {
                ImageNode node = mCurrentSlidingWindow.getImageNode(i);
                if (node != null) {
                    node.setIndex(node.getIndex() + relativeIndexChange);
                }
            }
        }
    }

    @Override
    public void refresh() {
        if (mCurrentSlidingWindow != null) {
            for (int i = 0; i < mCurrentSlidingWindow.getSize(); i++) {
                if (mCurrentSlidingWindow.getImageNode(i) != null) {
                    mCurrentSlidingWindow.getImageNode(i).refresh();
                }
            }
        }
    }

    @Override
    public void startSlideshow(SteppingCondition condition, View rootView) {
        mStateContext.changeState(new SlideshowState(condition, rootView));
    }

    /**
     * Video items act at once on tap-up, while other items wait for onSingleTapConfirmed, so each
     * tap is handled once. This method does not check mIsAttached and returns false in every
     * branch.
     */
    @Override
    public boolean onSingleTapUp(float screenX, float screenY) {
        mStateContext.notifyAction(StateAction.TOUCH_SINGLETAP_UP);
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            AlbumItem item = currentNode.getItem();
            if (item != null) {
                if (item.getMediaType() == MediaType.VIDEO) {
                    onSingleTapInternal(screenX, screenY);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Returns false only when not attached and true in every other branch, whether or not anything
     * was dispatched; handles only non-video items.
     */
    @Override
    public boolean onSingleTapConfirmed(float screenX, float screenY) {
        if (!mIsAttached) {
            return false;
        }
        mStateContext.notifyAction(StateAction.TOUCH_SINGLETAP_CONFIRMED);
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            AlbumItem item = currentNode.getItem();
            if (item != null) {
                if (item.getMediaType() != MediaType.VIDEO) {
                    onSingleTapInternal(screenX, screenY);
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Builds a hit ray from the camera, lets the node turn it into a click event and passes that
     * event to the listener.
     */
    private void onSingleTapInternal(float screenX, float screenY) {
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            mCamera.calculateHitRayScreen(screenX, screenY, mRay);
            FullscreenClickEventFactory.FullScreenClickEvent event =
                    currentNode.dispatchSingleClickEvent(screenX, screenY, mRay);
            mPresentationListener.onFocusedItemClicked(currentNode, event);
        }
    }

    /**
     * The state action is reported only when there is a current node to receive the long click.
     */
    @Override
    public void onLongPress(float screenX, float screenY) {
        if (!mIsAttached) {
            return;
        }
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            mStateContext.notifyAction(StateAction.TOUCH_LONGPRESS);
            mCamera.calculateHitRayScreen(screenX, screenY, mRay);
            FullscreenClickEventFactory.FullScreenClickEvent event =
                    currentNode.dispatchLongClickEvent(screenX, screenY, mRay);
            mPresentationListener.onFocusedItemClicked(currentNode, event);
        }
    }

    /**
     * Acts only on zoomable nodes. X becomes the negated offset from the screen centre and Y the
     * offset from the centre with Y pointing down. Example: GL width 2.0 and viewport width 1000
     * px, tap at x=750 gives 1.5 - 1.0 = 0.5, negated to -0.5.
     */
    @Override
    public boolean onDoubleTap(float screenX, float screenY) {
        if (!mIsAttached) {
            return false;
        }
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null && currentNode.isZoomEnabled()) {
            mStateContext.notifyAction(StateAction.TOUCH_DOUBLE_TAP);
            float glScreenScrollPosX = -(toGLScreenWidth(screenX) - mGLScreenRect.getWidth() * 0.5f);
            float glScreenScrollPosY = -mGLScreenRect.getHeight() * 0.5f + toGLScreenHeight(screenY);

            return mStateContext.getActive()
                    .onDoubleTap(glScreenScrollPosX, glScreenScrollPosY);
        }
        return false;
    }

    /**
     * Unlike the other gestures, positions here are absolute GL distances from the top-left, and
     * only the start X is negated. Glows react only at an end of the list and only in the matching
     * direction, so DIR_RIGHT with no previous item lights the start glow.
     */
    @Override
    public boolean onScroll(float startScreenX, float startScreenY,
            float endScreenX, float endScreenY) {
        mStateContext.notifyAction(StateAction.TOUCH_SCROLL);
        float glScreenStartPosX = toGLScreenWidth(startScreenX);
        float glScreenStartPosY = toGLScreenHeight(startScreenY);

        glScreenStartPosX = -glScreenStartPosX;

        float glScreenEndPosX = toGLScreenWidth(endScreenX);
        float glScreenEndPosY = toGLScreenHeight(endScreenY);

        // mDirection is set by BrowserListener callbacks during the gesture and reset in onUp.
        if (!mCurrentSlidingWindow.hasPrev()
                && mDirection == TouchAnimator.DIR_RIGHT) {
            mStartGlow.startOnScroll();
            mStartGlow.setGlowLevel(glScreenStartPosX);
        } else {
            mStartGlow.stopScroll();
        }
        if (!mCurrentSlidingWindow.hasNext() && mDirection == TouchAnimator.DIR_LEFT) {
            mEndGlow.startOnScroll();
            mEndGlow.setGlowLevel(glScreenStartPosX);
        } else {
            mEndGlow.stopScroll();
        }
        return mStateContext.getActive().onScroll(glScreenStartPosX, glScreenStartPosY,
                glScreenEndPosX, glScreenEndPosY);
    }

    /**
     * Velocities use the same pixel-to-GL ratio as positions, because the conversion is linear;
     * only the Y velocity changes sign.
     */
    @Override
    public boolean onFling(float velocityX, float velocityY) {
        mStateContext.notifyAction(StateAction.TOUCH_FLING);
        float vx = toGLScreenWidth(velocityX);
        float vy = toGLScreenHeight(velocityY);

        // Invert direction
        vy = -vy;

        return mStateContext.getActive().onFling(vx, vy);
    }

    /**
     * Starts a pinch only on zoomable nodes. The centre is taken relative to the screen centre
     * with Y flipped to point up, and the tracking fields are reset for onScale.
     */
    @Override
    public boolean onScaleBegin(float screenX, float screenY) {
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null && currentNode.isZoomEnabled()) {
            mStateContext.notifyAction(StateAction.TOUCH_SCALE_BEGIN);
            float glScreenScaleCenterX = toGLScreenWidth(screenX) - mGLScreenRect.getWidth()
                    * 0.5f;
            float glScreenScaleCenterY = toGLScreenHeight(screenY)
                    - mGLScreenRect.getHeight() * 0.5f;
            glScreenScaleCenterY = -glScreenScaleCenterY;

            mScaleLastX = glScreenScaleCenterX;
            mScaleLastY = glScreenScaleCenterY;
            mScaleTot = 1.0f;
            return mStateContext.getActive().onBeginScale(glScreenScaleCenterX,
                    glScreenScaleCenterY);
        } else {
            return false;
        }
    }

    /**
     * Passes the active state the hit ray, the centred Y-up pinch centre, its movement since the
     * last event, the factor for this event and the running product. Example: factors 1.2 and then
     * 1.5 give mScaleTot 1.8.
     */
    @Override
    public boolean onScale(float screenX, float screenY, float currentScaleFactor) {
        mStateContext.notifyAction(StateAction.TOUCH_SCALE);
        mCamera.calculateHitRayScreen(screenX, screenY, mRay);
        float glScreenScaleCenterX = toGLScreenWidth(screenX) - mGLScreenRect.getWidth() * 0.5f;
        float glScreenScaleCenterY = toGLScreenHeight(screenY) - mGLScreenRect.getHeight() * 0.5f;
        glScreenScaleCenterY = -glScreenScaleCenterY;

        mScaleTot *= currentScaleFactor;

        boolean consumed = mStateContext
                .getActive()
                .onScale(mRay, glScreenScaleCenterX, glScreenScaleCenterY,
                        glScreenScaleCenterX - mScaleLastX,
                        glScreenScaleCenterY - mScaleLastY,
                        currentScaleFactor, mScaleTot);

        // Stored after the state call so the delta above is measured against the previous event.
        mScaleLastX = glScreenScaleCenterX;
        mScaleLastY = glScreenScaleCenterY;
        return consumed;
    }

    @Override
    public void onScaleEnd() {
        mStateContext.notifyAction(StateAction.TOUCH_SCALE_END);
        mStateContext.getActive().onEndScale();
    }

    /**
     * The node receives the hit ray first, then the state receives the centred, Y-up position.
     */
    @Override
    public void onDown(float screenX, float screenY) {
        mStateContext.notifyAction(StateAction.TOUCH_DOWN);
        mCamera.calculateHitRayScreen(screenX, screenY, mRay);
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            currentNode.onDown(mRay);
        }
        float glScreenPosX = toGLScreenWidth(screenX) - mGLScreenRect.getWidth() * 0.5f;
        float glScreenPosY = toGLScreenHeight(screenY) - mGLScreenRect.getHeight() * 0.5f;
        glScreenPosY = -glScreenPosY;
        mStateContext.getActive().onDown(glScreenPosX, glScreenPosY);
    }

    /**
     * Stops both glows and ends the gesture on the node and the state.
     */
    @Override
    public void onUp() {
        mStartGlow.stopScroll();
        mEndGlow.stopScroll();

        mStateContext.notifyAction(StateAction.TOUCH_UP);
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            currentNode.onUp();
        }
        mStateContext.getActive().onUp();
        // Reset last so that the next gesture's direction comes only from the browser listener
        // callbacks.
        mDirection = TouchAnimator.NO_DIRECTION;
    }

    @Override
    public void onHoverEnter(float screenX, float screenY) {
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            mCamera.calculateHitRayScreen(screenX, screenY, mRay);
            currentNode.onHoverEnter(screenX, screenY, mRay);
        }
    }

    /**
     * Reuses the ray from the most recent hit calculation, because no position is given on exit.
     */
    @Override
    public void onHoverExit() {
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            currentNode.onHoverExit(mRay);
        }
    }

    /**
     * Each key handler reports its action to the context before the active state handles it and
     * returns the state's result.
     */
    @Override
    public boolean onKeyLeft() {
        mStateContext.notifyAction(StateAction.KEY_LEFT);
        return mStateContext.getActive().onKeyLeft();
    }

    @Override
    public boolean onKeyRight() {
        mStateContext.notifyAction(StateAction.KEY_RIGHT);
        return mStateContext.getActive().onKeyRight();
    }

    @Override
    public boolean onKeyUp() {
        mStateContext.notifyAction(StateAction.KEY_UP);
        return mStateContext.getActive().onKeyUp();
    }

    @Override
    public boolean onKeyDown() {
        mStateContext.notifyAction(StateAction.KEY_DOWN);
        return mStateContext.getActive().onKeyDown();
    }

    /**
     * Returns null when the current window has no current node; the two methods below do the same
     * for the previous and next nodes.
     */
    @Override
    public AlbumItem getCurrentItem() {
        AlbumItem item = null;
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            item = currentNode.getItem();
        }
        return item;
    }

    @Override
    public AlbumItem getPreviousItem() {
        AlbumItem item = null;
        ImageNode currentNode = mCurrentSlidingWindow.getPrev();
        if (currentNode != null) {
            item = currentNode.getItem();
        }
        return item;
    }

    @Override
    public AlbumItem getNextItem() {
        AlbumItem item = null;
        ImageNode currentNode = mCurrentSlidingWindow.getNext();
        if (currentNode != null) {
            item = currentNode.getItem();
        }
        return item;
    }

    @Override
    public void moveTo(int indexInItemList) {
    }

    @Override
    public void updateDimension() {
    }

    /**
     * Tries three things in order: the node's own enter-key event, then a double tap at the
     * surface centre for zoomable nodes, then an overlay-icon click for nodes that are not images.
     * It returns the state's result only in the double-tap case and false otherwise.
     */
    @Override
    public boolean onKeyEnter() {
        if (!mIsAttached) {
            return false;
        }
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode == null) {
            return false;
        }
        FullscreenClickEventFactory.FullScreenClickEvent fullScreenClickEvent =
                currentNode.dispatchEnterKeyEvent();
        if (fullScreenClickEvent != null) {
            mPresentationListener.onFocusedItemClicked(currentNode, fullScreenClickEvent);
        } else {
            if (currentNode.isZoomEnabled()) {
                mStateContext.notifyAction(StateAction.TOUCH_DOUBLE_TAP);
                // Uses the same coordinate conversion as onDoubleTap, applied to the centre of the
                // surface.
                float screenX = mCamera.getSurfaceWidth() * 0.5f;
                float screenY = mCamera.getSurfaceHeight() * 0.5f;
                float glScreenScrollPosX = -(toGLScreenWidth(screenX) -
                        mGLScreenRect.getWidth() * 0.5f);
                float glScreenScrollPosY = -mGLScreenRect.getHeight() * 0.5f +
                        toGLScreenHeight(screenY);

                return mStateContext.getActive()
                        .onDoubleTap(glScreenScrollPosX, glScreenScrollPosY);

            } else {
                if (!currentNode.isImage()) {
                    fullScreenClickEvent = FullscreenClickEventFactory
                            .createOverlayIconClickedEvent();
                    mPresentationListener.onFocusedItemClicked(currentNode, fullScreenClickEvent);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyMenu() {
        mStateContext.notifyAction(StateAction.KEY_MENU);
        return mStateContext.getActive().onKeyMenu();
    }

    @Override
    public boolean onKeyBack() {
        mStateContext.notifyAction(StateAction.KEY_BACK);
        return mStateContext.getActive().onKeyBack();
    }

    @Override
    public boolean onBack() {
        mStateContext.notifyAction(StateAction.BACK);
        return mStateContext.getActive().onBack();
    }

    /**
     * The current node's shared preview texture, or null when there is no current node.
     */
    @Override
    public TextureRef getCurrentItemTexture() {
        TextureRef texture = null;
        ImageNode currentNode = mCurrentSlidingWindow.getCurrent();
        if (currentNode != null) {
            texture = currentNode.getSharedPreview();
        }
        return texture;
    }

    /**
     * Always returns null.
     */
    @Override
    public ItemAdapter getFullscreenItemAdapter() {
        return null;
    }

    /**
     * Both rectangles use depth 1.0, the same depth given to every mode in
     * createPresentationContext, so GL units match across them.
     */
    private void calcDisplayRect() {
        final float depth = 1.0f;
        FullscreenUtil.calculateScreenDisplayRect(mCamera, mDisplayInfo, depth, mDisplayRect);
        mCamera.calcRectangleAtNearDepth(mGLScreenRect, depth);
    }

    /**
     * Builds eight modes, each with its own listener class, and registers them all with a context
     * that starts on the current window. Later window switches are given to the context through
     * setSlidingWindow.
     */
    private FullscreenPresentationStateContext createPresentationContext() {
        float depth = 1.0f;
        ImageBrowserMode browseMode = new ImageBrowserMode(mDisplayInfo, mCamera, depth,
                new BrowserListener());
        SelectedImageBrowserMode selectedBrowseMode = new SelectedImageBrowserMode(mDisplayInfo,
                mCamera, depth, new SelectedBrowserListener());
        SelectedImageZoomMode selectedZoomMode = new SelectedImageZoomMode(mCamera,
                new SelectedImageZoomerListener(), depth, mDisplayInfo);
        SingleImageZoomMode singleZoomMode = new SingleImageZoomMode(mCamera,
                new SingleImageZoomerListener(), depth, mDisplayInfo);
        PanZoomFadeSlideshowMode slideshowMode = new PanZoomFadeSlideshowMode(mCamera, depth,
                new SlideShowListener());
        MultiImageBrowserMode multiImageBrowseMode = new MultiImageBrowserMode(
                new MultiImageBrowserBrowserListener(), mDisplayInfo,
                depth, mCamera);
        MultiImageTransitionMode multiImageTransitionMode = new MultiImageTransitionMode(
                new MultiImageTransitionListener());
        MultiImageZoomMode multiImageZoomMode = new MultiImageZoomMode(mCamera,
                new MultiImageZoomerListener(), depth, mDisplayInfo);

        return new FullscreenPresentationStateContext(mCurrentSlidingWindow, mStateChangeListener)
                .addPresentationMode(browseMode, singleZoomMode, slideshowMode,
                        multiImageBrowseMode, multiImageZoomMode, multiImageTransitionMode,
                        selectedBrowseMode, selectedZoomMode);
    }

    /**
     * Scales pixels by GL width over viewport width. Example: GL width 2.0 and viewport 1080 px
     * map 540 px to 1.0.
     */
    private float toGLScreenWidth(float screenWidth) {
        return (mGLScreenRect.getWidth() / mCamera.getViewPortWidth() * screenWidth);
    }

    private float toGLScreenHeight(float screenHeight) {
        return (mGLScreenRect.getHeight() / mCamera.getViewPortHeight() * screenHeight);
    }

    /**
     * The glows are made children of the window current during init, which is the fullscreen
     * window, and are sized to the display rectangle.
     */
    private void addGlowSupport(DefaultStuff defaultStuff) {
        mStartGlow = new Glow(Glow.Placement.START, defaultStuff, mSceneRoot.findCamera());
        mEndGlow = new Glow(Glow.Placement.END, defaultStuff, mSceneRoot.findCamera());
        mCurrentSlidingWindow.addChild(mStartGlow);
        mCurrentSlidingWindow.addChild(mEndGlow);
        mStartGlow.setDimensions(mDisplayRect.getWidth(), mDisplayRect.getHeight());
        mEndGlow.setDimensions(mDisplayRect.getWidth(), mDisplayRect.getHeight());
    }

    /**
     * Removes focus from the node the swipe left behind: the previous node for DIR_LEFT, the next
     * node for DIR_RIGHT, and neither with no direction. Then it focuses the new node and applies
     * the stored accessibility focus to it.
     */
    private void handleFocusChanges(ImageNode currentNode) {
        if (mDirection == TouchAnimator.DIR_LEFT) {
            ImageNode prevNode = mCurrentSlidingWindow.getPrev();
            if (prevNode != null) {
                prevNode.onItemFocusLost();
            }
        } else if (mDirection == TouchAnimator.DIR_RIGHT) {
            ImageNode nextNode = mCurrentSlidingWindow.getNext();
            if (nextNode != null) {
                nextNode.onItemFocusLost();
            }
        }

        if (currentNode != null) {
            currentNode.onItemFocused();
            currentNode.setAccessibilityFocused(mHasAccessibilityFocus);
        }
    }

    /**
     * Does nothing while any multi-image state (browser, zoomer or transition) is active;
     * otherwise enters the transition state, whose end is reported by
     * MultiImageTransitionListener.
     */
    @Override
    public void startMultiImageViewMode() {
        PresentationType type = mStateContext.getActive().getType();
        if (!PresentationType.MULTI_IMAGE_BROWSER.equals(type)
                && !PresentationType.MULTI_IMAGE_ZOOMER.equals(type)
                && !PresentationType.MULTI_IMAGE_TRANSITION.equals(type)) {
            mStateContext.changeState(new MultiImageTransitionState());
        }
    }

    /**
     * Order matters here: the old window's content is released before the selected window is
     * filled, bounds are set before loadNodes, and the context receives the new window before a
     * state change so the new state works on it.
     */
    @Override
    public void startSelectedImageViewMode(ItemAdapter glAdapter, int currentItemIndex) {
        mCurrentSlidingWindow.releaseContent();
        mSelectedImageSlidingWindow.init(glAdapter, currentItemIndex);
        mSceneRoot.removeChild(mCurrentSlidingWindow);
        mCurrentSlidingWindow = mSelectedImageSlidingWindow;
        mCurrentSlidingWindow.setItemBounds(mDisplayRect.getWidth(), mDisplayRect.getHeight());
        mSceneRoot.addChild(mCurrentSlidingWindow);
        mCurrentSlidingWindow.loadNodes();
        mStateContext.setSlidingWindow(mCurrentSlidingWindow);
        PresentationType type = mStateContext.getActive().getType();
        // An active selected-image browser is kept rather than restarted.
        if (!PresentationType.SELECTED_IMAGE_BROWSER.equals(type)) {
            mStateContext.changeState(new SelectedImageBrowseState());
        }
        mPresentationListener.onFocusedItemChanged(mCurrentSlidingWindow.getCurrent());
    }

    @Override
    public PresentationListener.PresentationActionType getCurrentPresentationActionType() {
        return mPresentationActionType;
    }

    /**
     * Null-safe: returns null when there is no window or no current node, as the metadata getter
     * below does.
     */
    @Override
    public MediaTypeController getCurrentMediaTypeController() {
        if (mCurrentSlidingWindow == null) {
            return null;
        }
        if (mCurrentSlidingWindow.getCurrent() == null) {
            return null;
        }
        return mCurrentSlidingWindow.getCurrent().getMediaTypeController();
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public Object getCurrentItemMetadata() {
        if (mCurrentSlidingWindow == null) {
            return null;
        }

        ImageNode imageNode = mCurrentSlidingWindow.getCurrent();
        if (imageNode == null) {
            return null;
        }

        return imageNode.getItemMetadata();
    }

    @Override
    public void setFocused(boolean focused) {
        if (mCurrentSlidingWindow == null) {
            return;
        }
        if (mCurrentSlidingWindow.getCurrent() == null) {
            return;
        }

        mCurrentSlidingWindow.getCurrent().setFocused(focused);
    }

    /**
     * The flag is stored even when there is no current node, so handleFocusChanges can apply it to
     * the next node that gains focus.
     */
    @Override
    public void setAccessibilityFocused(boolean focused) {
        mHasAccessibilityFocus = focused;
        if (mCurrentSlidingWindow == null) {
            return;
        }
        if (mCurrentSlidingWindow.getCurrent() == null) {
            return;
        }

        mCurrentSlidingWindow.getCurrent().setAccessibilityFocused(focused);
    }

    /**
     * Mirror of startSelectedImageViewMode. resume passes false because it loads or reloads the
     * nodes itself right afterwards.
     */
    private void backToFullscreenSlidingWindow(boolean shouldLoadNodes) {
        mCurrentSlidingWindow.releaseContent();
        mSceneRoot.removeChild(mCurrentSlidingWindow);
        mCurrentSlidingWindow = mFullscreenSlidingWindow;
        mCurrentSlidingWindow.setItemBounds(mDisplayRect.getWidth(), mDisplayRect.getHeight());
        mSceneRoot.addChild(mCurrentSlidingWindow);
        if (shouldLoadNodes) {
            mCurrentSlidingWindow.loadNodes();
        }
        mStateContext.setSlidingWindow(mCurrentSlidingWindow);
    }

    /**
     * Skips a null node; the node's item is passed on even when it is null.
     */
    private void speakItemInfo(ImageNode node) {
        if (node != null) {
            AlbumItem item = node.getItem();
            mTalkBackHelper.speak(item);
        }

    }

    /**
     * Called when the dimension of the surface changes or when attaching to a
     * new surface (we may have missed some onSurfaceChanged events at that
     * point).
     */
    private void onUpdateSurfaceDimension() {
        // Necessary, since we might have missed some onSurfaceChanged events
        // when we were in detached state.
        calcDisplayRect();
        // Let the state context handle onUpdateSurfaceDimension
        mStateContext.onUpdateSurfaceDimension();
        // Only the fullscreen window updates its focus after resizing, matching onLayoutChanged.
        if (mFullscreenSlidingWindow != null) {
            mFullscreenSlidingWindow.resizeItemBounds(mDisplayRect.getWidth(),
                    mDisplayRect.getHeight());
            mFullscreenSlidingWindow.updateFocus();
        }

        if (mSelectedImageSlidingWindow != null) {
            mSelectedImageSlidingWindow.resizeItemBounds(mDisplayRect.getWidth(),
                    mDisplayRect.getHeight());
        }

        // Set dimensions for Glow nodes (used for over panning)
        mStartGlow.setDimensions(mDisplayRect.getWidth(), mDisplayRect.getHeight());
        mEndGlow.setDimensions(mDisplayRect.getWidth(), mDisplayRect.getHeight());
    }

    /**
     * Keeps the plain and snapshot stop requests of the single-image zoomer, but pinching out does
     * nothing instead of leaving fullscreen.
     */
    private class MultiImageZoomerListener extends SingleImageZoomerListener {

        @Override
        public void onExitZoomModeByPinchOut() {
        }
    }

    /**
     * The end of the transition animation becomes a state action, so the state context decides the
     * next state.
     */
    private class MultiImageTransitionListener
            implements MultiImageTransitionMode.MultiImageTransitionModeListener {

        @Override
        public void onTransitionAnimationEnd() {
            mStateContext.notifyAction(StateAction.FINISH_MULTI_IMAGE_TRANSITION_MODE);
        }
    }

    private class MultiImageBrowserBrowserListener
            implements MultiImageBrowserMode.MultiImageBrowserModeListener {

        @Override
        public void onMultiImageBrowserModeFinished() {
            mStateContext.notifyAction(StateAction.FINISH_MULTI_IMAGE_BROWSER_MODE);
        }
    }

    /**
     * Reports the index and the focused node for each slideshow step, without running
     * handleFocusChanges or speaking the item.
     */
    private class SlideShowListener implements SelfRunningMode.SelfRunningListener {

        @Override
        public void onStopRequest() {
            mStateContext.notifyAction(StateAction.MODE_STOP_REQ);
        }

        @Override
        public void onFocusedItemChanged(ImageNode imageNode) {
            int index = imageNode.getIndex();
            mPresentationListener.onFullscreenItemIndexChanged(index);
            mPresentationListener.onFocusedItemChanged(imageNode);
        }
    }

    /**
     * Handles focus like BrowserListener but never reports onFullscreenItemIndexChanged.
     */
    private class SelectedBrowserListener
            implements SelectedImageBrowserMode.SelectedBrowseModeListener {

        @Override
        public void onFocusedItemChanged(ImageNode imageNode) {
            handleFocusChanges(imageNode);
            mPresentationListener.onFocusedItemChanged(imageNode);
        }

        @Override
        public void onShowImageCompleted(ImageNode imageNode) {
            handleFocusChanges(imageNode);
            mPresentationListener.onShowImageCompleted(imageNode);
            speakItemInfo(imageNode);
        }

        @Override
        public void onShowImageFailed(ImageNode imageNode) {
            handleFocusChanges(imageNode);
            mPresentationListener.onShowImageFailed(imageNode);
            speakItemInfo(imageNode);
        }

        /**
         * The fullscreen window is restored and loaded before the state action, so the following
         * state works on it; the focus report then names its current node.
         */
        @Override
        public void onSelectedImageBrowserModeFinished() {
            backToFullscreenSlidingWindow(true);
            mStateContext.notifyAction(StateAction.FINISH_SELECTED_IMAGE_BROWSER_MODE);
            mPresentationListener.onFocusedItemChanged(mCurrentSlidingWindow.getCurrent());
        }
    }

    /**
     * Only a plain exit stops the mode; exits by pinch-out or while zoomed are ignored here.
     */
    private class SelectedImageZoomerListener implements ImageZoomMode.ZoomModeListener {

        @Override
        public void onExitZoomMode() {
            mStateContext.notifyAction(StateAction.MODE_STOP_REQ);
        }

        @Override
        public void onExitZoomModeByPinchOut() {
        }

        @Override
        public void onExitZoomModeWhileZoomed() {
        }
    }

    /**
     * Maps three ways of leaving zoom to three results: a stop request, a snapshot stop request,
     * and leaving fullscreen altogether on pinch-out.
     */
    private class SingleImageZoomerListener implements ImageZoomMode.ZoomModeListener {

        @Override
        public void onExitZoomMode() {
            mStateContext.notifyAction(StateAction.MODE_STOP_REQ);
        }

        @Override
        public void onExitZoomModeWhileZoomed() {
            mStateContext.notifyAction(StateAction.MODE_SNAPSHOT_STOP_REQ);
        }

        @Override
        public void onExitZoomModeByPinchOut() {
            mPresentationListener.onExitFullscreenByPinchOut();
        }
    }

    /**
     * Connects the browse mode to focus handling, the glows and the listener.
     */
    private class BrowserListener implements ImageBrowserMode.BrowseModeListener {

        @Override
        public void onShowImageCompleted(ImageNode imageNode) {
            handleFocusChanges(imageNode);
            mPresentationListener.onShowImageCompleted(imageNode);
            speakItemInfo(imageNode);
        }

        @Override
        public void onShowImageFailed(ImageNode imageNode) {
            handleFocusChanges(imageNode);
            mPresentationListener.onShowImageFailed(imageNode);
            speakItemInfo(imageNode);
        }

        @Override
        public void onFocusedItemChanged(ImageNode imageNode) {
            handleFocusChanges(imageNode);
            mPresentationListener.onFullscreenItemIndexChanged(imageNode.getIndex());
            mPresentationListener.onFocusedItemChanged(imageNode);
        }

        /**
         * A snap to the next image counts as a performed transition and a snap back as an aborted
         * one, so the state context can react to either.
         */
        @Override
        public void onSnapToNextStarted() {
            mStateContext.notifyAction(StateAction.IMAGE_TRANSITION_PERFORMED);
        }

        @Override
        public void onSnapBackFinished() {
            mStateContext.notifyAction(StateAction.IMAGE_TRANSITION_ABORTED);
        }

        /**
         * Both direction callbacks stop any glow and store the direction that onScroll,
         * handleFocusChanges and pauseImpl read.
         */
        @Override
        public void onInitialDirectionEstablished(int direction) {
            mStartGlow.stopScroll();
            mEndGlow.stopScroll();
            mDirection = direction;
        }

        @Override
        public void onScrollDirectionChanged(int direction) {
            mStartGlow.stopScroll();
            mEndGlow.stopScroll();
            mDirection = direction;
        }

        @Override
        public void onSloppyBack() {
            mPresentationListener.onExitFullscreenBySloppyBack();
        }

        @Override
        public void onFinishedSwiping(ImageNode imageNode) {
            speakItemInfo(imageNode);
        }

        /**
         * The presentation listener's answer is returned to the browse mode unchanged.
         */
        @Override
        public boolean onChangeAnimationStarted() {
            return mPresentationListener.onChangeImageStarted();
        }

        @Override
        public void onChangeImageRequired(KeyguardDismissCallbackListener listener) {
            mPresentationListener.onChangeImageRequired(listener);
        }
    }


}
