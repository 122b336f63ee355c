/*
 * Shows album items full screen inside a scenic scene graph by wiring a fullscreen scene node, a
 * shared camera, IQI tile resources and an external display manager together. Calls are expected
 * in order: init builds the camera, display manager, IQI resources, render root and overlay
 * manager; prepareAttaching builds or reuses the scene node for an adapter; attachToScene resumes
 * it and hangs the render root under a scene root; detachFromScene and destroy undo these steps. A
 * three-value attach State and a three-value InitStates field gate most methods. IQI resources
 * load on an urgent-priority thread, and completion is reported back on the main looper. Focus
 * changes can also trigger a low-quality decode whose main color drives device illumination, and
 * they send analytics events chosen by presentation mode.
 */
package com.sonyericsson.album.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.VisibleForTesting;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.actionlayer.KeyguardDismissCallbackListener;
import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.common.util.StoragePathUtil;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.decoder.CacheRetriever;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.display.ExternalDisplayManager;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.FullscreenTextureNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.iqi.IQIManager;
import com.sonyericsson.album.fullscreen.iqi.IQIPools;
import com.sonyericsson.album.fullscreen.iqi.IQIResources;
import com.sonyericsson.album.fullscreen.photo.PhotoExifParser;
import com.sonyericsson.album.fullscreen.presentation.data.PresentationData;
import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.idd.IddShowImageEvent;
import com.sonyericsson.album.idd.common.ContentType;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.pdc.idd.IddShowPdcBestImageEvent;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.tracker.ContentTypeResolver;
import com.sonyericsson.album.ui.AccessibilityFocusable;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.Focusable;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.util.IlluminationUtils;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.colorextraction.ColorExtractor;
import com.sonyericsson.colorextraction.ColorInfo;
import com.sonyericsson.colorextraction.evaluator.MainColorEvaluator;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.RendererNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.render.graph.DefaultRenderer;
import com.sonyericsson.scenic.render.graph.GraphRenderer;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;

/**
 * View that shows the full screen image.
 */
