package com.sonyericsson.album.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.TypedValue;

import com.sonyericsson.album.EGLContextProvider;
import com.sonyericsson.album.R;
import com.sonyericsson.album.fullscreen.FullscreenImageProvider;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.iqi.IQIConfiguration;
import com.sonyericsson.album.fullscreen.iqi.IQIManager;
import com.sonyericsson.album.fullscreen.iqi.IQIPools;
import com.sonyericsson.album.fullscreen.iqi.IQIResources;
import com.sonyericsson.album.fullscreen.photo.PhotoExifParser;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.badges.BadgeOverlaySystem;
import com.sonyericsson.album.ui.banner.drawable.UiDrawableFactory;
import com.sonyericsson.album.ui.geometry.mesh.BackgroundMesh;
import com.sonyericsson.album.ui.geometry.mesh.ImageMesh;
import com.sonyericsson.album.ui.geometry.mesh.OverlayMeshCache;
import com.sonyericsson.album.util.TalkBackHelper;
import com.sonyericsson.album.view3d.SurfaceTextureManager;
import com.sonyericsson.album.view3d.ViewHost;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderMapping;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DefaultStuff holds everything that Scenic normally needs in a single place, and provides initialization of things
 * that takes time. It allows the logic to work on the values immediately and the renderer to kick in when they are
 * in place
 * To construct, Scenic, the Resource Library and the LayoutSettings should be passed. It will load textures and play
 * with Shaders in a secondary thread during which time not to much OpenGL calls should occur in the UI thread,
 * especially not on newly created resources. Rendering out of the same texture should occur fine.
 * OpenGL is NOT allowed in the constructor of the object passed as OnDefaultStuffInitatedListener. It will arrive on
 * the UI thread when loading is complete.
 */
public final class DefaultStuff {

    /**
     * Interface that listens for initiation.
     */
    public static interface OnDefaultStuffInitatedListener {
        /**
         * Called when initation is done.
         */
        public void onDefaultStuffInitiated();
    }

    /** A unit quad mesh. */
    public final Quad mQuadMesh;
    /** The current scenic reference. */
    public final ScenicEngine mScenicEngine;
    /** The current resource library. */
    public final ResourceLibrary mResourceLibrary;
    /** The BadgeOverlaySystem (if overlays supported). */
    public BadgeOverlaySystem mBadgeOverlaySystem;
    /** The LayoutSettings for the Layout Director. */
    public final LayoutSettings mLayoutSettings;
    /** The Image Mesh used in scroll frames and overlays. */
    public final ImageMesh mImageMesh;
    /** The main Android context that this was created from. */
    public final Context mAndroidContext;
    /** The main mesh used for scroll frames. */
    public final BackgroundMesh mBackgroundMesh;
    /** The mesh used for overlay items. Uses the internal cache for that reason. */
    public OverlayMeshCache mOverlayMeshCache;
    /** A precalculated Vector4 color of the icon texture the replaces the content during load. */
    public final Vector4 mPlaceholerColor = new Vector4();
    /** A precalculated Vector4 color used for hovered frames. */
    public final Vector4 mHighlightColor = new Vector4();
    /** A very light, hovered color. Used mostly for touch highlight. */
    public final Vector4 mHighlightColorTint = new Vector4();
    /** A calculated Vector4 color used for keyboard selected (the frames). */
    public final Vector4 mSelectedColor = new Vector4();
    /** A very light, selected color. Used mostly for selection badges. */
    public final Vector4 mSelectedColorTint = new Vector4();

    /** Custom shader mapping id of the "u_Value" uniform. */
    public static final int u_Value_id = ShaderMapping.addCustomMapping("u_Value");

    /** 1f used as a width of the placeholder quad.*/
    private static final float QUAD_WIDTH = 1f;
    /** 1f used as the height of the placeholder quad.*/
    private static final float QUAD_HEIGHT = 1f;

