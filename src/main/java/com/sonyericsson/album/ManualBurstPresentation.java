/*
 * Runs the fullscreen view of one manual burst group: it acts as the ListSource that builds
 * ImageNodes for a ManualBurstSlidingWindow, and it routes touch, key and lifecycle calls to a
 * FullscreenPresentationStateContext with browse, zoom and transition modes. The constructor
 * measures the display, init builds the modes, and onPresentationSwitch(true) picks the adapter
 * and start index before resume loads nodes and starts a state. Focus changes, clicks, loaded
 * images and exit requests go out through the PresentationListener. mListSourceIndex, the shared
 * hit Ray and the scale accumulators are reused across callbacks instead of being reallocated.
 */
package com.sonyericsson.album;

import android.net.Uri;
import android.view.View;

import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.fullscreen.FullscreenFlags;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.Presentation;
import com.sonyericsson.album.fullscreen.PresentationListener;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNodeFactory;
import com.sonyericsson.album.fullscreen.imagenode.ItemAdapterHolder;
import com.sonyericsson.album.fullscreen.imagenode.ListSource;
import com.sonyericsson.album.fullscreen.imagenode.ManualBurstSlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.iqi.IQIManager;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.fullscreen.presentation.FullscreenPresentationStateContext;
import com.sonyericsson.album.fullscreen.presentation.ImageLoadedListener;
import com.sonyericsson.album.fullscreen.presentation.ManualBurstBrowserMode;
import com.sonyericsson.album.fullscreen.presentation.ManualBurstTransitionMode;
import com.sonyericsson.album.fullscreen.presentation.ManualBurstZoomMode;
import com.sonyericsson.album.fullscreen.presentation.data.BurstPresentationData;
import com.sonyericsson.album.fullscreen.presentation.states.ManualBurstBrowseState;
import com.sonyericsson.album.fullscreen.presentation.states.ManualBurstTransitionState;
import com.sonyericsson.album.fullscreen.presentation.states.State;
import com.sonyericsson.album.fullscreen.presentation.states.StateAction;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;

import java.util.EnumSet;
import java.util.Set;

/**
 * Serves two roles: as Presentation it takes lifecycle and input from the fullscreen host, and as
 * ListSource it answers the sliding window's requests for the current, next and previous nodes.
 */
public class ManualBurstPresentation implements Presentation, ListSource {
    public static final String TAG = "ManualBurstPresentation";
    /**
     * Near depth shared by the display rectangle, the GL screen rectangle, the margin conversions
     * and all three modes, so those computations agree on scale only while they use this one
     * constant.
     */
    private static final float DEPTH = 1f;
    private final Camera mCamera;
    private final DisplayInfo mDisplayInfo;
    private final ItemAdapterHolder mItemAdapterHolder;
    /**
     * Visible area at DEPTH; its width and height become the item bounds in init and
     * resizeItemBounds.
     */
    private final Rectangle mDisplayRect = new Rectangle();
    /**
     * Screen rectangle at the camera's near depth, used only to turn pixel coordinates and
     * velocities into GL screen units.
     */
    private final Rectangle mGLScreenRect = new Rectangle();
    private final IQIManager mIQIManager;
    private final ImageNodeFactory mImageNodeFactory;
    /**
     * Assigned in initManualBurstSlidingWindow, so attach, detach, createImageNode and
     * onContentChange need a prior onPresentationSwitch(true).
     */
    private ItemAdapter mListSourceAdapter;
    private SceneNode mSceneRoot;
    private final TalkBackHelper mTalkBackHelper;
    private ManualBurstSlidingWindow mManualBurstSlidingWindow;
    private PresentationListener mPresentationListener;
    /**
     * Adapter position of the focused item; getCurrentImage builds the window around it, the
     * browse listener updates it on swipes and onContentChange clamps it after deletions.
     */
    private int mListSourceIndex;
    private int mWindowHorizontalMarginPx = 0;
    /**
     * Pixel margin set by onLayoutChanged and converted to GL units in resizeItemBounds; the
     * horizontal margin above keeps its initial 0 in this class.
     */
    private int mWindowVerticalMarginPx = 0;
    /**
     * True from resume until pauseImpl; onContentChange restarts the window only while it is set.
     */
    private boolean mIsRunning;