public class FullscreenViewer implements
        FullscreenListener, ImageCache.ImageListener, IQIResources.IQIResourcesListener, Focusable,
        AccessibilityFocusable {

    /**
     * Supplied by init; its application context feeds the cache, IQI objects and image provider,
     * so prepareAttaching needs init to have run first.
     */
    private Activity mActivity;

    /**
     * Kept so it can be handed to the scene node when setupFullScreenSceneNode creates that node.
     */
    private DrmListener mDrmListener;

    private IQIResources mIQIResources;

    private IQIManager mIqiManager;

    private IQIPools mIQIPools;

    /**
     * Registered on the scene node when the node is created, and called directly on attach and
     * detach, so it must be set before those run with a root or an attached view.
     */
    private FullscreenListener mListener;

    /**
     * Created lazily once and reused after destroy; the render root, scene node and overlay
     * manager all hold it, so viewport changes here affect all three.
     */
    private Camera mFullScreenCamera;

    private MaterialController mMaterialController;

    /**
     * Holds the scene node and any overlay; destroy does not clear it, so setupFullScreenRoot
     * reuses it after a later init.
     */
    private RendererNode mFullScreenRoot;

    private FullscreenSceneNode mFullScreenSceneNode;

    /**
     * Non-null only while IQI resources are loading in the background; fieldsFromFSHaveBeenFetched
     * clears it.
     */
    private FSBackgroundLoader mFSBackgroundLoader;

    /**
     * Image cache fetched on each prepareAttaching and closed on detach; it stays null until the
     * first prepareAttaching, which keeps color extraction off until then.
     */
    private ImageCache mDecoder;

    private FullscreenOverlayManager mOverlayManager;

    /**
     * DETACHED, then ATTACHING in prepareAttaching, ATTACHED in attachToScene, and DETACHED again
     * on detach or destroy.
     */
    private State mState = State.DETACHED;

    /**
     * Null until the first attachToScene, which sets it to IMAGE. It chooses the analytics event
     * on each focus change and forces the external display off for MULTI_IMAGES.
     */
    private PresentationListener.PresentationActionType mCurrentPresentationActionType;

    /**
     * Adapter position to open at, after mapping through adapter.getPosition; it also tells the
     * scene node which item the preview texture belongs to.
     */
    private int mCurrentStartIndex = 0;

    /**
     * True once prepareAttaching has built the scene node; only destroy clears it, and both key
     * handlers require it.
     */
    private boolean mInitialized = false;

    /**
     * IQI progress, separate from mInitialized: INITIATING while the background loader runs,
     * INITIATED once loading finishes, or at once when IQI is unavailable.
     */
    private InitStates mInitState = InitStates.NOT_INITIATED;

    /**
     * Id of the newest color-extraction request; each qualifying focus change increments it and
     * passes it as the request id.
     */
    private int mRequestSendCounter = 0;

    /**
     * Highest request id already handled. Replies with an id at or below it skip color extraction,
     * so a late reply for an older focus cannot override a newer one.
     */
    private int mRequestRecieveCount = 0;

    private ExternalDisplayManager mExternalDisplayManager;

    private FullscreenInitProgress mFullscreenInitProgress;

    private DefaultStuff mDefaultStuff;

    /**
     * Held between injectPreviewTexture and attachToScene, which hands it to the scene node and
     * releases it.
     */
    private TextureRef mPreviewTexture = null;

    /**
     * @param activity The activity
     * @param defaultStuff Default stuff needed.
     * @param initProgress Listener on init progress.
     */
    public void init(Activity activity, DefaultStuff defaultStuff,
            FullscreenInitProgress initProgress) {
        // Only the first call after construction or destroy does anything; calls made while
        // INITIATING or INITIATED are ignored.
        if (isNotInitiated()) {
            mDefaultStuff = defaultStuff;
            mMaterialController = createMaterialController(mDefaultStuff);
            mInitState = InitStates.INITIATING;
            mActivity = activity;
            mFullscreenInitProgress = initProgress;

            // The camera must exist before the render root and the overlay manager are built
            // below, because both take it.
            initFullScreenCamera();
            // CHECKSTYLE:OFF IndentationCheck
            mExternalDisplayManager = new ExternalDisplayManager(mActivity,
                    mDefaultStuff);
            // On a display change, the IQI cache is invalidated once init has finished. While
            // attached, the camera viewport is also rebuilt from the new surface and display sizes
            // before the scene node relayouts.
            mExternalDisplayManager.getDisplayInfo().addListener(
                    new DisplayInfo.Listener() {
                        @Override
                        public void onDisplayChange() {
                            if (isInitiated()) {
                                onIQIInvalidateCache();
                            }
                            if (isAttached()) {
                                initFullScreenCamera();
                                initFullScreenCameraAdjustMatchAspectViewPortIfNeeded();
                                mFullScreenSceneNode.surfaceChanged(false);
                            }
                        }
                    });
            mExternalDisplayManager.setExternalDisplayEnabled(true);
            // CHECKSTYLE:ON IndentationCheck
            initFullScreenCameraAdjustMatchAspectViewPortIfNeeded();
            DisplayInfo info = mExternalDisplayManager.getDisplayInfo();
            // The same tile size is used for both tile width and tile height.
            int tileSize = FullscreenUtil.getTileSize(info);
            // The resources report cache invalidation back to this viewer through
            // onIQIInvalidateCache.
            mIQIResources = new IQIResources(mDefaultStuff.mScenicEngine, this, mActivity,
                    tileSize,
                    tileSize,
                    info);
            mIQIPools = new IQIPools(activity.getApplicationContext(), mIQIResources, info);

            setupFullScreenRoot();

            mOverlayManager = new FullscreenOverlayManager(info, mFullScreenCamera,
                    mMaterialController, mFullScreenRoot);

            // With IQI available, resources load on a background thread and the init state stays
            // INITIATING until the main-looper handler reports completion. Otherwise init
            // completes right here.
            if (mIQIResources.isIQIAvailable()) {
                if (mFSBackgroundLoader == null) {
                    mFSBackgroundLoader = new FSBackgroundLoader(this);
                    mFSBackgroundLoader.startLoading();
                }
            } else {
                // The progress listener is still reached through a posted message, so it runs on a
                // later turn of the calling thread's looper rather than inside init.
                mInitState = InitStates.INITIATED;
                if (mFullscreenInitProgress != null) {
                    // CHECKSTYLE:OFF IndentationCheck
                    FullscreenInitHandler initMsgHandler = new FullscreenInitHandler(
                            mFullscreenInitProgress);
                    // CHECKSTYLE:ON IndentationCheck
                    initMsgHandler.sendMessage(initMsgHandler.obtainMessage());
                }
            }
        }
    }

    /**
     * Builds the material controller from the fullscreen, dual, external, remark, icon and select
     * shaders held by the shared shader resources.
     */
    private MaterialController createMaterialController(DefaultStuff defaultStuff) {
        ShaderResources shaderResources = defaultStuff.getShaderResources();
        return new MaterialController(defaultStuff.mScenicEngine,
                defaultStuff.mResourceLibrary,
                shaderResources.get(ShaderResources.ShaderId.FULLSCREEN),
                shaderResources.get(ShaderResources.ShaderId.FULLSCREEN_DUAL),
                shaderResources.get(ShaderResources.ShaderId.FULLSCREEN_EXTERNAL),
                shaderResources.get(ShaderResources.ShaderId.REMARK_DOT),
                shaderResources.get(ShaderResources.ShaderId.REMARK_EFFECT),
                shaderResources.get(ShaderResources.ShaderId.IMAGE_ICON),
                shaderResources.get(ShaderResources.ShaderId.SELECT_ICON));
    }

    /**
     * Reinitiate the iqi resources for the current activity.
     */
    public void reInit() {
        // Each part is refreshed only if init created it. Only an attached view then reloads its
        // scene node, resumes it with no flags and re-enables the external display.
        if (mExternalDisplayManager != null) {
            mExternalDisplayManager.reinit();
        }
        if (mIQIResources != null) {
            mIQIResources.reinit(mActivity);
        }
        if (isAttached()) {
            mFullScreenSceneNode.reload();
            mFullScreenSceneNode.resume(EnumSet.noneOf(FullscreenFlags.class));
            setExternalDisplayEnabled(true);
        }
    }

    /**
     * Pauses the view.
     */
    public void pause() {
        // Does nothing unless attached. It stops illumination, pauses the external display and the
        // scene node, then resets the IQI manager, pools and resources.
        if (isAttached()) {
            IlluminationUtils.stopIllumination(mActivity);
            setExternalDisplayEnabled(false);
            mFullScreenSceneNode.pause(true);
            if (mIqiManager != null) {
                mIqiManager.reset();
            }
            mIQIPools.reset();
            mIQIResources.reset();
        }
    }

    /**
     * Pauses the Fullscreen Node.
     */
    public void pauseFullscreenNode() {
        // Unlike pause, this ignores the attach state and passes false to the node; it needs the
        // scene node to exist.
        mFullScreenSceneNode.pause(false);
    }

    /**
     * Resume the Fullscreen Node.
     *
     * @param fileUriPathSegment The file uri to resume the fullscreen node with.
     */
    public void resumeFullscreenNodeWithFileUri(String fileUriPathSegment) {
        if (isAttached()) {
            mFullScreenSceneNode.resume(fileUriPathSegment);
        }
    }

    /**
     * Destroys the view.
     */
    public void destroy() {
        // Tears down the scene node first and unregisters the outer listener and DRM listener.
        // Clearing mInitialized makes the next prepareAttaching build a fresh node.
        if (mFullScreenSceneNode != null) {
            mFullScreenSceneNode.destroy();
            mFullScreenSceneNode.removeFullscreenChangedListener(mListener);
            mFullScreenSceneNode.setDrmListener(null);
            mFullScreenRoot.removeChild(mFullScreenSceneNode);
            mFullScreenSceneNode = null;
            mInitialized = false;
        }

        // Pools and resources are destroyed together, because init created them together.
        if (mIQIResources != null) {
            mIQIPools.destroy();
            mIQIResources.destroy();
        }

        if (mExternalDisplayManager != null) {
            mExternalDisplayManager.destroy();
            mExternalDisplayManager = null;
        }

        // Resetting to NOT_INITIATED lets a later init run again, while the camera and render root
        // are kept and reused.
        mFullscreenInitProgress = null;
        mInitState = InitStates.NOT_INITIATED;
        setState(State.DETACHED);
    }

    /**
     * Prepare for attaching to the scene graph. This does not attach the view directly though,
     * the method attachToScene must be called after.
     *
     * @param adapter the adapter containing the data that should be showed in full screen.
     * @param startIndex the starting index in the adapter that should be shown.
     */
    public void prepareAttaching(ItemAdapter adapter, int startIndex) {
        // A null or closed adapter returns early, leaving the state and the scene node unchanged.
        if (adapter == null) {
            return;
        }

        if (adapter.isClosed()) {
            return;
        }

        setState(State.ATTACHING);
        mCurrentStartIndex = startIndex;

        // The incoming index is translated by the adapter; setIndex and the preview texture both
        // use this translated value.
        mCurrentStartIndex = adapter.getPosition(mCurrentStartIndex);
        Context appContext = mActivity.getApplicationContext();

        // Fetched again on every call, because detachFromScene closes it.
        mDecoder = AlbumCache.getInstance(appContext);

        // mInitialized is reset only by destroy, so the scene node, IQI manager and provider are
        // built once per init. Later calls reuse them with the new adapter and a recomputed camera.
        if (!mInitialized) {
            // The node must exist before it is added to the root and initialized below.
            setupFullScreenSceneNode(adapter);
            mFullScreenRoot.addChild(mFullScreenSceneNode);

            DisplayInfo info = mExternalDisplayManager.getDisplayInfo();
            // Only this first path prepares the camera through FullscreenUtil; the reuse path
            // rebuilds it with initFullScreenCamera instead.
            FullscreenUtil.initFullscreenCamera(mFullScreenCamera);
            FullscreenImageProvider provider = new FullscreenImageProvider(appContext,
                    info, new PhotoExifParser());
            // The IQI manager shares the resources and pools built in init, and detach and pause
            // reset it.
            mIqiManager = new IQIManager(appContext, mDefaultStuff.mScenicEngine,
                    mIQIResources, mIQIPools, mExternalDisplayManager.getDisplayInfo());
            mFullScreenSceneNode.init(appContext, provider, mMaterialController,
                    mIqiManager, mDefaultStuff, info);
            mInitialized = true;
        } else {
            // On the reuse path, the new adapter replaces the old one and the camera is rebuilt
            // from the current surface, then the node relayouts.
            mFullScreenSceneNode.setAdapter(adapter);
            initFullScreenCamera();
            initFullScreenCameraAdjustMatchAspectViewPortIfNeeded();
            mFullScreenSceneNode.surfaceChanged(false);
        }
        // Registers the viewer itself for focus changes and presentation changes; detachFromScene
        // removes this registration again.
        mFullScreenSceneNode.addFullscreenChangedListener(this);
        mFullScreenSceneNode.setIndex(mCurrentStartIndex);
    }

    /**
     * Injects a texture to use as preview when attaching.
     *
     * @param texture texture to use for initial reveal, can be null.
     */
    public void injectPreviewTexture(TextureRef texture) {
        // Replaces any previously injected texture through Ref.assign; passing null clears it.
        mPreviewTexture = Ref.assign(mPreviewTexture, texture);
    }

    /**
     * Attaches the full screen scene graph to the root of the current scene.
     *
     * @param root the scene root.
     *
     * @param flags flags as to what kind of fullscreen should be used.
     * @return the new root scene node.
     */
    public SceneNode attachToScene(SceneNode root, Set<FullscreenFlags> flags) {
        // The state becomes ATTACHED and the external display is enabled even when root is null.
        setState(State.ATTACHED);
        // Each attach starts in IMAGE mode, so the external display stays enabled unless a later
        // presentation change switches to MULTI_IMAGES.
        mCurrentPresentationActionType = PresentationListener.PresentationActionType.IMAGE;
        setExternalDisplayEnabled(true);

        // A fresh renderer from the display manager replaces the DefaultRenderer that
        // detachFromScene installs.
        mFullScreenRoot.setRenderer(mExternalDisplayManager.createRenderer());

        // With a root, the node resumes, the listener is notified and the render root joins that
        // root. With null, the caller gets the render root to place itself; the node is not
        // resumed and the preview texture is kept.
        if (root != null) {
            mFullScreenSceneNode.setPreviewTexture(mPreviewTexture, mCurrentStartIndex);
            mFullScreenSceneNode.resume(flags);
            mListener.onFullscreenAttached(mFullScreenSceneNode.getAlbumItem());

            // The scene node now has the preview, so this viewer releases its own reference and
            // clears the field.
            Ref.decRef(mPreviewTexture);
            mPreviewTexture = null;

            // Runs one scene update on the render root before it is added to the scene.
            mFullScreenRoot.updateScene(0, 0);
            root.addChild(mFullScreenRoot);
            return root;
        } else {
            return mFullScreenRoot;
        }
    }

    /**
     * Detaches the view from the scene.
     *
     * @param root The root node to remove from.
     */
    public void detachFromScene(SceneNode root) {
        // Also cleans up from ATTACHING, because prepareAttaching has already set the adapter and
        // registered listeners. The state ends DETACHED in every case.
        if (isAttached() || isAttaching()) {
            // Closes the cache fetched in prepareAttaching; the next prepareAttaching fetches it
            // again.
            mDecoder.close();
            setExternalDisplayEnabled(false);

            mFullScreenSceneNode.detach();
            mFullScreenSceneNode.setAdapter(null);
            mFullScreenSceneNode.removeFullscreenChangedListener(this);
            IlluminationUtils.stopIllumination(mActivity);
            if (mIqiManager != null) {
                mIqiManager.reset();
            }
            if (mIQIResources != null) {
                mIQIResources.reset();
                mIQIPools.reset();
            }
            // The render root is removed from inside a node controller run during the scene's
            // update, not directly here; the controller returns false.
            root.addController(new NodeController() {
                @Override
                public boolean update(SceneNode node, long timestamp, float fraction) {
                    node.removeChild(mFullScreenRoot);
                    return false;
                }
            });
            // The DefaultRenderer replaces the display manager's renderer until the next
            // attachToScene creates a new one.
            mFullScreenRoot.setRenderer(new DefaultRenderer());
            mListener.onFullscreenDetached();
            // An open overlay is removed so it does not carry over into the next attach.
            dismissFullscreenOverlay();
        }
        setState(State.DETACHED);
    }

    /**
     * Detaches the view from the root of the scenic engine.
     */
    public void detachFromScene() {
        // Does nothing when init has not yet supplied the scenic engine.
        if (mDefaultStuff != null && mDefaultStuff.mScenicEngine != null) {
            detachFromScene(mDefaultStuff.mScenicEngine.getRoot());
        }
    }

    /**
     * Dispatch touch events.
     *
     * @param event The MotionEvent.
     * @return true if the event was consumed by the fullscreen view, false otherwise.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While an overlay is shown, touches are not consumed and pass through to other handlers.
        if (mOverlayManager != null && mOverlayManager.isOverlayShown()) {
            return false;
        }
        if (hasAdapter() && mFullScreenSceneNode != null && isAttached()) {
            // With a secondary display, the viewport is restored to the full surface during touch
            // dispatch and then fitted to the external display's aspect again. Touch handling
            // therefore sees full-surface coordinates.
            if (mExternalDisplayManager.getDisplayInfo().getSecondaryDisplay() != null) {
                initFullScreenCamera();
                mFullScreenSceneNode.dispatchTouchEvent(event);
                initFullScreenCameraAdjustMatchAspectViewPortIfNeeded();
            } else {
                mFullScreenSceneNode.dispatchTouchEvent(event);
            }
            // The event counts as consumed whenever the node has an adapter and the view is
            // attached, whatever the node did with it.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatch hover events.
     *
     * @param ev The MotionEvent.
     * @return true if the event was consumed by the fullscreen view, false otherwise.
     */
    public boolean dispatchHoverEvent(MotionEvent ev) {
        // Uses the same gate as touch, but without the overlay check or the viewport swap.
        if (hasAdapter() && mFullScreenSceneNode != null && isAttached()) {
            mFullScreenSceneNode.dispatchHoverEvent(ev);
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return The item adapter.
     */
    public ItemAdapter getFullscreenItemAdapter() {
        return mFullScreenSceneNode == null ? null : mFullScreenSceneNode.getFullscreenItemAdapter();
    }

    /**
     * Should be called when the surface changes size.
     *
     * @param relayout If a relayout is needed.
     */
    public void surfaceChanged(boolean relayout) {
        // Rebuilds the camera from the new surface size first, because the scene node and the
        // overlay both size themselves from the camera.
        if (mDefaultStuff != null && mDefaultStuff.mScenicEngine != null) {
            initFullScreenCamera();
            initFullScreenCameraAdjustMatchAspectViewPortIfNeeded();
            if (mFullScreenSceneNode != null) {
                mFullScreenSceneNode.surfaceChanged(relayout);
            }
            if (mOverlayManager != null) {
                mOverlayManager.surfaceChanged();
            }
        }
    }

    /**
     * Should be called when the layout is changed.
     *
     * @param layoutSettings The layout settings.
     */
    public void onLayoutChanged(LayoutSettings layoutSettings) {
        if (mFullScreenSceneNode != null) {
            mFullScreenSceneNode.onLayoutChanged(layoutSettings);
        }
    }

    /**
     * Updates the dimension of the fullscreen scene node.
     */
    public void updateDimension() {
        if (mFullScreenSceneNode != null) {
            mFullScreenSceneNode.updateDimension();
        }
    }

    /**
     * Sets the listener to be notified on full screen events.
     *
     * @param listener The full screen listener.
     */
    public void setFullscreenChangedListener(FullscreenListener listener) {
        mListener = listener;
    }

    /**
     * Sets the DRM listener to be notified on DRM events.
     *
     * @param drmListener The DRM listener.
     */
    public void setDrmListener(DrmListener drmListener) {
        mDrmListener = drmListener;
    }

    /**
     * Handle key down events.
     *
     * @param keyCode The keyCode.
     * @return true if the key was handled, false otherwise.
     */
    public boolean onKeyDown(int keyCode) {
        // Forwards only the enter, center and four direction keys, returning the node's own
        // result; other keys, or an unready view, return false.
        if (hasAdapter() && mInitialized && mFullScreenSceneNode.isRunning()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return mFullScreenSceneNode.onKeyEnter();
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return mFullScreenSceneNode.onKeyLeft();
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return mFullScreenSceneNode.onKeyRight();
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return mFullScreenSceneNode.onKeyDown();
                case KeyEvent.KEYCODE_DPAD_UP:
                    return mFullScreenSceneNode.onKeyUp();
            }
        }

        return false;
    }

    /**
     * Handles key up events.
     *
     * @param keyCode The keyCode.
     * @return true if the key was handled, false otherwise.
     */
    public boolean onKeyUp(int keyCode) {
        // Unlike onKeyDown, this does not require an adapter. Only back and menu are forwarded.
        if (mInitialized && mFullScreenSceneNode.isRunning()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return mFullScreenSceneNode.onKeyBack();
                case KeyEvent.KEYCODE_MENU:
                    return mFullScreenSceneNode.onKeyMenu();
                default:
            }
        }
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        if (mFullScreenSceneNode == null) {
            return;
        }
        mFullScreenSceneNode.setFocused(focused);
    }

    @Override
    public void setAccessibilityFocused(boolean focused) {
        if (mFullScreenSceneNode == null) {
            return;
        }
        mFullScreenSceneNode.setAccessibilityFocused(focused);
    }

    /**
     * @return True if the view is attached, false if not.
     */
    public boolean isAttached() {
        return mState == State.ATTACHED;
    }

    /**
     * @return True if the view is detached, false if not.
     */
    public boolean isDetached() {
        return mState == State.DETACHED;
    }

    /**
     * @return True if the view is attaching, false if not.
     */
    public boolean isAttaching() {
        return mState == State.ATTACHING;
    }


    /**
     * @return the index of the current shown item.
     */
    public int getCurrentItemIndex() {
        // Needs prepareAttaching to have created the scene node, as do moveTo and
        // getCurrentTexture.
        return mFullScreenSceneNode.getIndex();
    }

    /**
     * Moves to the provided index.
     *
     * @param index the index to move to.
     */
    public void moveTo(int index) {
        mFullScreenSceneNode.moveTo(index);
    }

    /**
     * @return the current {@link AlbumItem}
     */
    public AlbumItem getAlbumItem() {
        return mFullScreenSceneNode == null ? null : mFullScreenSceneNode.getAlbumItem();
    }

    /**
     * @return the full screen camera.
     */
    public Camera getCamera() {
        return mFullScreenCamera;
    }

    /**
     * Returns whether the IQI state is initiated. Initiated could also mean that it is disabled.
     *
     * @return True if the IQI is initiated, otherwise false.
     */
    public boolean isInitiated() {
        return InitStates.INITIATED == mInitState;
    }

    /**
     * Callback when a focused item has changed. In other words, an item has become the center of
     * focus.
     *
     * @param imageNode the current centered image node (item).
     */
    @Override
    public void onFocusedItemChanged(ImageNode imageNode) {
        // Color extraction runs only when an image cache exists and both the color-extraction
        // dependency and device illumination are available. The request id is the incremented
        // counter.
        final AlbumItem item = imageNode.getItem();
        if (mDecoder != null && DependencyManager.isAvailable(mActivity,
                AlbumDependency.COLOR_EXTRACTION) && IlluminationUtils
                .isIlluminationAvailable(mActivity)) {
            mRequestSendCounter++;
            CacheRetriever.retrieveImage(mDecoder, item, BitmapQuality.LOW, this,
                    mRequestSendCounter);
        }
        // PREDICTIVE_CAPTURE tracks a best-image event, MULTI_IMAGES and MANUAL_BURST track
        // nothing, and IMAGE or any other type tracks a show-image event.
        switch (mCurrentPresentationActionType) {
            case PREDICTIVE_CAPTURE:
                sendPdcBestImageEvent(imageNode);
                break;
            case MULTI_IMAGES:
            case MANUAL_BURST:
                break;
            case IMAGE:
            default:
                sendIddShowImageEvent(item);
                break;
        }
    }

    /**
     * Creates and sends an idd show pdc best image event to idd.
     *
     * @param imageNode the focused full screen display.
     */
    private void sendPdcBestImageEvent(ImageNode imageNode) {
        AlbumItem item = imageNode.getItem();
        // Only image items are tracked, keyed by the node's index.
        if (item == null || item.getMediaType() != MediaType.IMAGE) {
            return;
        }
        IddShowPdcBestImageEvent.trackEvent(imageNode.getIndex());
    }

    /**
     * Creates and sends a idd show image event to idd.
     *
     * @param item The albumItem.
     */
    private void sendIddShowImageEvent(AlbumItem item) {
        // If the cinema helper tracks a play event for this file, no show-image event is sent.
        if (item != null && IddCinemaHelper.trackPlayEventIfNeeded(item.getFileUri())) {
            return;
        }

        // Skips non-image items, and below, items whose content type cannot be resolved.
        if (item == null || item.getMediaType() != MediaType.IMAGE) {
            return;
        }

        ContentType type = ContentTypeResolver.resolveContentType(item);
        if (type == null) {
            return;
        }

        // ONLINE is the fallback. A file in the camera folder counts as CAMERA even when it is
        // also local; other local files count as LOCAL.
        IddShowImageEvent.Location location = IddShowImageEvent.Location.ONLINE;
        if (StoragePathUtil.isCameraFolder(mActivity.getApplicationContext(), item.getFileUri())) {
            location = IddShowImageEvent.Location.CAMERA;
        } else if (item.isLocal()) {
            location = IddShowImageEvent.Location.LOCAL;
        }

        IddShowImageEvent.trackEvent(item.getWidth(), item.getHeight(), type, location,
                item.hasGeoTag(), item.getMimeType(), item.getDateTaken());
    }

    /**
     * Image listener callback for successful image request.
     *
     * @param image The DecodedImage returned.
     * @param requestId the request id for this retrieval.
     */
    @Override
    public void onImageRetrieveSuccess(DecodedImage image, Object requestId) {
        // Zero is the color passed on when the reply is stale or no main color is found.
        int dillColor = 0;
        // The id is the Integer counter set in onFocusedItemChanged. Example: focus changes send
        // ids 4 and 5; if reply 5 arrives first, the receive count becomes 5 and the late reply 4
        // skips extraction.
        int requestIdentifier = (Integer) requestId;
        if (requestIdentifier > mRequestRecieveCount) {
            mRequestRecieveCount = requestIdentifier;
            // The pixel array is wrapped in a temporary bitmap for the extractor, and that bitmap
            // is recycled right after extraction.
            final Bitmap mImageBitmap = Bitmap
                    .createBitmap(image.getData(), 0, 0, image.getWidth(), image.getHeight());

            // Using main color evaluator as we want the color that is used as a main color
            ColorExtractor colorExtractor = new ColorExtractor(new MainColorEvaluator());
            ColorInfo colorInfo = colorExtractor.extract(mImageBitmap);
            dillColor = colorInfo != null ? colorInfo.mRgb : 0;
            mImageBitmap.recycle();
        }
        // The decoded image is recycled on both paths, and illumination starts for every reply,
        // including stale ones, which use color 0.
        image.recycle();
        IlluminationUtils.startIllumination(mActivity, dillColor);
    }

    /**
     * @return the texture of the current shown view.
     */
    public TextureRef getCurrentTexture() {
        return mFullScreenSceneNode.getCurrentTexture();
    }

    /**
     * Resets the used IQI tile entries when attached and IQI is enabled.
     */
    public void update() {
        // Each call made while attached with IQI enabled clears the pools' used-tile marks.
        if (isAttached()) {
            if (mIQIResources.isIQIEnabled()) {
                mIQIPools.resetUsedTileEntries();
            }
        }
    }

    /**
     * Called when the IQI cache is invalidated.
     */
    @Override
    public void onIQIInvalidateCache() {
        // Has an effect only while attached, through setSceneDirty.
        setSceneDirty();
    }

    /**
     * Starts showing in slideshow mode.
     *
     * @param canStepForward to check whether we can step to next item or not
     * @param actionLayerTopView actionLayerTopView
     */
    public void startSlideShow(SteppingCondition canStepForward, View actionLayerTopView) {
        // This and the three mode starters below forward straight to the scene node, so
        // prepareAttaching must have created it first.
        mFullScreenSceneNode.startSlideShow(canStepForward, actionLayerTopView);
    }

    /**
     * Starts showing in multi image capture mode.
     */
    public void startMultiImageViewMode() {
        mFullScreenSceneNode.startMultiImageViewMode();
    }

    /**
     * Start showing in selected image view mode.
     *
     * @param position The position of the item that was selected.
     */
    public void startSelectedImageViewMode(int position) {
        mFullScreenSceneNode.startSelectedImageViewMode(position);
    }

    /**
     * Starts showing in manual burst view mode.
     */
    public void startManualBurstViewMode() {
        mFullScreenSceneNode.startManualBurstViewMode();
    }

    /**
     * This and the other empty listener callbacks in this class do nothing; among them,
     * onChangeImageStarted returns true and onOverlayIconPressed returns false.
     */
    @Override
    public void onChangeImageRequired(KeyguardDismissCallbackListener actionListener) {
        //Override not required
    }

    @Override
    public void onFullscreenImageLoaded(int index) {
        //Override not required
    }

    @Override
    public void onShowImageCompleted(ImageNode imageNode) {
        //Override not required
    }

    @Override
    public void onShowImageFailed(ImageNode imageNode) {
        //Override not required
    }

    @Override
    public boolean onOverlayIconPressed(ImageNode imageNode) {
        //Override not required
        return false;
    }

    @Override
    public void onFocusMoved() {
        //Override not required
    }

    @Override
    public void onFocusedItemClicked(ImageNode imageNode) {
        //Override not required
    }

    /**
     * @return true if the back button event was handled.
     *         false otherwise, and the parent is responsible for handling the back navigation
     */
    public boolean onBack() {
        // Returns false when there is no scene node, leaving back navigation to the parent.
        if (mFullScreenSceneNode == null) {
            return false;
        }
        return mFullScreenSceneNode.onBack();
    }

    @Override
    public void onHideUi() {
        //Override not required
    }

    @Override
    public void onFullScreenSloppyBack() {
        //Override not required
    }

    @Override
    public boolean onChangeImageStarted() {
        //Override not required
        return true;
    }

    @Override
    public void onRemarkEffectPressed() {
        //Override not required
    }

    @Override
    public void onFullScreenPinchOut() {
        //Override not required
    }

    @Override
    public void onImageSelected(int index) {
        //Override not required
    }

    @Override
    public void onFullscreenAttached(AlbumItem item) {
        //Override not required
    }

    @Override
    public void onFullscreenDetached() {
        //Override not required
    }

    @Override
    public void onImageRetrieveFail(ErrorInfo errorInfo, Object requestId) {
        //Override not required
    }

    private boolean isNotInitiated() {
        return InitStates.NOT_INITIATED == mInitState;
    }

    private void setState(State newState) {
        // Every state change is logged before it is stored.
        Logger.d("Setting new fullscreen state: " + newState);

        mState = newState;
    }

    private void initFullScreenCamera() {
        // Always sets the viewport to the full surface.
        // initFullScreenCameraAdjustMatchAspectViewPortIfNeeded may narrow it afterwards, so
        // callers run the two in that order.
        int width = mDefaultStuff.mScenicEngine.getSurfaceWidth();
        int height = mDefaultStuff.mScenicEngine.getSurfaceHeight();
        // Created only once; later calls update the same object, so the references held by the
        // root, scene node and overlay stay valid.
        if (mFullScreenCamera == null) {
            mFullScreenCamera = new Camera(width, height, true);
        }
        mFullScreenCamera.setViewPort(0, 0, width, height);
        // Call explicitly to update camera aspect ratio (should be same as view port if
        // camera is used only for full screen).
        mFullScreenCamera.setSurfaceSize(width, height);
    }

    private void initFullScreenCameraAdjustMatchAspectViewPortIfNeeded() {
        DisplayInfo displayInfo = mExternalDisplayManager.getDisplayInfo();
        // Without a secondary display, or in multi-window mode, the full-surface viewport is left
        // as it is.
        if (displayInfo.getSecondaryDisplay() == null
                || MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            return;
        }
        // Passes the current viewport and both display sizes to the static calculation, and its
        // result replaces the viewport.
        Viewport viewport = calcFullScreenCameraViewportAgainstExternalDisplay(
                mFullScreenCamera.getViewPortLeft(),
                mFullScreenCamera.getViewPortBottom(),
                mFullScreenCamera.getViewPortWidth(),
                mFullScreenCamera.getViewPortHeight(),
                displayInfo.getPrimaryDisplaySize().x,
                displayInfo.getPrimaryDisplaySize().y,
                displayInfo.getSecondaryDisplaySize().x,
                displayInfo.getSecondaryDisplaySize().y);
        mFullScreenCamera.setViewPort(viewport.left, viewport.bottom, viewport.width,
                viewport.height);
    }

    /**
     * Fits the viewport to the secondary display's aspect ratio, scaled down into the current
     * viewport and centered. Example: viewport 0,0,1080,1920 with primary 1080x1920 and secondary
     * 2160x2400 gives ratios 1.78 and 1.11; the size starts at 1080 wide by 2400 high... scaled by
     * 0.5, wait, the secondary-sized box is 2160 wide by 2400 high, scale 0.5 makes it 1080x1200,
     * and the bottom becomes (1920-1200)/2 = 360, giving 0,360,1080,1200. Exactly equal ratios
     * return the input unchanged.
     */
    @VisibleForTesting
    static Viewport calcFullScreenCameraViewportAgainstExternalDisplay(final int left,
            final int bottom, final int width, int height,
            float primaryDisplayWidth, float primaryDisplayHeight,
            int secondaryDisplayWidth, int secondaryDisplayHeight) {
        // The primary ratio follows the viewport's orientation, width over height for landscape
        // and height over width for portrait. The secondary ratio is always its larger side over
        // its smaller side.
        float primaryDisplayAspectRatio = width > height ?
                primaryDisplayWidth / primaryDisplayHeight :
                primaryDisplayHeight / primaryDisplayWidth;
        float secondaryDisplayAspectRatio = secondaryDisplayWidth > secondaryDisplayHeight ?
                secondaryDisplayWidth / (float) secondaryDisplayHeight :
                secondaryDisplayHeight / (float) secondaryDisplayWidth;
        // Compare the aspect ratios for exact equality
        if (new BigDecimal(primaryDisplayAspectRatio).compareTo(
                new BigDecimal(secondaryDisplayAspectRatio)) == 0) {
            return new Viewport(left, bottom, width, height);
        } else {
            // Per the min and max calls, secondaryDisplayLongerInPixel holds the smaller side and
            // secondaryDisplayShorterInPixel the larger, and both names are used with those values
            // throughout.
            int secondaryDisplayLongerInPixel = Math.min(
                    secondaryDisplayWidth,
                    secondaryDisplayHeight);
            int secondaryDisplayShorterInPixel = Math.max(
                    secondaryDisplayWidth,
                    secondaryDisplayHeight);
            int currentNonFullScreenWidthInPixel = Math.min(width, height);
            int currentNonFullScreenHeightInPixel = Math.max(width, height);
            // A landscape viewport takes the secondary's larger side as its width; a portrait
            // viewport takes the smaller side as its width.
            int newNonFullScreenWidthInPixel = width > height ?
                    secondaryDisplayShorterInPixel :
                    secondaryDisplayLongerInPixel;
            int newNonFullScreenHeightInPixel = width > height ?
                    secondaryDisplayLongerInPixel :
                    secondaryDisplayShorterInPixel;

            // A result of -1 means no uniform scale applies, and the secondary-sized box is used
            // unscaled.
            float primaryDisplayAspectRatioMatchMagnification =
                    calcSecondaryDisplayAspectMatchMagnification(
                    secondaryDisplayLongerInPixel,
                    secondaryDisplayShorterInPixel,
                    currentNonFullScreenWidthInPixel,
                    currentNonFullScreenHeightInPixel,
                    Math.min(primaryDisplayWidth, primaryDisplayHeight),
                    Math.max(primaryDisplayWidth, primaryDisplayHeight));

            // Scale the new viewport so that its aspect ratio matches the external display.
            if (primaryDisplayAspectRatioMatchMagnification != -1) {
                // The compound multiply on an int truncates the float product toward zero.
                newNonFullScreenWidthInPixel *= primaryDisplayAspectRatioMatchMagnification;
                newNonFullScreenHeightInPixel *= primaryDisplayAspectRatioMatchMagnification;
            }

            // In each axis, a box smaller than the original viewport is centered; otherwise the
            // original left or bottom is kept.
            int newLeft = width > newNonFullScreenWidthInPixel ?
                    (width - newNonFullScreenWidthInPixel) / 2 :
                    left;
            int newBottom = height > newNonFullScreenHeightInPixel ?
                    (height - newNonFullScreenHeightInPixel) / 2 :
                    bottom;
            return new Viewport(newLeft, newBottom,
                    newNonFullScreenWidthInPixel, newNonFullScreenHeightInPixel);
        }
    }

    /**
     * Works only when the primary's short and long sides are both at least, or both at most, the
     * secondary's smaller and larger sides. It then returns the smaller of current width over the
     * smaller side and current height over the larger side; otherwise both factors are -1. In the
     * example above, 1080/2160 = 0.5 and 1920/2400 = 0.8, so 0.5 is returned.
     */
    private static float calcSecondaryDisplayAspectMatchMagnification(
            int secondaryDisplayLongerInPixel, int secondaryDisplayShorterInPixel,
            int currentNonFullScreenWidthInPixel, int currentNonFullScreenHeightInPixel,
            float primaryDisplayWidth, float primaryDisplayHeight) {
        boolean isSecondaryDisplayAspectMatchWithPrimaryDisplayWhenMagnificated =
                primaryDisplayWidth >= secondaryDisplayLongerInPixel
                        && primaryDisplayHeight >= secondaryDisplayShorterInPixel
                        || primaryDisplayWidth <= secondaryDisplayLongerInPixel
                        && primaryDisplayHeight <= secondaryDisplayShorterInPixel;
        float primaryDisplayAspectRatioMatchMagnificationWidth = isSecondaryDisplayAspectMatchWithPrimaryDisplayWhenMagnificated ? (float) currentNonFullScreenWidthInPixel
                / (float) secondaryDisplayLongerInPixel
                : -1;
        float primaryDisplayAspectRatioMatchMagnificationHeight = isSecondaryDisplayAspectMatchWithPrimaryDisplayWhenMagnificated ? (float) currentNonFullScreenHeightInPixel
                / (float) secondaryDisplayShorterInPixel
                : -1;

        // When the factors are equal or the width factor is larger, the height factor is returned,
        // which is -1 in the no-match case.
        return isSecondaryDisplayAspectMatchWithPrimaryDisplayWhenMagnificated
                &&
                new BigDecimal(primaryDisplayAspectRatioMatchMagnificationWidth)
                        .compareTo(new BigDecimal(primaryDisplayAspectRatioMatchMagnificationHeight)) == -1 ?
                primaryDisplayAspectRatioMatchMagnificationWidth :
                primaryDisplayAspectRatioMatchMagnificationHeight;
    }

    private void setupFullScreenRoot() {
        // Built once and kept across destroy, so the renderer, camera and render state below are
        // set only on first creation.
        if (mFullScreenRoot == null) {
            GraphRenderer renderer = mExternalDisplayManager.createRenderer();
            mFullScreenRoot = new RendererNode("Root Fullscreen");
            mFullScreenRoot.setRenderer(renderer);
            mFullScreenRoot.getRenderer().setCamera(mFullScreenCamera);
            // Clears color and depth to opaque black and turns off frustum culling for everything
            // under this root.
            mFullScreenRoot.getRenderState().setClear(
                    GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT, 2);
            mFullScreenRoot.getRenderState()
                    .setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            mFullScreenRoot.getRenderState().setFrustumCullEnabled(false);
        }
    }

    private void setupFullScreenSceneNode(ItemAdapter adapter) {
        // Listeners are attached only when the node is created, so a listener set after that is
        // not registered on the node.
        if (mFullScreenSceneNode == null) {
            mFullScreenSceneNode = new FullscreenSceneNode(mFullScreenCamera);
            mFullScreenSceneNode.setAdapter(adapter);
            if (mListener != null) {
                mFullScreenSceneNode.addFullscreenChangedListener(mListener);
            }
            if (mDrmListener != null) {
                mFullScreenSceneNode.setDrmListener(mDrmListener);
            }
        }
    }

    private void fieldsFromFSHaveBeenFetched() {
        // Runs on the main looper after the background load; unlike the path without IQI, the
        // progress listener is called directly here.
        mInitState = InitStates.INITIATED;
        mFSBackgroundLoader = null;
        if (mFullscreenInitProgress != null) {
            mFullscreenInitProgress.onFullScreenInitiated();
        }
    }

    private void setSceneDirty() {
        // Only while attached: the IQI resources and pools are reset, and the scene node reloads
        // against the invalidated cache.
        if (isAttached()) {
            if (mIQIResources != null) {
                mIQIResources.reset();
                mIQIPools.reset();
            }

            if (mFullScreenSceneNode != null) {
                mFullScreenSceneNode.reload();
            }
        }
    }

    private boolean hasAdapter() {
        // Returns false until a scene node exists.
        return mFullScreenSceneNode != null ? mFullScreenSceneNode.hasAdapter() : false;
    }

    @Override
    public void onPresentationActionTypeChanged(
            PresentationListener.PresentationActionType presentationActionType,
            PresentationData data) {

        // setExternalDisplayEnabled reads the stored type right below, so switching to
        // MULTI_IMAGES pauses the external display and any other type resumes it.
        mCurrentPresentationActionType = presentationActionType;

        setExternalDisplayEnabled(true);
    }

    /**
     * Show the fullscreen overlay.
     *
     * @param overlay Texture to use as overlay, can be null.
     */
    public void showFullscreenOverlay(TextureRef overlay) {
        // Ignored unless attached, so an overlay can only appear over an attached view.
        if (!isAttached()) {
            return;
        }
        if (mOverlayManager != null) {
            mOverlayManager.showOverlay(overlay);
        }
    }

    /**
     * Dismiss the fullscreen overlay.
     */
    public void dismissFullscreenOverlay() {
        if (mOverlayManager != null) {
            mOverlayManager.dismissOverlay();
        }
    }

    /**
     * Set whether the fullscreen view should monitor content changes.
     *
     * @param enabled true to enable, false to disable fullscreen content observer.
     */
    public void setContentObserverEnabled(boolean enabled) {
        // Ignored when there is no scene node or the node has no adapter.
        if (!hasAdapter()) {
            return;
        }
        mFullScreenSceneNode.setContentObserverEnabled(enabled);
    }

    private void setExternalDisplayEnabled(boolean enabled) {
        // The display manager is null before init and after destroy, and then this call does
        // nothing.
        if (mExternalDisplayManager == null) {
            return;
        }

        // MULTI_IMAGES forces a pause whatever the request. equals is called on the constant, so a
        // null type before the first attach does not count as MULTI_IMAGES.
        boolean finalEnabledStatus = PresentationListener.PresentationActionType.MULTI_IMAGES
                .equals(mCurrentPresentationActionType) ? false : enabled;

        if (finalEnabledStatus) {
            mExternalDisplayManager.resume();
        } else {
            mExternalDisplayManager.pause();
        }
    }

    /**
     * Changes visibility of the fullscreen controller.
     * @param isVisible if true will add the controller, otherwise remove it
     */
    public void setControllerVisibility(boolean isVisible) {
        if (mFullScreenSceneNode != null) {
            mFullScreenSceneNode.setControllerVisibility(isVisible);
        }
    }

    /**
     * Update the controller state.
     */
    public void updateControllerState() {
        if (mFullScreenSceneNode != null) {
            mFullScreenSceneNode.updateControllerState();
        }
    }

    /**
     * Start fullscreen presentation.
     */
    public void startFullscreenPresentation() {
        if (mFullScreenSceneNode != null) {
            mFullScreenSceneNode.startFullscreenPresentation();
        }
    }

    /**
     * Keeps at most one overlay texture node under the render root, sized to the screen display
     * rectangle at scale 1.0 for the shared camera.
     */
    private static class FullscreenOverlayManager {

        private final DisplayInfo mDisplayInfo;

        private final Camera mFullscreenCamera;

        private final MaterialController mMaterialController;

        private final RendererNode mRootNode;

        private FullscreenTextureNode mOverlayNode;

        public FullscreenOverlayManager(DisplayInfo displayInfo, Camera fullscreenCamera,
                MaterialController materialController, RendererNode rootNode) {
            mDisplayInfo = displayInfo;
            mFullscreenCamera = fullscreenCamera;
            mMaterialController = materialController;
            mRootNode = rootNode;
        }

        public boolean showOverlay(TextureRef overlay) {
            Rectangle dst = new Rectangle();
            FullscreenUtil.calculateScreenDisplayRect(
                    mFullscreenCamera,
                    mDisplayInfo,
                    1.0f,
                    dst);
            float width = dst.getWidth();
            float height = dst.getHeight();
            // Only the first call creates a node. While one is shown, further calls return false
            // and their texture is not used.
            if (mOverlayNode == null) {
                mOverlayNode = FullscreenTextureNode.fromTexture(
                        mMaterialController,
                        overlay,
                        width,
                        height);
                mRootNode.addChild(mOverlayNode);
                return true;
            }
            return false;
        }

        public boolean isOverlayShown() {
            return mOverlayNode != null;
        }

        public void dismissOverlay() {
            // The node is removed from the root before it is destroyed, and clearing the field
            // allows a new overlay afterwards.
            if (mOverlayNode != null) {
                mRootNode.removeChild(mOverlayNode);
                mOverlayNode.destroy();
                mOverlayNode = null;
            }
        }

        public void surfaceChanged() {
            // Resizes only when an overlay is shown, using the same rectangle calculation as
            // showOverlay.
            if (mOverlayNode != null) {
                Rectangle dst = new Rectangle();
                FullscreenUtil.calculateScreenDisplayRect(
                        mFullscreenCamera,
                        mDisplayInfo,
                        1.0f,
                        dst);
                float width = dst.getWidth();
                float height = dst.getHeight();
                mOverlayNode.resize(width, height);
            }
        }
    }

    /* package */static class Viewport {

        /**
         * Left and bottom origin, then width and height, in the argument order of
         * Camera.setViewPort.
         */
        int left;

        int bottom;

        int width;

        int height;

        Viewport(int initialLeft, int initialBottom, int initialWidth, int initialHeight) {
            left = initialLeft;
            bottom = initialBottom;
            width = initialWidth;
            height = initialHeight;
        }
    }

    /**
     * Loads the IQI resources in the background.
     */
    private static class FSBackgroundLoader {

        /**
         * Weak, so pending loader messages do not keep the viewer alive.
         */
        private final WeakReference<FullscreenViewer> mFullscreenViewer;

        private HandlerThread mHighPrioHandlerThread;

        private Handler mNormalPrioHandler;

        private Handler mHighPrioHandler;

        public FSBackgroundLoader(FullscreenViewer fullscreenViewer) {
            mFullscreenViewer = new WeakReference<FullscreenViewer>(fullscreenViewer);
        }

        /**
         * Starts an urgent-display-priority thread that runs the resource load, plus a main-looper
         * handler that receives the completion. The first message goes to the background thread.
         */
        public void startLoading() {
            mHighPrioHandlerThread = new HandlerThread(
                    FSBackgroundLoader.class.getSimpleName(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            mHighPrioHandlerThread.start();
            mNormalPrioHandler = new PrioHandler(mFullscreenViewer,
                    Looper.getMainLooper());
            mHighPrioHandler = new PrioHandler(mFullscreenViewer,
                    mHighPrioHandlerThread.getLooper());
            mHighPrioHandler.sendMessage(mHighPrioHandler
                    .obtainMessage(PrioHandler.HIGH_PRIO_MESSAGE_ID));
        }

    }

    /**
     *  A handler to take the hi-prio and norm-prio logic.
     */
    private static class PrioHandler extends Handler {

        /**
         * Both handlers share this class, and the message id decides which step runs.
         */
        private static final int HIGH_PRIO_MESSAGE_ID = 200;

        private static final int NORM_PRIO_MESSAGE_ID = 100;

        private final WeakReference<FullscreenViewer> mFullscreenViewer;

        public PrioHandler(WeakReference<FullscreenViewer> fullscreenViewer, Looper looper) {
            super(looper);
            mFullscreenViewer = fullscreenViewer;
        }

        @Override
        public void handleMessage(Message msg) {
            FullscreenViewer fullscreenViewer = mFullscreenViewer.get();
            // If the viewer has been collected, the message is dropped and the background thread
            // is not quit.
            if (fullscreenViewer != null) {
                switch (msg.what) {

                    // On the background thread: loads the IQI resources, then posts the completion
                    // to the front of the main looper's queue so it runs ahead of other pending
                    // main-thread work.
                    case HIGH_PRIO_MESSAGE_ID:
                        fullscreenViewer.mIQIResources
                                .loadResources(fullscreenViewer.mActivity
                                        .getApplicationContext());
                        fullscreenViewer.mFSBackgroundLoader.mNormalPrioHandler
                                .sendMessageAtFrontOfQueue(fullscreenViewer
                                        .mFSBackgroundLoader.mNormalPrioHandler
                                        .obtainMessage(NORM_PRIO_MESSAGE_ID));
                        break;

                    // On the main thread: the background thread is quit before
                    // fieldsFromFSHaveBeenFetched clears the loader field, because after that no
                    // reference to the thread remains.
                    case NORM_PRIO_MESSAGE_ID:
                        fullscreenViewer.mFSBackgroundLoader.mHighPrioHandlerThread
                                .quit();
                        fullscreenViewer.fieldsFromFSHaveBeenFetched();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handler for fullscreen init messages.
     */
    private static class FullscreenInitHandler extends Handler {

        /**
         * Weak, so a pending message does not keep the progress listener alive; if it has been
         * collected, the message does nothing.
         */
        private final WeakReference<FullscreenInitProgress> mFullscreenInitProgress;

        /**
         * @param initProgress Init progress listener.
         */
        public FullscreenInitHandler(FullscreenInitProgress initProgress) {
            // The no-argument Handler constructor binds to the looper of the creating thread,
            // which in init is the caller's thread.
            mFullscreenInitProgress = new WeakReference<FullscreenInitProgress>(initProgress);
        }

        @Override
        public void handleMessage(Message msg) {
            FullscreenInitProgress progress = mFullscreenInitProgress.get();
            if (progress != null) {
                progress.onFullScreenInitiated();
            }
        }

    }

    private static enum State {
        ATTACHING, ATTACHED, DETACHED
    }

    private static enum InitStates {
        NOT_INITIATED, INITIATING, INITIATED
    }
}