    /**
     * Guards mIsPaused, mIsDestroyed and mIsPendingNotification, which are written on the UI
     * thread and read from posted main-thread tasks. The completion callback runs while holding
     * this lock.
     */
    private final Object mGuard = new Object();
    private boolean mIsPaused = false;
    private boolean mIsDestroyed = false;
    private boolean mIsPendingNotification = false;
    private ExecutorService mMediaPlayerExecutor;

    private final Vector4 mFocusColor = new Vector4();
    private final Vector4 mAccessibilityFocusColor = new Vector4();
    private final ShaderResources mShaderResources = new ShaderResources();
    private final MaterialResources mMaterialResources;
    private TalkBackHelper mTalkBackHelper;

    private final ImageProvider mImageProvider;
    private FSBackgroundLoader mFSBackgroundLoader;

    private final IQIManager mIQIManager;

    /**
     * Volatile so a provider set on one thread is seen by reads on another without locking.
     */
    private volatile EGLContextProvider mEglContextProvider;

    private final UiDrawableFactory mDrawableFactory;
    private final IQIResources mIQIResources;
    private final IQIPools mIQIPools;
    private final IQIConfiguration mIQIConfiguration;
    private final OnDefaultStuffInitatedListener mOnDefaultStuffInitatedListener;

    /**
     * Weak references, so registering here never keeps a listener alive. Cleared entries are
     * dropped whenever the list is walked.
     */
    private final List<WeakReference<ActivityLifecycleListener>> mWeakLifecycleListeners
            = new ArrayList<WeakReference<ActivityLifecycleListener>>();

    private SurfaceTextureManager mSurfaceTextureManager;
    private ViewHost mViewHost;

    /**
     * Creates a new DefaultStuff object and queues up the loading of textures and shaders. Heavy stuff should not be
     * done until the initialization calls (or the getters).
     * @param androidContext The main android context.
     * @param resourceLibrary The resourceLibrary from Scenic when it's initiated.
     * @param scenic The Scenic object from the main Scenic class.
     * @param layoutSettings The LayoutSettings for the Layout director.
     * @param listener The listener to activate when loading is done. Provides OpenGL context. Must not be null.
     * @param itemRequester Requester object that might implement some extra requester interfaces.
     */
    public DefaultStuff(final Context androidContext, final ResourceLibrary resourceLibrary, final ScenicEngine scenic,
            final LayoutSettings layoutSettings, final OnDefaultStuffInitatedListener listener,
            final UiItemRequester itemRequester) {
        // Every field the background loader reads (mShaderResources, mLayoutSettings,
        // mIQIResources) is assigned before startLoading() runs last.
        mAndroidContext = androidContext;
        mOnDefaultStuffInitatedListener = listener;
        mResourceLibrary = resourceLibrary;
        mScenicEngine = scenic;
        mLayoutSettings = layoutSettings;
        mMaterialResources = new MaterialResources(scenic, resourceLibrary, mShaderResources);
        mTalkBackHelper = new TalkBackHelper(androidContext);
        mImageMesh = new ImageMesh();
        mBackgroundMesh = new BackgroundMesh(1f, 1f);

        Context appContext = androidContext.getApplicationContext();

        mQuadMesh = new Quad(QUAD_WIDTH, QUAD_HEIGHT);

        mDrawableFactory = new UiDrawableFactory(androidContext, this, itemRequester);

        DisplayInfo displayInfo = new DisplayInfo(androidContext);

        mIQIResources = null;

        mImageProvider = new FullscreenImageProvider(androidContext, displayInfo,
                                new PhotoExifParser());

        mIQIPools = null;
        mIQIConfiguration = null;

        mIQIManager = new IQIManager(appContext, scenic, mIQIResources, mIQIPools, displayInfo);

        mFSBackgroundLoader = new FSBackgroundLoader();
        // Must stay the last step. Once started, the loader thread reads fields of this object.
        mFSBackgroundLoader.startLoading();
    }


    public IQIConfiguration getIQIConfiguration() {
        return mIQIConfiguration;
    }

    public IQIManager getIQIManager() {
        return mIQIManager;
    }

    public ImageProvider getImageProvider() {
        return mImageProvider;
    }