    private FullscreenPresentationStateContext mStateContext;
    //Temporary variables used for computation of scaling to avoid new allocations for each scale callback.
    private float mScaleTot;
    /**
     * mScaleTot is the running product of scale factors since onScaleBegin; the last X and Y hold
     * the previous centered focus point so onScale can pass per-event deltas.
     */
    private float mScaleLastX;
    private float mScaleLastY;
    //Temporary ray object used for hit ray calculation to avoid new allocations for each hit.
    private final Ray mRay = new Ray();
    /**
     * Counted texture reference handed only to BURST_COVER items; it is replaced through
     * setCoverImagePreview and dropped on detach and destroy.
     */
    private TextureRef mCoverImagePreview;

    /**
     * Registered in attach and removed in detach, so content changes are handled only while the
     * presentation is shown.
     */
    private final AdapterListener mListSourceAdapterListener = new AdapterListener() {

        @Override
        public void onAdapterResult(AdapterResult adapterResult) {
            // No op
        }

        @Override
        public void onFirstItemsReady() {
            // no op
        }

        @Override
        public void onContentChange(Uri changedItemUri) {
            // size is read once and then compared against the index; an index past the end is
            // pulled back to the last item, e.g. 3 items left while index 5 gives index 2.
            final int size = mListSourceAdapter.getSize();
            if (mListSourceAdapter.getSize() > 0) {
                if (size <= mListSourceIndex) {
                    mListSourceIndex = size - 1;
                }
                // Pause then resume(false, no flags) reloads nodes in place rather than animating
                // in, and restarts in the browse state because TRANSITION_ANIMATION is absent.
                if (isRunning()) {
                    pause();
                    resume(false, EnumSet.noneOf(FullscreenFlags.class));
                }
            } else {
                // All item has been deleted
                mPresentationListener.onExitManualBurstSelectScreen();
            }
        }
    };
    /**
     * On every state change, looks up the adapter for the current item's file URI and reports the
     * MANUAL_BURST action type with that adapter and item.
     */
    private final FullscreenPresentationStateContext.StateChangeListener mStateChangeListener =
            new FullscreenPresentationStateContext.StateChangeListener() {
                @Override
                public void onStateChanged(State state) {
                    final AlbumItem currentItem = getCurrentItem();
                    final ItemAdapter itemAdapter =
                            mItemAdapterHolder.getItemAdapter(currentItem.getFileUri());
                    final BurstPresentationData data = new BurstPresentationData(itemAdapter, currentItem);
                    mPresentationListener.onPresentationActionTypeChanged(
                            PresentationListener.PresentationActionType.MANUAL_BURST, data);
                }
            };
    /**
     * Forwards the loaded index to the listener; the null check covers loads that finish before
     * init has set a listener.
     */
    private ImageLoadedListener mImageLoadedListener = new ImageLoadedListener() {
        @Override
        public void onImageLoaded(int index) {
            if (mPresentationListener != null) {
                mPresentationListener.onFullscreenImageLoaded(index);
            }
        }
    };

    /**
     * Rectangles are computed here, before init sizes the window, and the caller's cover preview
     * is taken through setCoverImagePreview so this object holds its own reference.
     */
    public ManualBurstPresentation(Camera camera, DisplayInfo displayInfo,
                                   ItemAdapterHolder itemAdapterHolder, IQIManager iqiManager,
                                   ImageNodeFactory imageNodeFactory, TextureRef coverImagePreview,
                                   TalkBackHelper talkBackHelper) {
        mCamera = camera;
        mDisplayInfo = displayInfo;
        mItemAdapterHolder = itemAdapterHolder;
        mIQIManager = iqiManager;
        mImageNodeFactory = imageNodeFactory;
        mTalkBackHelper = talkBackHelper;

        calcDisplayRect();
        setCoverImagePreview(coverImagePreview);
    }

