package com.sonyericsson.album.fullscreen;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.ManualBurstPresentation;
import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.adapter.SkeletonItemAdapter;
import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.FullscreenSlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNodeFactory;
import com.sonyericsson.album.fullscreen.imagenode.ItemAdapterHolder;
import com.sonyericsson.album.fullscreen.imagenode.ListSource;
import com.sonyericsson.album.fullscreen.imagenode.ManualBurstSlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.MultiImageCreator;
import com.sonyericsson.album.fullscreen.imagenode.SelectedImageSlidingWindow;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.iqi.IQIManager;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.fullscreen.presentation.FullscreenPresentation;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.idd.IddShowBurstImageEvent;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.pdc.idd.IddShowPdcMultiImageEvent;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.ui.AccessibilityFocusable;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.Focusable;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.PdcUtil;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Handles fullscreen viewing of single image, SlideShow, Move etc
 *
 */
public class FullscreenSceneNode extends SceneNode implements AdapterListener, ListSource, PresentationListener,
        KeyEventListener, MultiImageCreator, Focusable, AccessibilityFocusable {
    private static final int NO_IX = -1;
    public static final int VIEW_COUNT = 3;

    private TextureRef mPreviewTexture;
    private int mPreviewTextureIndex = NO_IX;
    private boolean mIsRunning = false;

    private int mIndex;
    private ItemAdapter mAdapter;
    private final Camera mCamera;
    private DrmListener mDrmListener;
    private final List<FullscreenListener> mFullscreenChangedListeners = new ArrayList<>();
    private final ItemAdapterHolder mItemAdapterHolder = new ItemAdapterHolder();
    private ImageNodeFactory mImageFactory;
    private GestureRecognizer mGestureRecognizer;

    private ImageProvider mImageProvider;
    private IQIManager mIQIManager;
    private MaterialController mMaterialController;
    private DisplayInfo mDisplayInfo;
    private PresentationManager mPresentationManager;
    private int mItemCount;
    private ResourceLoader mResourceLoader;
    private TalkBackHelper mTalkBackHelper;

    private static int FULLSCREEN_DEFAULT_HEAD_SIZE = 1;
    private static int FULLSCREEN_DEFAULT_TAIL_SIZE = 1;
    private static final int DEFAULT_SEARCH_WINDOW = 2;

    private interface Direction {
        int FORWARD = 1;
        int BACKWARD = -1;
    }

    /**
     * Constructs a FullscreenSceneNode. This is an light constructor, init method should be
     * called before it is used.
     * @param camera The camera in play
     * @see #init(Context, ImageProvider, MaterialController, IQIManager, DefaultStuff, DisplayInfo)
     */
    public FullscreenSceneNode(Camera camera) {
        super("FullscreenSceneNode");
        mCamera = camera;
        mAdapter = new SkeletonItemAdapter();
    }

    @Override
    public boolean onKeyLeft() {
        boolean ret = mPresentationManager.onKeyLeft();
        hideFullscreenUiIfNeeded(ret);
        return ret;
    }

    @Override
    public boolean onKeyRight() {
        boolean ret = mPresentationManager.onKeyRight();
        hideFullscreenUiIfNeeded(ret);
        return ret;
    }

    @Override
    public boolean onKeyUp() {
        return mPresentationManager.onKeyUp();
    }

    @Override
    public boolean onKeyDown() {
        boolean ret = mPresentationManager.onKeyDown();
        // Still returns false after moving focus, so the key can be handled further up.
        if (!ret) {
            // Not handled by the presentation, move the focus instead
            moveFocusDown();
        }
        return ret;
    }

    @Override
    public boolean onKeyEnter() {
        boolean ret = mPresentationManager.onKeyEnter();
        hideFullscreenUiIfNeeded(ret);
        return ret;
    }

    @Override
    public boolean onKeyMenu() {
        return mPresentationManager.onKeyMenu();
    }

    @Override
    public boolean onKeyBack() {
        return mPresentationManager.onKeyBack();
    }

    @Override
    public void setFocused(boolean hasFocus) {
        mPresentationManager.setFocused(hasFocus);
    }

    @Override
    public void onAdapterResult(AdapterResult event) {
        // eat this event
    }

    @Override
    public void onFirstItemsReady() {
        // eat this event
    }

    @Override
    public void onContentChange(Uri uri) {
        // Reconciles mIndex after the adapter content changed, so the shown item survives inserts
        // and deletes. With an empty adapter nothing is searched and only mItemCount is updated.
        int tot = mAdapter.getSize();
        if (tot > 0) {
            String fileName = "";
            if (mIsRunning && (mPresentationManager.getCurrentItem() != null)) {
                fileName = mPresentationManager.getCurrentItem().getFileUri();
            }

            int oldIndex = mIndex;
            int newIndex = mIndex;

            if (mIndex >= tot) {
                newIndex = tot - 1;
            } else {
                AlbumItem item = getAlbumItem(mIndex);
                if ((item != null) && !fileName.equals(item.getFileUri())) {
                    // The search span is how many items were added or removed since the last
                    // change. For example, 10 items dropping to 9 gives a span of 1, so an item at
                    // index 5 is looked for at 5 and 6, then at 4.
                    int searchSpan = Math.abs(mItemCount - tot);

                    newIndex = findNewIndexAccordingToActionType(fileName, searchSpan);
                    // No match keeps the old index. It is still inside the new size, because
                    // mIndex < tot was checked above.
                    if (newIndex == -1) {
                        newIndex = mIndex;
                    }
                }
            }
            setIndex(newIndex);
            if (mIsRunning) {
                if (mPresentationManager.isFullscreenPresentationShown()) {
                    // If the cached current, previous or next item no longer matches the adapter,
                    // the preview is dropped and the presentation is paused and resumed to rebuild
                    // its views.
                    if (isContentDirty()) {
                        mPreviewTextureIndex = NO_IX;
                        mPreviewTexture = Ref.decRef(mPreviewTexture);
                        mPresentationManager.pause();
                        mPresentationManager.resume(false, EnumSet.noneOf(FullscreenFlags.class));
                    } else {
                        // Otherwise the views are still valid and only need shifting by the index
                        // delta. For example, a move from 5 to 4 passes -1.
                        if (oldIndex != newIndex) {
                            FullscreenPresentation fsPresentation = (FullscreenPresentation)mPresentationManager
                                    .findPresentationByTag("FullscreenPresentation");
                            if (fsPresentation != null) {
                                fsPresentation.onContentIndexChange(newIndex - oldIndex);
                            }
                        }
                    }
                } else {
                    mPreviewTextureIndex = NO_IX;
                    mPreviewTexture = Ref.decRef(mPreviewTexture);
                }
            }
        }
        // Stored last, so the next change computes its span against this count.
        mItemCount = tot;
    }

    @Override
    public ImageNode getCurrentImage(float width, float height) {
        AlbumItem item = getAlbumItem(mIndex);
        if (item == null) {
            // The current index must point at a loaded AlbumItem when the presentation asks for
            // it.
            throw new IllegalStateException("Could not find current image at: " + mIndex);
        } else {
            IQITextureLoader iqiTextureLoader = mIQIManager.createLoaderForImage((int)item.getIdentity());
            ImageNode imageNode;
            // The preview texture is reused only while it still holds a texture and was set for
            // this exact index. Otherwise the image loads normally.
            if (mPreviewTexture != null && mPreviewTexture.get() != null && mIndex == mPreviewTextureIndex) {
                imageNode = mImageFactory.createWithMediaTypeController(item, mIndex, width, height,
                        iqiTextureLoader, mPreviewTexture);
            } else {
                imageNode = mImageFactory.createWithMediaTypeController(item, mIndex, width, height,
                        iqiTextureLoader);
            }
            StartupLog.addRequiredItemLoad(imageNode);
            return imageNode;
        }
    }

    @Override
    public ImageNode getNextImage(ImageNode imageNode, float width, float height, boolean looping, Set<MediaType> filter) {
        return getImage(imageNode, width, height, Direction.FORWARD, looping, filter);
    }

    @Override
    public ImageNode getPrevImage(ImageNode imageNode, float width, float height, boolean looping, Set<MediaType> filter) {
        return getImage(imageNode, width, height, Direction.BACKWARD, looping, filter);
    }

    @Override
    public void onFocusedItemChanged(ImageNode imageItem) {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onFocusedItemChanged(imageItem);
        }
    }

    @Override
    public void onFocusedItemClicked(ImageNode imageItem, FullscreenClickEventFactory.FullScreenClickEvent event) {
        // A null click event is dropped without notifying listeners.
        if (event != null) {
            event.dispatchClickEvent(imageItem, mFullscreenChangedListeners);
        }
    }

    @Override
    public void onShowImageCompleted(ImageNode imageItem) {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onShowImageCompleted(imageItem);
        }
    }

    @Override
    public void onShowImageFailed(ImageNode imageItem) {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            if (imageItem == null) {
                mFullscreenChangedListeners.get(i).onShowImageFailed(null);
            } else {
                mFullscreenChangedListeners.get(i).onShowImageFailed(imageItem);
            }
        }
    }

    @Override
    public void onExitFullscreenByPinchOut() {
        // Gestures are paused before listeners react, so no further gestures reach the
        // presentation during the exit.
        mGestureRecognizer.pause();
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onFullScreenPinchOut();
        }
    }

    @Override
    public void onExitFullscreenBySloppyBack() {
        mGestureRecognizer.pause();
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onFullScreenSloppyBack();
        }
    }

    @Override
    public void onFullscreenItemIndexChanged(int fsIndex) {
        // Index changes from the presentation go through the same bounds check as setIndex.
        setIndex(fsIndex);
    }

    @Override
    public void onPresentationActionTypeChanged(PresentationActionType actionType, PresentationData data) {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onPresentationActionTypeChanged(actionType, data);
        }
    }

    @Override
    public void onFullscreenImageLoaded(int mediaType) {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onFullscreenImageLoaded(mediaType);
        }
    }

    @Override
    public boolean onChangeImageStarted() {
        boolean result = true;
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            // Every listener is called, because &= does not short-circuit. Any single false vetoes
            // the change.
            result &= mFullscreenChangedListeners.get(i).onChangeImageStarted();
        }
        return result;
    }

    @Override
    public void onChangeImageRequired(KeyguardDismissCallbackListener callback) {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onChangeImageRequired(callback);
        }
    }

    @Override
    public void onExitManualBurstSelectScreen() {
        mPresentationManager.pop(mGestureRecognizer);
    }

    /**
     * Initializes the sceneNode.
     * @param context The {@link Context}
     * @param imageProvider The imageProvider supplying actual image materials
     * @param materialController The materialController managing preloaded images
     * @param iqiManager The iqiManager for providing iqi loader / filters etc.
     * @param defaultStuff The default stuff for providing OpenGL helpers
     * @param displayInfo The displayInfo, used for calculating screen size and orientation calculations.
     */
    public void init(Context context, ImageProvider imageProvider,
            MaterialController materialController, IQIManager iqiManager,
            DefaultStuff defaultStuff, DisplayInfo displayInfo) {
        // The order matters. The factory needs the resource loader. The fullscreen presentation
        // needs the factory, the IQI manager and the TalkBack helper, so it is created last.
        mDisplayInfo = displayInfo;
        mIQIManager = iqiManager;
        mMaterialController = materialController;
        Resources res = context.getResources();
        float videoCoverage = res.getFraction(R.fraction.fullscreen_video_play_icon_coverage, 1, 1);
        // With base and pbase both 1, the fraction comes back as a plain factor. For example,
        // "40%" or "40%p" gives 0.4.
        float soundPhotoCoverage = res.getFraction(R.fraction.fullscreen_sound_photo_icon_coverage, 1, 1);
        float manualBurstCoverage = res.getFraction(R.fraction.fullscreen_manual_burst_icon_coverage, 1, 1);
        mResourceLoader = new ResourceLoader(
                defaultStuff.mResourceLibrary, videoCoverage, soundPhotoCoverage, manualBurstCoverage);
        mImageProvider = imageProvider;
        // mDrmListener is captured here, so setDrmListener must be called before init for the
        // factory to use it.
        mImageFactory = new ImageNodeFactory(context, defaultStuff, mImageProvider, mMaterialController, mCamera,
                mDrmListener, mResourceLoader, mDisplayInfo, mItemAdapterHolder);
        mGestureRecognizer = new GestureRecognizer(context);
        mPresentationManager = new PresentationManager();
        mTalkBackHelper = new TalkBackHelper(context);
        Presentation fullscreenPresentation = createFullscreenPresentation(defaultStuff);
        mPresentationManager.push(fullscreenPresentation,
                "FullscreenPresentation", mGestureRecognizer);
    }

    private Presentation createFullscreenPresentation(DefaultStuff defaultStuff) {
        FullscreenPresentation fsPresentation =
                new FullscreenPresentation(mCamera, mDisplayInfo, mTalkBackHelper);
        // A tail and head of 1 around the current item give the VIEW_COUNT of 3 views. These are
        // the previous, current and next items that isContentDirty compares.
        fsPresentation.init(this, new FullscreenSlidingWindow(this, FULLSCREEN_DEFAULT_TAIL_SIZE,
                FULLSCREEN_DEFAULT_HEAD_SIZE, false, EnumSet.noneOf(MediaType.class), this,
                mItemAdapterHolder),
                new SelectedImageSlidingWindow(mIQIManager, mImageFactory), this,
                defaultStuff);
        return fsPresentation;
    }

    private Presentation createManualBurstPresentation() {
        ManualBurstPresentation mbPresentation =
                new ManualBurstPresentation(mCamera, mDisplayInfo, mItemAdapterHolder, mIQIManager,
                        mImageFactory, mPresentationManager.getCurrentItemTexture(), mTalkBackHelper);
        mbPresentation.init(this, new ManualBurstSlidingWindow(mbPresentation), this);
        return mbPresentation;
    }

    /**
     * Set a texture for the pre-emphasized view.
     * @param tex TextureRef
     * @param index item index of tex
     */
    public void setPreviewTexture(TextureRef tex, int index) {
        // The texture and its index are always set together. Every release below also resets the
        // index to NO_IX, so a stale texture cannot match a later index.
        mPreviewTexture = Ref.assign(mPreviewTexture, tex);
        mPreviewTextureIndex = index;
    }

    /**
     * Destroys data
     */
    public void destroy() {
        mPresentationManager.destroy();
        mImageProvider.destroy();
        mItemAdapterHolder.clearAll();
    }

    /**
     * Propagates that the surface has been changed, dimensions, visibility etc.
     * @param surfaceValid Has visibility and geometry already been set?
     */
    public void surfaceChanged(boolean surfaceValid) {
        mPresentationManager.onSurfaceChanged(surfaceValid);
    }

    /**
     * Propagate a layout change.
     * @param layout LayoutSettings object for the current layout
     */
    public void onLayoutChanged(LayoutSettings layout) {
        mPresentationManager.onLayoutChanged(layout);
    }

    /**
     * Add a FullscreenChangeListener.
     * @param listener The listener to add.
     * @see com.sonyericsson.album.fullscreen.FullscreenListener
     */
    public void addFullscreenChangedListener(FullscreenListener listener) {
        mFullscreenChangedListeners.add(listener);
    }

    /**
     * Removes a listener previously added by addFullscreenChangedListener.
     * @param listener The listener to remove.
     * @see com.sonyericsson.album.fullscreen.FullscreenListener
     */
    public void removeFullscreenChangedListener(FullscreenListener listener) {
        mFullscreenChangedListeners.remove(listener);
    }

    /**
     * Set the current index to show. Throws an IndexOutOfBoundsException if index out of range or if
     * {@link #setAdapter(ItemAdapter)} has not been called prior to invoking this method.
     * @param index The index to display.
     * @see #setAdapter(ItemAdapter)
     */
    public void setIndex(int index) {
        // Requires 0 <= index < adapter size, so any index throws on an empty adapter.
        Preconditions.checkElementIndex(index, mAdapter.getSize());
        mIndex = index;
    }

    /**
     * Moves the display to the index specified by 'index'.
     * @param index The index to display.
     */
    public void moveTo(int index) {
        mPresentationManager.moveTo(index);
    }

    /**
     * @return The currently set index, the position that will be displayed.
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * Refreshes the presentation.
     */
    public void reload() {
        mPresentationManager.refresh();
    }

    /**
     * Resumes processing, typically to enable user interaction after a pause due to detached.
     * @param flags Flags to control how to resume
     */
    public void resume(Set<FullscreenFlags> flags) {
        // The running guard keeps repeated calls from resuming the presentation twice. The adapter
        // is re-attached on every call.
        if (!mIsRunning) {
            mIsRunning = true;
            mGestureRecognizer.resume();
            mPresentationManager.resume(true, flags);
            mPresentationManager.refresh();
        }
        if (mAdapter != null) {
            mAdapter.addAdapterListener(this);
            mAdapter.resume();
        }
    }

    /**
     * Resume UI. No outside work should be performed from this.
     * @param id fileUri
     */
    public void resume(String id) {
        // The UI is resumed only once per pause. Unlike resume(Set), this does not re-add the
        // adapter listener or resume the adapter.
        if (!mIsRunning) {
            mIsRunning = true;
            int index = NO_IX;

            if (id != null) {
                // Using the adapter size as the range searches the whole list around mIndex. For
                // example, size 10 and mIndex 3 checks 3 to 9, then 2 to 0.
                index = findNewIndexForUri(id, mIndex, mAdapter.getSize());
            }
            if (index != NO_IX) {
                setIndex(index);
            }
            mPreviewTextureIndex = NO_IX;
            mPreviewTexture = Ref.decRef(mPreviewTexture);
            mGestureRecognizer.resume();
            mPresentationManager.resume(false, EnumSet.of(FullscreenFlags.FORCE_BROWSE));
            mPresentationManager.refresh();
        }
    }

    /**
     * Detaches the node and performs cleanups of any resources used and/or shared
     * from outside.
     */
    public void detach() {
        // Leaves mAdapter null, unlike setAdapter(null), which installs a skeleton adapter.
        // setAdapter must be called again before any index-based call.
        mIsRunning = false;
        mPresentationManager.detach(mGestureRecognizer);
        mImageProvider.clearPools();
        mItemAdapterHolder.clearAll();
        if (mAdapter != null) {
            mAdapter.removeAdapterListener(this);
            mAdapter = null;
        }
    }

    /**
     * Pause the scene node.
     * @param pauseAdapter if true, also stop listening to the adapter and pause it.
     */
    public void pause(boolean pauseAdapter) {
        if (mIsRunning) {
            mIsRunning = false;
            mPresentationManager.pause();
        }
        // Pools are cleared even when the node was already paused.
        mImageProvider.clearPools();
        if (pauseAdapter && mAdapter != null) {
            mAdapter.removeAdapterListener(this);
            mAdapter.pause();
        }
    }

    /**
     * Start slideshow.
     * @param limiter how many elements to play
     * @param view form which view
     */
    public void startSlideShow(SteppingCondition limiter, View view) {
        if (mIsRunning) {
            mPresentationManager.startSlideshow(limiter, view);
        }
    }

    /**
     * Pops presentations until the fullscreen presentation is shown.
     */
    public void startFullscreenPresentation() {
        // The fullscreen presentation is the first one pushed in init, so popping those above it
        // reaches it.
        while (!mPresentationManager.isFullscreenPresentationShown()) {
            mPresentationManager.pop(mGestureRecognizer);
        }
    }

    void setContentObserverEnabled(boolean enabled) {
        if (enabled) {
            mAdapter.addAdapterListener(this);
        } else {
            mAdapter.removeAdapterListener(this);
        }
    }

    boolean hasAdapter() {
        return ((mAdapter != null) && !mAdapter.isClosed());
    }

    /**
     * Start MultiImage viewing mode
     */
    public void startMultiImageViewMode() {
        if (mIsRunning) {
            sendShowMultiImageEvent();
            mPresentationManager.startMultiImageViewMode();
        }
    }

    /**
     * Start ManualBurst viewing mode
     */
    public void startManualBurstViewMode() {
        if (mIsRunning) {
            AlbumItem item = getAlbumItem();
            if (item == null) {
                return;
            }
            ItemAdapter adapter = mItemAdapterHolder.getItemAdapter(item.getFileUri());
            // Burst mode is entered only when the current item's group adapter exists and has
            // entries. The event reports that group size.
            if (adapter == null || adapter.getSize() <= 0) {
                return;
            }

            Presentation manualBurstPresentation = createManualBurstPresentation();
            mPresentationManager.push(manualBurstPresentation,
                    "ManualBurstPresentation", mGestureRecognizer);

            IddShowBurstImageEvent.trackEvent(adapter.getSize());
        }
    }

    private void sendShowMultiImageEvent() {
        final AlbumItem currentItem = getAlbumItem();
        if (currentItem == null) {
            return;
        }
        sendPdcShowMultiImageEvent(currentItem);
    }

    private void sendPdcShowMultiImageEvent(final AlbumItem item) {
        PdcUtil.TriggerType triggerType = PdcUtil.getTriggerType(mPresentationManager.getCurrentMetadata());
        sendPdcShowMultiImageIddEvent(item, triggerType);
    }

    /**
     * Reports the group size and the position of the predictive-capture cover inside it. Nothing
     * is sent when there is no group adapter or no cover.
     */
    private void sendPdcShowMultiImageIddEvent(final AlbumItem item, PdcUtil.TriggerType triggerType) {
        ItemAdapter adapter = mItemAdapterHolder.getItemAdapter(item.getFileUri());
        if (adapter == null) {
            return;
        }
        int albumItemCount = adapter.getSize();
        for (int i = 0; i < albumItemCount; i++) {
            Object objItem = adapter.getItem(i);
            if (objItem instanceof AlbumItem) {
                AlbumItem albumItem = (AlbumItem)objItem;
                if (SomcMediaType.PREDICTIVE_CAPTURE_COVER.equals(albumItem.getSomcMediaType())) {
                    IddShowPdcMultiImageEvent.trackEvent(albumItemCount, i,
                            PdcUtil.convertToIddTriggerType(triggerType));
                    return;
                }
            }
        }
    }

    /**
     * Start SelectedImage viewing mode
     * @param index index of view
     */
    public void startSelectedImageViewMode(int index) {
        if (mIsRunning) {
            // The selected-image view browses the group adapter of the current item.
            String fileUri = mPresentationManager.getCurrentItem().getFileUri();
            ItemAdapter adapter = mItemAdapterHolder.getItemAdapter(fileUri);
            mPresentationManager.startSelectedImageViewMode(adapter, index);
        }
    }

    /**
     * Pass touch events on to the gesture recognizer.
     * @param ev TouchEvent
     * @return true if the node is running and the event was passed on
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns true whenever running, whether or not the recognizer acted on the event.
        if (mIsRunning) {
            mGestureRecognizer.onTouchEvent(ev);
            return true;
        }
        return false;
    }

    /**
     * Pass hover events on to the gesture recognizer.
     *
     * @param ev HoverEvent
     * @return true if the node is running and the event was passed on
     */
    public boolean dispatchHoverEvent(MotionEvent ev) {
        if (mIsRunning) {
            mGestureRecognizer.onHoverEvent(ev);
            return true;
        }
        return false;
    }

    /**
     * Get the current viewed item.
     * @return the AlbumItem currently shown, or null
     */
    public AlbumItem getAlbumItem() {
        return mPresentationManager.getCurrentItem();
    }

    /**
     * Set a reference to a DrmListener.
     * @param drmListener listener to be notified on drm
     */
    public void setDrmListener(DrmListener drmListener) {
        mDrmListener = drmListener;
    }

    /**
     * Set which content to show in the Fullscreen view.
     *
     * @param adapter The adapter to set.
     * @see ItemAdapter
     */
    public void setAdapter(ItemAdapter adapter) {
        // A null adapter is replaced by an empty skeleton, so the rest of the class can call
        // mAdapter without null checks.
        if (adapter == null) {
            mAdapter = new SkeletonItemAdapter();
        } else {
            adapter.addAdapterListener(this);
            mAdapter = adapter;
        }
        // Resets the baseline that onContentChange uses for its search span.
        mItemCount = mAdapter.getSize();
    }

    /**
     * Returns the ItemAdapter set to This FullscreenSceneNode
     * @return The ItemAdapter.
     */
    public ItemAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Get the correct adapter for this item.<br>
     * For MultiImage and ManualBurst items the adapter for the group is returned, which may be null.
     * @return adapter, or null
     */
    public ItemAdapter getFullscreenItemAdapter() {
        AlbumItem item = getAlbumItem();
        if (item == null) {
            return mAdapter;
        }
        ItemAdapter adapter = mAdapter;
        PresentationActionType type = mPresentationManager.getCurrentPresentationActionType();
        // Group modes show the group's adapter, which may be null, instead of the main list.
        switch (type) {
            case MULTI_IMAGES:
            case PREDICTIVE_CAPTURE:
                adapter = mItemAdapterHolder.getItemAdapter(item.getFileUri());
                break;
            case MANUAL_BURST:
                adapter = mPresentationManager.getFullscreenItemAdapter();
                break;
            default:
                break;
        }
        return adapter;
    }

    /**
     * Get the texture for the currently displayed sub view.
     * @return TextureRef
     */
    public TextureRef getCurrentTexture() {
        return mPresentationManager.getCurrentItemTexture();
    }

    /**
     * Forwards the back key event.
     *
     * @return {@code true} if the back key event is consumed and should not be forwarded further.
     *         {@code false} otherwise.
     */
    public boolean onBack() {
        return mPresentationManager.onBack();
    }

    @Override
    public ImageNode createMultiImageNode(float width, float height, ItemAdapter adapter) {
        return mImageFactory.createMultiImageNode(mIndex, width, height, adapter);
    }

    /**
     * Sets the visibility of the MediaType controller icon.
     * @param visible Visible or not.
     */
    public void setControllerVisibility(boolean visible) {
        MediaTypeController controller = mPresentationManager.getCurrentMediaTypeController();
        if (controller == null) {
            return;
        }
        if (visible) {
            controller.onShowOverlayIcon();
        } else {
            controller.onHideOverlayIcon();
        }
    }

    /**
     * Updates the dimensions of the presentations.
     */
    public void updateDimension() {
        mPresentationManager.updateDimension();
    }

    /**
     * Updates the current MediaTypeController.
     */
    public void updateControllerState() {
        MediaTypeController controller = mPresentationManager.getCurrentMediaTypeController();
        if (controller == null) {
            return;
        }
        controller.onUpdateState();
    }

    /**
     * Returns if the item is running or not.
     * @return true if the item is running, false otherwise.
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void setAccessibilityFocused(boolean hasFocus) {
        mPresentationManager.setAccessibilityFocused(hasFocus);
    }

    /**
     * Scans forward from start over [start, start + range], clamped to the last index, then
     * backward over [start - range, start - 1], clamped to 0. Any forward match wins over a
     * backward one. For example, start 5 and range 2 checks 5, 6, 7, then 4, 3. With an empty
     * adapter both loops are skipped and NO_IX is returned.
     */
    private int findNewIndexForUri(String fileName, int start, int range) {
        if (fileName == null) {
            return NO_IX;
        }
        int currentTot = mAdapter.getSize();
        int totMax = start + range;

        if (totMax >= currentTot) {
            totMax = currentTot - 1;
        }

        // Item could be anywhere, search forward from current view index
        for (int i = start; i <= totMax; i++) {
            AlbumItem item = getAlbumItem(i);

            if (item != null) {
                if (item.getFileUri().equals(fileName)) {
                    return i;
                }
            }
        }

        int totMin = start - range;
        if (totMin < 0) {
            totMin = 0;
        }

        // Search downwards
        for (int i = start - 1; i >= totMin; i--) {
            AlbumItem item = getAlbumItem(i);
            if (item != null) {
                if (item.getFileUri().equals(fileName)) {
                    return i;
                }
            }
        }

        return NO_IX;
    }

    /**
     * Locates the current item by its content uri, then confirms the file uri still matches. When
     * not running, the index stays NO_IX and the result is NO_IX.
     */
    private int findNewIndexForCurrentFileUri(String fileName) {
        int index = NO_IX;
        if (mIsRunning && (mPresentationManager.getCurrentItem() != null)) {
            index = mAdapter.getPosition(mPresentationManager.getCurrentItem().getContentUri());
        }
        AlbumItem item = getAlbumItem(index);
        if (item == null) {
            return NO_IX;
        }
        if (!fileName.equals(item.getFileUri())) {
            return NO_IX;
        }
        return index;
    }

    /**
     * In predictive capture or manual burst mode, fileName is a member of a group. The group's
     * cover is what sits in the main adapter, so the search uses the cover's uri instead.
     */
    private int findNewIndexAccordingToActionType(String fileName, int searchWindow) {
        int ret = NO_IX;
        SomcMediaType type = SomcMediaType.NONE;
        if (PresentationActionType.PREDICTIVE_CAPTURE.equals(mPresentationManager.getCurrentPresentationActionType())) {
            type = SomcMediaType.PREDICTIVE_CAPTURE_COVER;
        } else if (PresentationActionType.MANUAL_BURST.equals(mPresentationManager.getCurrentPresentationActionType())) {
            type = SomcMediaType.BURST_COVER;
        }

        if (!SomcMediaType.NONE.equals(type)) {
            // An unchanged item count gives a window of 0. Group searches widen it to 2 so the
            // cover can still be found next to mIndex.
            if (searchWindow == 0) {
                searchWindow = DEFAULT_SEARCH_WINDOW;
            }

            ItemAdapter itemAdapter = mItemAdapterHolder.getItemAdapter(fileName);
            if (itemAdapter == null) {
                return NO_IX;
            }

            int adapterSize = itemAdapter.getSize();
            for (int i = 0; i < adapterSize; i++) {
                Object objItem = itemAdapter.getItem(i);
                if (objItem instanceof AlbumItem) {
                    AlbumItem item = (AlbumItem)objItem;
                    if (type.equals(item.getSomcMediaType())) {
                        // Returns on the first cover found, even when the cover is not in the
                        // window and this yields NO_IX.
                        return findNewIndexForUri(item.getFileUri(), mIndex, searchWindow);
                    }
                }
            }
        }

        // A window of 0 only happens here when the item count did not change. The index is then
        // taken from the content uri position rather than a nearby file-uri scan.
        if (searchWindow == 0) {
            ret = findNewIndexForCurrentFileUri(fileName);
        } else {
            ret = findNewIndexForUri(fileName, mIndex, searchWindow);
        }
        return ret;
    }

    /**
     * Returns the item determined by <code>direction</code> off <code>current</code> item.
     * <p/>
     *
     * @param current       The item from which we start counting.
     * @param width         The width of the item to be created.
     * @param height        The height of the item to be created.
     * @param direction     The direction which to count from <code>current</code>.
     * @param isLooping     If this is {@code true} the method should return an item even if it needed to wrap.
     * @param excludedMediaTypes Media types to skip, or null.
     * @return An item if a valid item could be found within the determined range, {@code null} otherwise.
     */
    private ImageNode getImage(ImageNode current, float width, float height,
            int direction, boolean isLooping, Set<MediaType> excludedMediaTypes) {
        int newIndex = getNextAlbumItemIndex(current, direction, isLooping, excludedMediaTypes);
        if (newIndex != NO_IX) {
            // Try to find a valid item
            AlbumItem newItem = getAlbumItem(newIndex);
            if (newItem != null) {
                IQITextureLoader iqiTextureLoader = mIQIManager.createLoaderForImage((int)newItem.getIdentity());
                return mImageFactory.createWithMediaTypeController(newItem, newIndex, width, height, iqiTextureLoader);
            }
        }
        return null;
    }

    /**
     * Returns the first loaded AlbumItem after current, in direction, whose media type is not
     * excluded. The current item itself is never returned. The walk stops at the list end when not
     * looping, on a full circle back to the start, or at an unloaded (null) entry. For example,
     * size 4, index 3, forward and looping checks 0, 1, 2, then stops at 3.
     */
    private int getNextAlbumItemIndex(ImageNode current, int direction, boolean isListLooping,
            Set<MediaType> excludedMediaTypes) {
        int indexOldItem = current.getIndex();

        // Go through the array and return the first AlbumItem that doesn't
        // have a mediaType contained in excludedMediaTypes. If isLooping
        // and the last/first item in the list is reached, then
        // go back to the first/last item of the list
        int currentIndex = stepIndex(direction, isListLooping, indexOldItem);
        boolean itemFound = false;
        while (currentIndex >= 0 && currentIndex < mAdapter.getSize() && currentIndex != indexOldItem) {
            Object item = mAdapter.getItem(currentIndex);
            // An item that is not loaded ends the search
            if (item == null) {
                break;
            }
            if (item instanceof AlbumItem
                    && (excludedMediaTypes == null
                    || !excludedMediaTypes.contains(((AlbumItem)item).getMediaType()))) {
                itemFound = true;
                break;
            }
            currentIndex = stepIndex(direction, isListLooping, currentIndex);
        }
        return itemFound ? currentIndex : NO_IX;
    }

    /**
     * Wraps only at the exact ends. For example, with size 5, backward from 0 gives 4 and forward
     * from 4 gives 0. Without looping the result may be -1 or size, which callers treat as out of
     * range.
     */
    private int stepIndex(int direction, boolean looping, int index) {
        int newIndex;
        if (looping) {
            // Wrap. Note that Integer overflow is not an issue since the cursor
            // can have a maximum of Integer.MAX_VALUE number of entries.
            int cursorSize = mAdapter.getSize();
            if (index == 0 && direction == Direction.BACKWARD) {
                newIndex = cursorSize - 1;
            } else if (index == cursorSize - 1 && direction == Direction.FORWARD) {
                newIndex = 0;
            } else {
                newIndex = index + direction;
            }
        } else {
            newIndex = index + direction;
        }
        return newIndex;
    }

    /**
     * NO_IX and entries that are not AlbumItems both give null.
     */
    private AlbumItem getAlbumItem(int index) {
        AlbumItem item = null;
        if (index != NO_IX) {
            Object objItem = mAdapter.getItem(index);
            if (objItem instanceof AlbumItem) {
                item = (AlbumItem)objItem;
            }
        }
        return item;
    }

    /**
     * iconClicked is the presentation's handled result. Only handled keys hide the UI.
     */
    private void hideFullscreenUiIfNeeded(boolean iconClicked) {
        if (iconClicked) {
            if (PresentationActionType.MANUAL_BURST.equals(mPresentationManager.getCurrentPresentationActionType())) {
                // For ManualBurst items the UI is not hidden.
                return;
            }

            hideFullscreenUi();
        }
    }

    private void hideFullscreenUi() {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onHideUi();
        }
    }

    private void moveFocusDown() {
        for (int i = 0; i < mFullscreenChangedListeners.size(); i++) {
            mFullscreenChangedListeners.get(i).onFocusMoved();
        }
    }

    /**
     * Compares the cached previous, current and next items with what the adapter now holds at
     * mIndex - 1, mIndex and mIndex + 1.
     */
    private boolean isContentDirty() {
        if (!isEqual(mPresentationManager.getCurrentItem(), mIndex)) {
            Logger.d("Current fs item is dirty");
            return true;
        }
        if (!isEqual(mPresentationManager.getPreviousItem(), mIndex - 1)) {
            Logger.d("Previous fs item (to the left) is dirty");
            return true;
        }
        if (!isEqual(mPresentationManager.getNextItem(), mIndex + 1)) {
            Logger.d("Next fs item (to the right) is dirty");
            return true;
        }
        return false;
    }

    /**
     * A position outside the adapter must have no cached item. For example, at index 0 the
     * previous item must be null.
     */
    private boolean isEqual(Object cachedObj, int position) {
        if (isPositionValid(position)) {
            Object objItem = mAdapter.getItem(position);
            return isEqual(cachedObj, objItem);
        }
        return (cachedObj == null);
    }

    private boolean isPositionValid(int position) {
        if (mAdapter.isEmpty()) {
            return false;
        }
        return (position < mAdapter.getSize() && position >= 0);
    }

    private boolean isEqual(Object a, Object b) {
        if (a != null) {
            return a.equals(b);
        } else {
            return b == null;
        }
    }
}