    public UiDrawableFactory getDrawableFactory() {
        return mDrawableFactory;
    }

    /**
     * To be executed when Activity is paused to invalidate resources as Android/EGL drops
     * them.
     */
    public void onPause() {
        // Pausing does not cancel a running background load. Its completion is instead deferred
        // through mIsPendingNotification.
        synchronized (mGuard) {
            mIsPaused = true;
        }
        mShaderResources.setPaused(mIsPaused);
        mMaterialResources.setPaused(mIsPaused);

        // The manager is created lazily, so there is nothing to invalidate if it was never
        // requested.
        if (mSurfaceTextureManager != null) {
            mSurfaceTextureManager.invalidate();
        }

        // Notifies live listeners and prunes the ones that have been garbage collected in the same
        // pass.
        Iterator<WeakReference<ActivityLifecycleListener>> iterator = mWeakLifecycleListeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = iterator.next().get();
            if (listener != null) {
                listener.onPause();
            } else {
                iterator.remove();
            }
        }

        UiStateHandler uiStateHandler = UiStateHandler.getInstance(mAndroidContext);
        if (uiStateHandler != null) {
            uiStateHandler.setPrepared(false);
            uiStateHandler.setShowing(false);
        }
    }

    /**
     * To be executed when Android informs about new configuration: possible new resources to reload!
     * @param newConfig The newConfiguration from Android.
     */

    public void onConfigurationChanged(Configuration newConfig) {
        mLayoutSettings.onConfigurationChanged(mAndroidContext, newConfig);
    }

    /**
     * To be executed when Activity is resumed to initialize resources and inform about OpenGL being initialized.
     */
    public void reinit() {
        synchronized (mGuard) {
            mIsPaused = false;
        }
        mShaderResources.setPaused(mIsPaused);
        mMaterialResources.setPaused(mIsPaused);

        // The notification is posted instead of called directly and is checked again under the
        // lock. A pause or destroy that lands before the post runs suppresses it, and clearing the
        // flag ensures it fires only once.
        if (mIsPendingNotification) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mGuard) {
                        if (mIsPendingNotification && !mIsDestroyed && !mIsPaused) {
                            mOnDefaultStuffInitatedListener.onDefaultStuffInitiated();
                            mIsPendingNotification = false;
                        }
                    }
                }
            });
        }

        Iterator<WeakReference<ActivityLifecycleListener>> iterator = mWeakLifecycleListeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = iterator.next().get();
            if (listener != null) {
                listener.onResume();
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Should be executed before the activity is destroyed.
     */
    public void destroy() {
        // Set first and under the lock, so a load-complete message that is still queued skips
        // fieldsFromFSHaveBeenFetched().
        synchronized (mGuard) {
            mIsDestroyed = true;
        }

        if (mFSBackgroundLoader != null) {
            // Quitting the looper and waiting for the thread stops the loader, including a load
            // that has not yet reported back, before its resources are destroyed.
            if (mFSBackgroundLoader.mHighPrioHandlerThread != null) {
                mFSBackgroundLoader.mHighPrioHandlerThread.quit();
                try {
                    mFSBackgroundLoader.mHighPrioHandlerThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mFSBackgroundLoader = null;
            }
        }

        mShaderResources.destroy();
        mMaterialResources.destroy();

        if (mIQIResources != null) {
            mIQIResources.destroy();
        }

        if (mIQIPools != null) {
            mIQIPools.destroy();
        }

        if (mIQIManager != null) {
            mIQIManager.reset();
        }

        if (mImageProvider != null) {
            mImageProvider.destroy();
        }

        if (mSurfaceTextureManager != null) {
            mSurfaceTextureManager.destroy();
        }
        // shutdown() accepts no new tasks but still runs the ones already queued.
        if (mMediaPlayerExecutor != null) {
            mMediaPlayerExecutor.shutdown();
        }
    }

    /**
     * Adds a weak reference to the provided ActivityLifecycleListener.
     * The listener will automatically be removed when garbage collected.
     * @param activityLifecycleListener the ActivityLifecycleListener
     */
    public void addWeakLifecycleListener(ActivityLifecycleListener activityLifecycleListener) {
        // Removing first prevents duplicate entries for the same listener. It also prunes cleared
        // references.
        removeWeakLifecycleListener(activityLifecycleListener);
        mWeakLifecycleListeners.add(new WeakReference<ActivityLifecycleListener>(activityLifecycleListener));
    }

    /**
     * Removes the reference to the provided ActivityLifecycleListener.
     * @param activityLifecycleListener the ActivityLifecycleListener
     */
    public void removeWeakLifecycleListener(ActivityLifecycleListener activityLifecycleListener) {
        Iterator<WeakReference<ActivityLifecycleListener>> iterator = mWeakLifecycleListeners.iterator();
        while (iterator.hasNext()) {
            ActivityLifecycleListener listener = iterator.next().get();
            if (listener == null || listener == activityLifecycleListener) {
                iterator.remove();
            }
        }
    }

    /**
     * Runs on the main thread once the background load is finished. It is only reached while
     * holding mGuard and when not destroyed.
     */
    private void fieldsFromFSHaveBeenFetched() {
        loadColorFromResource(mHighlightColor, R.color.default_highlight_color);
        loadColorFromResource(mHighlightColorTint, R.color.default_highlight_color_tint);
        loadColorFromResource(mSelectedColorTint, R.color.default_selected_color_tint);
        loadColorFromResource(mFocusColor, R.color.material_accent);
        loadColorFromResource(mAccessibilityFocusColor, R.color.accessibility_focus_color);
        loadColorFromAttribute(mPlaceholerColor, R.attr.placeholderColor);
        loadColorFromAttribute(mSelectedColor, R.attr.selectedFrameColor);

        // Built here rather than in the constructor because it needs the OVERLAY shader, which is
        // loaded on the background thread. Until this point mBadgeOverlaySystem and
        // mOverlayMeshCache are null.
        mBadgeOverlaySystem = new BadgeOverlaySystem(mScenicEngine, mAndroidContext.getResources(),
                mShaderResources.get(ShaderResources.ShaderId.OVERLAY));
        mOverlayMeshCache = new OverlayMeshCache(mBadgeOverlaySystem);

        mFSBackgroundLoader = null;
        // While paused, the callback is deferred and reinit() delivers it after resume.
        if (!mIsPaused) {
            mOnDefaultStuffInitatedListener.onDefaultStuffInitiated();
        } else {
            mIsPendingNotification = true;
        }
    }

    private void loadColorFromResource(final Vector4 color, final int resource) {
        final int intColor = mAndroidContext.getResources().getColor(resource);
        // ARGB to Vector4
        color.w = ((intColor >> 24) & 0xFF) * 0.003921569f;
        color.x = ((intColor >> 16) & 0xFF) * 0.003921569f;
        color.y = ((intColor >> 8) & 0xFF) * 0.003921569f;
        color.z = ((intColor >> 0) & 0xFF) * 0.003921569f;
    }

    private void loadColorFromAttribute(final Vector4 color, final int attribute) {
        final Resources.Theme theme = mAndroidContext.getTheme();
        final TypedValue temp = new TypedValue();
        final boolean hasAttribute = theme.resolveAttribute(attribute, temp, true);
        // If the theme does not define the attribute, the color is left unchanged.
        if (hasAttribute) {
            final int intColor = temp.data;
            // ARGB to Vector4
            color.w = ((intColor >> 24) & 0xFF) * 0.003921569f;
            color.x = ((intColor >> 16) & 0xFF) * 0.003921569f;
            color.y = ((intColor >> 8) & 0xFF) * 0.003921569f;
            color.z = ((intColor >> 0) & 0xFF) * 0.003921569f;
        }
    }

    /**
     * Saves the persistent number of columns.
     */
    public void savePersistentNbrOfColumnsAsync() {
        mLayoutSettings.savePersistentNbrOfColumns(mAndroidContext);
    }

    /**
     * Utility method to get the shader features of this scene.
     * @return The shader features
     */
    public ShaderResources getShaderResources() {
        return mShaderResources;
    }

    /**
     * Utility method to get the material resources (textures, lights and materials) of this scene.
     * @return The material resources
     */
    public MaterialResources getMaterialResources() {
        return mMaterialResources;
    }

    /**
     * @return true if the current application is paused.
     */
    public boolean isPaused() {
        synchronized (mGuard) {
            return mIsPaused;
        }
    }

    /**
     * @return true if the current application is destroyed.
     */
    public boolean isApplicationDestroyed() {
        synchronized (mGuard) {
            return mIsDestroyed;
        }
    }

    /**
     * Sets the view for the items to use.
     * @param res the ViewHost
     */
    public void setViewHost(ViewHost res) {
        mViewHost = res;
    }

    /**
     * Returns the ViewHost.
     * @return the ViewHost
     */
    public ViewHost getViewHost() {
        return mViewHost;
    }

    /**
     * @return the manager for surface textures for video.
     */
    public SurfaceTextureManager getSurfaceTextureManager() {
        // Created lazily on first request. It is then reused until destroy().
        if (mSurfaceTextureManager == null) {
            mSurfaceTextureManager = new SurfaceTextureManager(mScenicEngine);
        }
        return mSurfaceTextureManager;
    }

    /**
     * Returns an executor for mediaplayer calls.
     * @return the executor.
     */
    public Executor getMediaPlayerExecutor() {
        if (null == mMediaPlayerExecutor) {
            // A single thread, so media player calls run one at a time in submission order.
            mMediaPlayerExecutor = Executors.newSingleThreadExecutor();
        }
        return mMediaPlayerExecutor;
    }

    /**
     * Sets the EGL context provider.
     * @param eglContextProvider the provider
     */
    public void setEGLContextProvider(EGLContextProvider eglContextProvider) {
        mEglContextProvider = eglContextProvider;
    }

    /**
     * Returns the EGL context provider.
     * @return the provider
     */
    public EGLContextProvider getEGLContextProvider() {
        return mEglContextProvider;
    }

    /**
     * Provides the focus color depending on if exploration by touch is enabled or not.
     * @return the focus color
     */
    public Vector4 getFrameColor() {
        // Checked on every call, so turning TalkBack on or off takes effect without reloading
        // colors.
        return mTalkBackHelper.isTalkBackEnabled()
                ? mAccessibilityFocusColor : mFocusColor;
    }

    /**
     * One-shot loader. Heavy GL resource work runs on an urgent-display-priority thread, and the
     * result is handed back to the main thread.
     */
    private class FSBackgroundLoader {
        private Handler mHighPrioHandler;
        private HandlerThread mHighPrioHandlerThread;
        private Handler mMainHandler;

        public void startLoading() {
            mHighPrioHandlerThread =
                    new HandlerThread("FSBackgroundLoader", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            mHighPrioHandlerThread.start();

            // Created before the work message is sent, because the background handler posts to it.
            mMainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (mGuard) {
                        if (!mIsDestroyed) {
                            fieldsFromFSHaveBeenFetched();
                        }
                    }
                    // The thread is only needed for this single load, so it is quit after the
                    // first completion, whether or not the object was destroyed.
                    mHighPrioHandlerThread.quit();
                }
            };

            mHighPrioHandler = new Handler(mHighPrioHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    // The cache directory path is passed to shader loading.
                    mShaderResources.load(mScenicEngine, mResourceLibrary,
                            mAndroidContext.getCacheDir().getAbsolutePath());

                    mLayoutSettings.loadPersistentNbrOfColumns(mAndroidContext);

                    if (mIQIResources != null) {
                        mIQIResources.loadResources(mAndroidContext.getApplicationContext());
                    }

                    // Sent to the front of the queue so initialization finishes before other
                    // pending main-thread messages that may rely on it.
                    mMainHandler.sendMessageAtFrontOfQueue(mMainHandler.obtainMessage());
                }
            };

            mHighPrioHandler.sendMessage(mHighPrioHandler.obtainMessage());
        }
    }
}