    /**
     * Must run before onPresentationSwitch or resume. Item bounds start at the full display size;
     * the layout margins are applied later by resizeItemBounds. The three modes share the camera,
     * display info and DEPTH and are registered on a state context bound to this window.
     */
    public void init(SceneNode scene, ManualBurstSlidingWindow window, PresentationListener listener) {
        mManualBurstSlidingWindow = window;
        mSceneRoot = scene;
        mPresentationListener = listener;
        mManualBurstSlidingWindow.setItemBounds(
                mDisplayRect.getWidth(), mDisplayRect.getHeight());
        final ManualBurstBrowserMode
                manualBurstBrowserMode =
                new ManualBurstBrowserMode(
                        mDisplayInfo, mCamera, DEPTH, new ManualBurstBrowseListener());
        final ManualBurstZoomMode
                manualBurstZoomMode =
                new ManualBurstZoomMode(
                        mCamera, new ManualBurstZoomerListener(), DEPTH, mDisplayInfo);
        final ManualBurstTransitionMode
                manualBurstTransitionMode =
                new ManualBurstTransitionMode(
                        mDisplayInfo, mCamera, DEPTH, new ManualBurstTransitionListener());

        mStateContext =
                new FullscreenPresentationStateContext(mManualBurstSlidingWindow, mStateChangeListener)
                        .addPresentationMode(
                                manualBurstBrowserMode, manualBurstZoomMode, manualBurstTransitionMode
                        );
    }

    @Override
    public void onPresentationSwitch(boolean show, AlbumItem focusedItem) {
        // When showing, the adapter and index are resolved before the window joins the scene and
        // attach registers the listener. When hiding, detach first pauses and releases content,
        // and then the window leaves the scene.
        if (show) {
            initManualBurstSlidingWindow(focusedItem);
            mSceneRoot.addChild(mManualBurstSlidingWindow);
            attach();
        } else {
            detach();
            mSceneRoot.removeChild(mManualBurstSlidingWindow);
        }
    }

    /**
     * Throws IllegalStateException when there is no focused item or the holder has no adapter for
     * its file URI. The start index is the adapter position of the item's content URI.
     */
    private void initManualBurstSlidingWindow(AlbumItem focusedItem) {
        if (focusedItem == null) {
            throw new IllegalStateException("Current item should not be null");
        }

        final String fileUri = focusedItem.getFileUri();
        mListSourceAdapter = mItemAdapterHolder.getItemAdapter(fileUri);

        if (mListSourceAdapter == null) {
            throw new IllegalStateException("ListSourceAdapter cannot be null");
        }
        mListSourceIndex = mListSourceAdapter.getPosition(focusedItem.getContentUri());
    }

    /**
     * mDisplayRect is the usable display area at DEPTH; mGLScreenRect is the camera's near
     * rectangle used for input conversion.
     */
    private void calcDisplayRect() {
        FullscreenUtil.calculateScreenDisplayRect(mCamera, mDisplayInfo, DEPTH, mDisplayRect);
        mCamera.calcRectangleAtNearDepth(mGLScreenRect, DEPTH);
    }

    @Override
    public void resume(boolean animateIn, Set<FullscreenFlags> flags) {
        mIsRunning = true;
        // The focus is captured before the nodes are rebuilt so it can be compared with the new
        // current item afterwards.
        final AlbumItem oldFocus = getCurrentItem();
        // loadNodes is used when animating in and reloadNodes otherwise; either way the window
        // takes its nodes through getCurrentImage, getNextImage and getPrevImage.
        if (animateIn) {
            mManualBurstSlidingWindow.loadNodes();
        } else {
            mManualBurstSlidingWindow.reloadNodes();
        }

        if (flags.contains(FullscreenFlags.TRANSITION_ANIMATION)) {
            mStateContext.initialize(new ManualBurstTransitionState());
        } else {
            mStateContext.initialize(new ManualBurstBrowseState());
        }

        // The listener is told when there was no earlier focus or when the current item differs by
        // equals, e.g. after onContentChange clamped the index.
        final boolean isFocusedItemChanged =
                oldFocus == null || !oldFocus.equals(getCurrentItem());
        if (isFocusedItemChanged) {
            mPresentationListener.onFocusedItemChanged(mManualBurstSlidingWindow.getCurrent());
        }
    }

    @Override
    public void pause() {
        pauseImpl();
    }

    /**
     * The running flag is cleared first, the current node loses focus, and then the state context
     * pauses before the window releases its content.
     */
    private void pauseImpl() {
        mIsRunning = false;
        final ImageNode imageNode = mManualBurstSlidingWindow.getCurrent();
        if (imageNode != null) {
            imageNode.onItemFocusLost();
        }
        mStateContext.pause();
        mManualBurstSlidingWindow.releaseContent();
    }

    @Override
    public void attach() {
        // Dimensions are recomputed on attach so the item bounds reflect the current surface and
        // the last layout margins.
        mListSourceAdapter.addAdapterListener(mListSourceAdapterListener);
        onUpdateSurfaceDimension();
    }

    @Override
    public void detach() {
        // Also pauses and releases the cover preview, so it is no longer held for BURST_COVER
        // items.
        mListSourceAdapter.removeAdapterListener(mListSourceAdapterListener);
        pauseImpl();
        setCoverImagePreview(null);
    }

    @Override
    public void destroy() {
        // The null check lets destroy run when init never happened or a second time. The window is
        // removed from the scene and releases its content before the field is cleared.
        if (mManualBurstSlidingWindow != null) {
            mSceneRoot.removeChild(mManualBurstSlidingWindow);
            mManualBurstSlidingWindow.releaseContent();
            mManualBurstSlidingWindow = null;
        }
        setCoverImagePreview(null);
        mSceneRoot = null;
    }

    @Override
    public void onSurfaceChanged(boolean firstTime) {
        onUpdateSurfaceDimension();
    }

    /**
     * The rectangles are recomputed first because resizeItemBounds reads mDisplayRect; the state
     * context is updated in between.
     */
    private void onUpdateSurfaceDimension() {
        calcDisplayRect();
        mStateContext.onUpdateSurfaceDimension();
        resizeItemBounds();

    }

    @Override
    public void onLayoutChanged(LayoutSettings settings) {
        // Vertical margin sums the status bar, action bar, action layer and two burst margins,
        // e.g. 24+56+16+(48+16) = 160 px. The new value takes effect at the next
        // onUpdateSurfaceDimension.
        mStateContext.onLayoutChanged(settings);
        mWindowVerticalMarginPx = settings.getPxStatusBarHeight() +
                settings.mPxActionBarHeight +
                settings.mPxBurstWindowMargin +
                (settings.mPxActionLayerHeight + settings.mPxBurstWindowMargin);
    }

    /**
     * Pixel margins become GL lengths at DEPTH and are subtracted from the display size, e.g.
     * width 2.0 and height 3.5 with a vertical margin worth 0.5 give bounds 2.0 by 3.0.
     */
    private void resizeItemBounds() {
        if (mManualBurstSlidingWindow != null) {
            final float width = mDisplayRect.getWidth();
            final float height = mDisplayRect.getHeight();
            final float xMarginWidthGlUnits =
                    mCamera.calcWidthAtNearDepth(DEPTH, mWindowHorizontalMarginPx);
            final float yMarginWidthGlUnits =
                    mCamera.calcHeightAtNearDepth(DEPTH, mWindowVerticalMarginPx);
            mManualBurstSlidingWindow.resizeItemBounds(width - xMarginWidthGlUnits,
                    height - yMarginWidthGlUnits);

        }

    }

    /**
     * Null when the window has no current node, for example before nodes load or at an empty
     * position.
     */
    @Override
    public AlbumItem getCurrentItem() {
        final AlbumItem item;
        final ImageNode current = mManualBurstSlidingWindow.getCurrent();
        if (current != null) {
            item = current.getItem();
        } else {
            item = null;
        }
        return item;
    }

    @Override
    public TextureRef getCurrentItemTexture() {
        final ImageNode current = mManualBurstSlidingWindow.getCurrent();
        final TextureRef previewRef;
        if (current != null) {
            previewRef = current.getSharedPreview();
        } else {
            previewRef = null;
        }
        return previewRef;
    }

    @Override
    public Object getCurrentItemMetadata() {
        // no op
        return null;
    }

    @Override
    public AlbumItem getPreviousItem() {
        final ImageNode imgNode = mManualBurstSlidingWindow.getPrev();
        if (imgNode != null) {
            return imgNode.getItem();
        } else {
            return null;
        }
    }

    @Override
    public AlbumItem getNextItem() {
        final ImageNode imgNode = mManualBurstSlidingWindow.getNext();
        if (imgNode != null) {
            return imgNode.getItem();
        } else {
            return null;
        }
    }

    @Override
    public void startSlideshow(SteppingCondition condition, View progressView) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refresh() {
        // Visits every window slot and skips empty ones, which exist at the ends of the burst.
        if (mManualBurstSlidingWindow != null) {
            for (int i = 0; i < mManualBurstSlidingWindow.getSize(); i++) {
                if (mManualBurstSlidingWindow.getImageNode(i) != null) {
                    mManualBurstSlidingWindow.getImageNode(i).refresh();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown() {
        // no op
        return false;
    }

    @Override
    public boolean onKeyUp() {
        // no op
        return false;
    }

    @Override
    public boolean onKeyMenu() {
        // no op
        return false;
    }

    @Override
    public boolean onBack() {
        // Back handling depends entirely on which state is active.
        return mStateContext.getActive().onBack();
    }

    @Override
    public void startMultiImageViewMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startSelectedImageViewMode(ItemAdapter itemAdapter, int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PresentationListener.PresentationActionType getCurrentPresentationActionType() {
        return PresentationListener.PresentationActionType.MANUAL_BURST;
    }

    /**
     * Returns null when the window is gone or has no current node; otherwise returns that node's
     * controller.
     */
    @Override
    public MediaTypeController getCurrentMediaTypeController() {
        final MediaTypeController mediaTypeController;

        if (mManualBurstSlidingWindow == null || mManualBurstSlidingWindow.getCurrent() == null) {
            mediaTypeController = null;
        } else {
            mediaTypeController = mManualBurstSlidingWindow.getCurrent().getMediaTypeController();
        }
        return mediaTypeController;
    }

    @Override
    public void moveTo(int position) {
        mStateContext.getActive().moveTo(position);
    }

    @Override
    public void updateDimension() {
        onUpdateSurfaceDimension();
    }

    @Override
    public ItemAdapter getFullscreenItemAdapter() {
        // Resolves the adapter from the current item's file URI, which is the same lookup
        // initManualBurstSlidingWindow makes; null when nothing is focused.
        final AlbumItem focusedItem = getCurrentItem();
        final ItemAdapter focusedItemAdapter;
        if (focusedItem != null) {
            focusedItemAdapter = mItemAdapterHolder.getItemAdapter(focusedItem.getFileUri());
        } else {
            focusedItemAdapter = null;
        }
        return focusedItemAdapter;
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // No op
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        // Always reports the tap as consumed, even when there is no current node.
        onSingleTapInternal(x, y);
        return true;
    }

    /**
     * The hit ray is built from raw screen pixels into the shared mRay, and the node's click
     * result is passed with the node to the listener.
     */
    private void onSingleTapInternal(float x, float y) {
        final ImageNode current = mManualBurstSlidingWindow.getCurrent();
        if (current != null) {
            mCamera.calculateHitRayScreen(x, y, mRay);
            mPresentationListener.onFocusedItemClicked(
                    current, current.dispatchSingleClickEvent(x, y, mRay));
        }
    }

    @Override
    public void onLongPress(float x, float y) {
        // Same hit-ray path as a single tap, but dispatches a long-click event to the current
        // node.
        final ImageNode current = mManualBurstSlidingWindow.getCurrent();
        if (current != null) {
            mCamera.calculateHitRayScreen(x, y, mRay);
            mPresentationListener.onFocusedItemClicked(
                    current, current.dispatchLongClickEvent(x, y, mRay));
        }
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        // Only zoom-enabled nodes react. Coordinates are centered on the GL screen with x negated,
        // e.g. viewport 1080 px, GL width 2.0, tap x 810 gives 1.5 − 1.0 = 0.5, then −0.5.
        boolean done = false;
        final ImageNode current = mManualBurstSlidingWindow.getCurrent();
        if (current != null && current.isZoomEnabled()) {
            mStateContext.notifyAction(StateAction.TOUCH_DOUBLE_TAP);
            x = -(toGLScreenWidth(x) - mGLScreenRect.getWidth() * 0.5f);
            y = (toGLScreenHeight(y) - mGLScreenRect.getHeight() * 0.5f);
            done = mStateContext.getActive().onDoubleTap(x, y);
        }
        return done;
    }

    @Override
    public boolean onScroll(float x, float y, float x_delta, float y_delta) {
        // The action is reported before conversion. Positions and deltas are scaled to GL units
        // without centering, and only the x position is negated.
        mStateContext.notifyAction(StateAction.TOUCH_SCROLL);
        x = toGLScreenWidth(x);
        y = toGLScreenHeight(y);
        x_delta = toGLScreenWidth(x_delta);
        y_delta = toGLScreenHeight(y_delta);

        return mStateContext.getActive().onScroll(-x, y, x_delta, y_delta);
    }

    @Override
    public boolean onFling(float x_velocity, float y_velocity) {
        // Velocities are scaled to GL units per second, and y is negated so upward motion is
        // positive.
        mStateContext.notifyAction(StateAction.TOUCH_FLING);
        x_velocity = toGLScreenWidth(x_velocity);
        y_velocity = -toGLScreenHeight(y_velocity);

        return mStateContext.getActive().onFling(x_velocity, y_velocity);
    }

    /**
     * Scales a pixel length by GL width over viewport width, e.g. 540 px with GL width 2.0 and
     * viewport 1080 gives 1.0.
     */
    private float toGLScreenWidth(float glWorldWidth) {
        return mGLScreenRect.getWidth() / mCamera.getViewPortWidth() * glWorldWidth;
    }

    /**
     * Vertical counterpart of toGLScreenWidth, using the GL height and the viewport height.
     */
    private float toGLScreenHeight(float glWorldHeight) {
        return mGLScreenRect.getHeight() / mCamera.getViewPortHeight() * glWorldHeight;
    }

    /**
     * Only zoom-enabled nodes start a scale. The focus point is centered with y flipped, and it
     * seeds the last position while the total restarts at 1.
     */
    @Override
    public boolean onScaleBegin(float x, float y) {
        boolean done = false;
        final ImageNode focusedImageNode = mManualBurstSlidingWindow.getCurrent();
        if (focusedImageNode != null && focusedImageNode.isZoomEnabled()) {
            mStateContext.notifyAction(StateAction.TOUCH_SCALE_BEGIN);
            x = toGLScreenWidth(x) - mGLScreenRect.getWidth() * 0.5f;
            y = -(toGLScreenHeight(y) - mGLScreenRect.getHeight() * 0.5f);

            mScaleLastX = x;
            mScaleLastY = y;
            mScaleTot = 1f;
            done = mStateContext.getActive().onBeginScale(x, y);
        }
        return done;
    }

    @Override
    public boolean onScale(float x, float y, float deltaScaleFactor) {
        mStateContext.notifyAction(StateAction.TOUCH_SCALE);
        // The ray is computed from raw pixels before x and y are converted to centered GL units.
        mCamera.calculateHitRayScreen(x, y, mRay);
        x = toGLScreenWidth(x) - mGLScreenRect.getWidth() * 0.5f;
        y = -(toGLScreenHeight(y) - mGLScreenRect.getHeight() * 0.5f);

        // Accumulates the total, e.g. factors 1.1 then 1.2 give 1.32. The deltas are taken against
        // the previous event, and the last position is updated only after the state handles the
        // event.
        mScaleTot *= deltaScaleFactor;
        final boolean ret = mStateContext.getActive().onScale(
                mRay, x, y, x - mScaleLastX, y - mScaleLastY, deltaScaleFactor, mScaleTot);
        mScaleLastX = x;
        mScaleLastY = y;
        return ret;
    }

    @Override
    public void onScaleEnd() {
        mStateContext.notifyAction(StateAction.TOUCH_SCALE_END);
        mStateContext.getActive().onEndScale();
    }

    @Override
    public void onDown(float x, float y) {
        // The node gets the hit ray from raw pixels first; the active state then gets centered GL
        // coordinates with y flipped, as in a scale.
        mStateContext.notifyAction(StateAction.TOUCH_DOWN);
        mCamera.calculateHitRayScreen(x, y, mRay);
        final ImageNode focusedImageNode = mManualBurstSlidingWindow.getCurrent();
        if (focusedImageNode != null) {
            focusedImageNode.onDown(mRay);
        }
        x = toGLScreenWidth(x) - mGLScreenRect.getWidth() * 0.5f;
        y = -(toGLScreenHeight(y) - mGLScreenRect.getHeight() * 0.5f);

        mStateContext.getActive().onDown(x, y);
    }

    @Override
    public void onUp() {
        // The current node sees the release before the active state does.
        mStateContext.notifyAction(StateAction.TOUCH_UP);
        final ImageNode focusedImageNode = mManualBurstSlidingWindow.getCurrent();
        if (focusedImageNode != null) {
            focusedImageNode.onUp();
        }
        mStateContext.getActive().onUp();
    }

    @Override
    public void onHoverEnter(float x, float y) {
        final ImageNode current = mManualBurstSlidingWindow.getCurrent();
        if (current != null) {
            mCamera.calculateHitRayScreen(x, y, mRay);
            current.onHoverEnter(x, y, mRay);
        }
    }

    @Override
    public void onHoverExit() {
        // No coordinates arrive here, so the node gets whatever ray mRay last held from any input
        // callback.
        final ImageNode current = mManualBurstSlidingWindow.getCurrent();
        if (current != null) {
            current.onHoverExit(mRay);
        }
    }

    @Override
    public boolean onKeyLeft() {
        return mStateContext.getActive().onKeyLeft();
    }

    @Override
    public boolean onKeyRight() {
        return mStateContext.getActive().onKeyRight();
    }

    @Override
    public boolean onKeyEnter() {
        boolean done = true;
        switch (mStateContext.getActive().getType()) {
            case MANUAL_BURST_IMAGE_BROWSER:
                final ImageNode current = mManualBurstSlidingWindow.getCurrent();
                if (current != null) {
                    mPresentationListener.onFocusedItemClicked(current,
                            current.getMediaTypeController().getClickEvent());
                }
                break;
            default:
                done = false;
                break;
        }
        return done;
    }

    @Override
    public boolean onKeyBack() {
        return mStateContext.getActive().onKeyBack();
    }

    @Override
    public void setAccessibilityFocused(boolean focused) {
        if (mManualBurstSlidingWindow == null || mManualBurstSlidingWindow.getCurrent() == null) {
            return;
        } else {
            mManualBurstSlidingWindow.getCurrent().setAccessibilityFocused(focused);
        }
    }

    /**
     * Calls the current node's setAccessibilityFocused, exactly like setAccessibilityFocused
     * above; it does nothing when there is no window or current node.
     */
    @Override
    public void setFocused(boolean focused) {
        if (mManualBurstSlidingWindow == null || mManualBurstSlidingWindow.getCurrent() == null) {
            return;
        } else {
            mManualBurstSlidingWindow.getCurrent().setAccessibilityFocused(focused);
        }
    }

    /**
     * Returns null for an index below 0 or at or past the adapter size, e.g. −1 or size, and for a
     * null item; these nulls mark the ends of the window. The loader is keyed by the item identity
     * cast to int, and BURST_COVER items get the cover preview when one is held.
     */
    private ImageNode createImageNode(int index, float width, float height) {
        final ImageNode imageNode;
        if (index < 0 || mListSourceAdapter.getSize() <= index) {
            imageNode = null;
        } else {
            final Object object = mListSourceAdapter.getItem(index);
            if (object == null) {
                imageNode = null;
            } else {
                final AlbumItem albumItem = (AlbumItem) object;
                final IQITextureLoader loader =
                        mIQIManager.createLoaderForImage((int) albumItem.getIdentity());
                if (mCoverImagePreview != null &&
                        albumItem.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                    imageNode = mImageNodeFactory.createWithSelectionController(
                            albumItem, index, width, height, loader, mCoverImagePreview,
                            mImageLoadedListener);
                } else {
                    imageNode = mImageNodeFactory.createWithSelectionController(
                            albumItem, index, width, height, loader, mImageLoadedListener);
                }
            }

        }
        return imageNode;
    }

    /**
     * The window's centre node is always built at mListSourceIndex.
     */
    @Override
    public ImageNode getCurrentImage(float width, float height) {
        return createImageNode(mListSourceIndex, width, height);
    }

    @Override
    public ImageNode getNextImage(ImageNode current, float width, float height,
                                  boolean ignoreCurrent, Set<MediaType> mediaTypes) {
        if (ignoreCurrent) {
            throw new UnsupportedOperationException("Wrap around is not supported.");
        } else {
            return createImageNode(current.getIndex() + 1, width, height);
        }
    }

    @Override
    public ImageNode getPrevImage(ImageNode current, float width, float height,
                                  boolean ignoreCurrent, Set<MediaType> mediaTypes) {
        if (ignoreCurrent) {
            throw new UnsupportedOperationException("Wrap around is not supported.");
        } else {
            return createImageNode(current.getIndex() - 1, width, height);
        }
    }

    /**
     * A non-null texture replaces the held reference through Ref.assign; null releases the held
     * one through Ref.decRef and stores the result.
     */
    private void setCoverImagePreview(TextureRef coverImagePreview) {
        if (coverImagePreview != null) {
            mCoverImagePreview = Ref.assign(mCoverImagePreview, coverImagePreview);
        } else {
            mCoverImagePreview = Ref.decRef(mCoverImagePreview);
        }
    }

    /**
     * Keeps mListSourceIndex in step with swipes, so later reloads rebuild around the new focus,
     * and turns browse events into state actions, exits and spoken feedback.
     */
    private class ManualBurstBrowseListener
            implements ManualBurstBrowserMode.ManualBurstBrowseModeListener {
        /**
         * Delay before speaking after moveTo; a finished swipe speaks with no delay.
         */
        private static final int SPEAK_TEXT_DELAY_MILLIS = 100;

        @Override
        public void onFocusedItemChanged(ImageNode imageNode) {
            mListSourceIndex = imageNode.getIndex();
            mPresentationListener.onFocusedItemChanged(imageNode);
        }

        @Override
        public void onSnapBackFinished() {
            mStateContext.notifyAction(StateAction.IMAGE_TRANSITION_ABORTED);
        }

        @Override
        public void onSnapToNextStarted() {
            mStateContext.notifyAction(StateAction.IMAGE_TRANSITION_PERFORMED);
        }

        @Override
        public void onFinishedSwiping(ImageNode imageNode) {
            speakItemInfo(imageNode, 0);
        }

        @Override
        public void onShowImageCompleted(ImageNode imageNode) {

        }

        @Override
        public void onShowImageFailed(ImageNode imageNode) {

        }

        @Override
        public void onInitialDirectionEstablished(int snapOffset) {
            // no op
        }

        @Override
        public void onScrollDirectionChanged(int direction) {
            // no op
        }

        @Override
        public void onManualBurstBrowseFinished() {
            mPresentationListener.onExitManualBurstSelectScreen();
        }

        @Override
        public void onMoveToFinished(ImageNode imageNode) {
            speakItemInfo(imageNode, SPEAK_TEXT_DELAY_MILLIS);
        }

        /**
         * Speaks a 1-based position and the adapter size, e.g. index 2 of 5 passes 3 and 5 to the
         * string.
         */
        private void speakItemInfo(ImageNode imageNode, long speakTextdelay) {
            if (imageNode != null) {
                final int adapterSize = mListSourceAdapter.getSize();
                final int currentItemPos = imageNode.getIndex() + 1;
                mTalkBackHelper.speakTextDelayed(
                        R.string.album_accessibility_film_roll_photo_txt,
                        speakTextdelay,
                        currentItemPos, adapterSize);
            }
        }
    }

    /**
     * Turns zoom-mode exits into state actions; changing the burst index stops zoom mode and then
     * moves to the new position.
     */
    private class ManualBurstZoomerListener implements ManualBurstZoomMode.ManualBurstZoomModeListener {
        @Override
        public void onExitZoomModeByPinchOut() {
        }

        @Override
        public void onExitZoomMode() {
            mStateContext.notifyAction(StateAction.MODE_STOP_REQ);
        }

        @Override
        public void onExitZoomModeWhileZoomed() {
            mStateContext.notifyAction(StateAction.MODE_SNAPSHOT_STOP_REQ);
        }

        @Override
        public void onManualBurstZoomFinished() {
            mPresentationListener.onExitManualBurstSelectScreen();
        }

        @Override
        public void onManualBurstZoomIndexChanged(int manualBurstIndex) {
            // Stops the mode first, so moveTo is handled by whichever state is active after the
            // stop request.
            mStateContext.notifyAction(StateAction.MODE_STOP_REQ);
            moveTo(manualBurstIndex);
        }

    }

    /**
     * Ending the transition animation advances the state context; a cancelled transition leaves
     * the burst select screen.
     */
    private class ManualBurstTransitionListener
            implements ManualBurstTransitionMode.ManualBurstTransitionModeListener {
        @Override
        public void onTransitionAnimationEnd() {
            mStateContext.notifyAction(StateAction.FINISH_MANUAL_BURST_TRANSITION_MODE);
        }

        @Override
        public void onCanceledTransition() {
            mPresentationListener.onExitManualBurstSelectScreen();
        }
    }
}
