/*
 * Turns layout requests into images for scroll UI items. Photos are decoded through
 * QualityImageDecoder and come back through a listener, while dividers, group headers, banners and
 * text labels are drawn from inflated views on a background HandlerThread into one shared bitmap.
 * Every result is posted to a Handler bound to the constructing thread. There it is handed to the
 * item or listener, or dropped when the item's content data version has moved on or the requester
 * is paused. A binary semaphore lets only one render use the shared bitmap until its consumer
 * releases it, and pause/reInit swap that semaphore so tasks queued earlier drop themselves.
 */
package com.sonyericsson.album.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.DecodeJob;
import com.sonyericsson.album.adapter.QualityImageDecoder;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.ui.banner.texturesource.UiTextureSource;
import com.sonyericsson.album.ui.banner.texturesource.UiTextureSource.Listener;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache.ImageListener;
import com.velnenor.picnic.imageio.DecodedImageFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Used for requesting images and to get them back when done.
 */
public final class UiItemRequester {

    /**
     * Callers pass this as the icon resource to requestPredictiveCaptureInfoTexture to mean no
     * icon; prepareViews maps it to 0, which clears the start drawable.
     */
    public static final int INVALID_RES_ID = -1;

    /**
     * Cap on pooled DecodeJob references: poolDecodeJob stops adding once the pool holds 2000
     * entries, and a job that is not added is left to the garbage collector.
     */
    private static final int POOL_LIMIT_SIZE = 2000;

    /**
     * Message codes sent to mRequestHandler; UiItemHandler switches on them to pick the handle
     * method, and an unknown code throws IllegalArgumentException.
     */
    private static final int MSG_DECODE_BITMAP_FAILED = 2;

    private static final int MSG_BITMAP_TEXTURE = 3;

    private static final int MSG_DIVIDER_TEXTURE = 4;

    private static final int MSG_GROUP_TEXTURE = 5;

    private static final int MSG_BANNER_TEXT_TEXTURE = 6;

    /**
     * Used by both TextAndIconTask and GenericTextTask; like the banner and background codes it is
     * routed to handleUiTextureSourceJob.
     */
    private static final int MSG_GENERIC_TEXT_TEXTURE = 7;

    private static final int MSG_GENERIC_BACKGROUND_TEXTURE = 8;

    private static final int MSG_BANNER_FAVORITE_TEXTURE = 9;

    /**
     * Lock for mIsPausedConcurrentSafe, which mImageRequestListener reads on whatever thread the
     * decoder delivers callbacks on.
     */
    private final Object mGuard = new Object();

    /**
     * Pause flag for decoder callbacks, read only under mGuard; mIsPaused mirrors it for code on
     * the request handler thread, and pause, reInit and destroy set both together.
     */
    private boolean mIsPausedConcurrentSafe;

    private boolean mIsPaused;

    /**
     * Set by destroy, so that a second destroy call throws instead of quitting the thread and
     * closing the decoder twice.
     */
    private boolean mIsDestroyed;

    /**
     * One background thread runs every posted render task in posting order, so tasks never render
     * in parallel; destroy quits it.
     */
    private final HandlerThread mBgHandlerThread;

    private final Handler mBgHandler;

    /**
     * These views are inflated once and reused by every request: tasks set their text and measure
     * them on the background thread, relying on the semaphore so one task at a time touches them.
     */
    private TextView mTextView;

    private TextView mRemarkTextView;

    private View mInfoLayout;

    private View mRemarkTextLayout;

    View mBannerTextLayout;

    TextView mBannerTextView;

    private View mDefaultRecommendBanner;

    private View mDefaultFavoriteBanner;

    /**
     * Shared divider layout; DividerTask sets mDividerTextTitleView's text and returns this view
     * for rendering.
     */
    final View mDividerView;

    final TextView mDividerTextTitleView;

    private final TextView mGroupInfoLabel;

    private final TextView mGroupInfoData;

    private final ImageView mGroupInfoIcon;

    private final TextView mGroupInfoRecipientsCount;

    private final ImageView mGroupInfoRecipientsAvatar;

    private final ImageView mGroupInfoStorageType;

    /**
     * Group header layout, chosen in its RTL or LTR form in the constructor; the mGroupInfo*
     * children are handed to each GroupInfoTask.
     */
    final View mGroupInfoView;

    /**
     * Cleared by destroy, after which requestImage throws IllegalStateException.
     */
    private QualityImageDecoder mDecoder;

    /**
     * Pools keep weak references so idle objects can still be collected; a cleared reference
     * yields null when taken back, and the caller then allocates a new object. This pool is locked
     * on itself in requestImage and poolDecodeJob.
     */
    private final ArrayList<WeakReference<DecodeJob>> mDecodeJobPool = new ArrayList<WeakReference<DecodeJob>>();

    /**
     * Filled by handleDividerJob and handleGroupInfoJob after a result is consumed, and drained
     * from the end by requestDivider and requestGroupInfo.
     */
    private final ArrayList<WeakReference<DividerTask>> mDividerTaskPool = new ArrayList<WeakReference<DividerTask>>();

    private final ArrayList<WeakReference<GroupInfoTask>> mGroupInfoTaskPool = new ArrayList<WeakReference<GroupInfoTask>>();

    /**
     * UiItemHandler uses the Looper of the thread that built the requester; all handle* methods
     * run on that thread.
     */
    final Handler mRequestHandler;

    final LayoutSettings mLayoutSettings;

    /**
     * Given to divider and group tasks; its recycle releases the semaphore it was built with, so
     * an item that lets go of the shared image lets the next render start.
     */
    private ReusedBitmapsRecycler mReusedBitmapsRecycler;

    /**
     * Recycles decoded photos at once; photo items receive it, and stale photo results are
     * recycled through it.
     */
    final DirectBitmapRecycler mBitmapRecycler;

    /**
     * Current gate for the shared render bitmap. setupCanvasAndBitmaps replaces it on reInit after
     * a pause, and acquireLock compares a task's copy against it to spot tasks from an earlier
     * generation.
     */
    BinarySemaphore mViewRenderTaskSemaphore;

    /**
     * Canvas, raw bitmap and DecodedImage wrapper form one shared render target kept in step by
     * updateRenderTaskBitmap; the canvas starts with no bitmap, and the null bitmap check there
     * covers that.
     */
    Canvas mViewRenderTaskCanvas = new Canvas();

    Bitmap mRenderTaskBitmap;

    DecodedImage mViewRenderTaskBitmap;

    /**
     * Avatar images for group headers, looked up by Uri from GroupInfoTask on the background
     * thread.
     */
    final ViewRenderCache mViewRenderCache = new ViewRenderCache();

    /**
     * When null, texture-source results are still built and handed to listeners but never loaded,
     * and the lock is released right away.
     */
    private ScenicEngine mScenicEngine;

    /**
     * The Context that should be used for inflating UI Views (same as mContext when there is not a
     * scalable display).
     */
    Context mContextForLayout;

    /**
     * The Context passed into the constructor.
     */
    Context mContext;

    /**
     * Creates a new requester.
     *
     * @param context The context from which to retrieve resources.
     * @param layoutSettings The layout settings.
     */
    public UiItemRequester(final Context context, final LayoutSettings layoutSettings) {
        mContext = Preconditions.checkNotNull(context);

        // Layout inflation uses a Context for the physical display when the device reports a
        // scalable display; resources and RTL checks still use mContext.
        if (ScalableDisplayUtils.hasScalableDisplay(mContext)) {
            mContextForLayout = ScalableDisplayUtils.createContextForPhysicalDisplay(mContext);
        } else {
            mContextForLayout = mContext;
        }

        mDecoder = new QualityImageDecoder(mContext);
        mLayoutSettings = layoutSettings;
        mBitmapRecycler = new DirectBitmapRecycler();
        mRequestHandler = new UiItemHandler(this);
        // Background priority keeps view rendering from competing with the thread that owns
        // mRequestHandler.
        mBgHandlerThread = new HandlerThread("ItemRequesterBackgroundLoader",
                Process.THREAD_PRIORITY_BACKGROUND);
        mBgHandlerThread.start();
        mBgHandler = new Handler(mBgHandlerThread.getLooper());
        // Views are inflated without a parent, so their layout params come only from the inflated
        // layout root.
        mDividerView = View.inflate(mContextForLayout, R.layout.divider, null);
        mDividerTextTitleView = (TextView)mDividerView.findViewById(
                R.id.divider_label_title);
        setupBannerTextViews();
        setupRemarkTextViews();
        setupTextViews();
        setupDefaultFavoriteBannerView();
        setupDefaultRecommendBannerView();

        // Direction is read from mContext, and the matching layout variant is inflated once for
        // the life of the requester.
        if (BidiHelper.isRtl(mContext)) {
            mGroupInfoView = View.inflate(mContextForLayout, R.layout.list_item_info_rtl, null);
        } else {
            mGroupInfoView = View.inflate(mContextForLayout, R.layout.list_item_info, null);
        }
        mGroupInfoLabel = (TextView)mGroupInfoView.findViewById(R.id.info_label);
        mGroupInfoData = (TextView)mGroupInfoView.findViewById(R.id.info_data);
        mGroupInfoIcon = (ImageView)mGroupInfoView.findViewById(R.id.info_icon);
        mGroupInfoRecipientsCount = (TextView)mGroupInfoView.findViewById(
                R.id.info_recipients_count);
        mGroupInfoRecipientsAvatar = (ImageView)mGroupInfoView.findViewById(
                R.id.info_recipients_avatar);
        mGroupInfoStorageType = (ImageView)mGroupInfoView.findViewById(R.id.info_storage_icon);

        synchronized (mGuard) {
            mIsPausedConcurrentSafe = false;
        }
        mIsPaused = false;
        // Creates the first semaphore and recycler; it must run before any request, because the
        // request methods and pause read mViewRenderTaskSemaphore.
        setupCanvasAndBitmaps();
    }

    /**
     * Sets the {@link ScenicEngine} used for loading of new textures. If not set textures will not
     * be loaded.
     *
     * @param scenicEngine {@link ScenicEngine}
     */
    public void setScenicEngine(final ScenicEngine scenicEngine) {
        mScenicEngine = scenicEngine;
    }

    /**
     * Applies a finished photo decode on the request handler thread. The image is shown only if
     * the item's content data version still equals the job id and the requester is not paused;
     * otherwise it is recycled. For example, a job with id 5 arriving after the item moved to
     * version 6 is recycled. Either way the job goes back to the pool.
     */
    private void handleDecodeJob(final DecodeJob job) {
        UiItem item = job.mItem;
        // mImageRequestListener sets mImage before posting MSG_BITMAP_TEXTURE, so a null here
        // means the job reached this method some other way.
        if (job.mImage == null) {
            throw new IllegalArgumentException(
                    "Decode job returned a bitmap that was null for item "
                    + job.mItem.getIndex());
        }
        if (item.getContentDataVersion() == job.mJobId && !mIsPaused) {
            ((ImageUiItem) item)
                    .displayImage(job.mImage, job.mImage.getWidth(), job.mImage.getHeight(),
                    job.mOriginalWidth, job.mOriginalHeight, job.mRequestedQuality, mBitmapRecycler);
        } else {
            mBitmapRecycler.recycle(job.mImage);
        }
        poolDecodeJob(mDecodeJobPool, job);
    }

    private void handleDecodeFailed(final DecodeJob job) {
        UiItem item = job.mItem;
        // Stale or paused failures show nothing; current ones show the missing-image state for the
        // job's media type and used quality.
        if (item.getContentDataVersion() == job.mJobId && !mIsPaused) {
            ((ImageUiItem) item).displayMissingImage(job.mMediaType, job.mUsedQuality);
        }
        poolDecodeJob(mDecodeJobPool, job);
    }

    /**
     * Wraps the shared render bitmap in a GL texture for a texture-source listener. The lock stays
     * held until loadTextureData has copied the bitmap, because the engine reads it only when it
     * loads the texture; releasing earlier would let the next background task draw over it first.
     */
    private void handleUiTextureSourceJob(final UiTextureSourceTask task) {
        if (!mIsPaused) {
            int width = task.mTextureWidth;
            int height = task.mTextureHeight;

            // The task already sized the shared bitmap to these dimensions, so this returns the
            // bitmap it just drew into rather than allocating.
            DecodedImage decodedImage = getViewRenderTaskBitmap(width, height);
            final Bitmap viewRenderTaskBitmap = decodedImage.getData();

            Texture texture = new Texture(GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);

            TextureData data = new TextureData() {

                @Override
                public void loadTextureData(final TextureLoaderContext context) {
                    context.loadData(0, 0, viewRenderTaskBitmap, 0, 0);
                    task.releaseLock();
                }
            };
            texture.setDimens(width, height, true);
            texture.setData(data);

            // Load the texture if an engine is set.
            if (mScenicEngine != null) {
                mScenicEngine.loadTexture(texture);
            } else {
                // Without an engine loadTextureData never runs, so the lock must be released here
                // or every later render task would block.
                task.releaseLock();
            }
            // Give the texture to the task that requested it
            TextureRef textureRef = new TextureRef(texture);
            // The listener receives a counted reference; decRef then drops this method's own
            // reference.
            task.getListener().onTexture(task.getSource(), textureRef);
            Ref.decRef(textureRef);
        } else {
            // Nothing is built while paused, but the lock taken in run is still released.
            task.releaseLock();
        }
    }

    /**
     * On success the lock is not released here: the item gets the task's ReusedBitmapsRecycler,
     * and the semaphore opens only when the item recycles the shared image. A stale or paused
     * result releases it at once.
     */
    private void handleDividerJob(final DividerTask task) {
        DividerItem item = (DividerItem)task.mItem;

        if (item.getContentDataVersion() == task.mDataVersion && !mIsPaused) {
            int width = task.mTextureWidth;
            int height = task.mTextureHeight;
            DecodedImage decodedImage = getViewRenderTaskBitmap(width, height);
            item.displayImage(decodedImage, width, height, Bitmap.Config.ARGB_8888,
                    false, 10, task.mReusedBitmapsRecycler);
        } else {
            task.releaseLock();
        }
        // The task is pooled whatever the outcome, so requestDivider can reuse it.
        mDividerTaskPool.add(new WeakReference<DividerTask>(task));
    }

    private void handleGroupInfoJob(final GroupInfoTask task) {
        TextItem item = (TextItem)task.mItem;
        // The display call gets 10, or 1 when prepareView left out an avatar that was not cached.
        int iconType = 10;
        if (task.mIconSkipped) {
            iconType = 1;
        }

        if (item.getContentDataVersion() == task.mDataVersion && !mIsPaused) {
            int width = task.mTextureWidth;
            int height = task.mTextureHeight;
            DecodedImage decodedImage = getViewRenderTaskBitmap(width, height);
            item.displayImage(decodedImage, width, height, iconType, task.mReusedBitmapsRecycler);
        } else {
            task.releaseLock();
        }
        mGroupInfoTaskPool.add(new WeakReference<GroupInfoTask>(task));
    }

    /**
     * Allows the requester to release its acquired resources.
     */
    public void pause() {
        // Destroying the semaphore wakes a background task blocked in acquire; it is not recreated
        // until reInit.
        synchronized (mGuard) {
            mIsPausedConcurrentSafe = true;
        }
        mIsPaused = true;
        mViewRenderTaskSemaphore.destroy();
    }

    /**
     * Reconstructs the objects that might be destroyed if {@link #pause()} was called.
     */
    public void reInit() {
        // Rebuilds the semaphore and recycler only after a pause. Tasks queued before the pause
        // still hold the old semaphore, so acquireLock sees the mismatch and drops them.
        if (mIsPaused) {
            setupCanvasAndBitmaps();
        }
        synchronized (mGuard) {
            mIsPausedConcurrentSafe = false;
        }
        mIsPaused = false;
    }

    private void setupBannerTextViews() {
        mBannerTextLayout = View.inflate(mContextForLayout, R.layout.banner_text_layout, null);
        mBannerTextView = (TextView)mBannerTextLayout.findViewById(R.id.banner_textview);
    }

    private void setupRemarkTextViews() {
        mRemarkTextLayout = View.inflate(mContextForLayout, R.layout.remark_text_layout, null);
        mRemarkTextView = (TextView)mRemarkTextLayout.findViewById(R.id.remark_text_view);
    }

    private void setupTextViews() {
        mInfoLayout = View.inflate(mContextForLayout, R.layout.text_layout, null);
        mTextView = (TextView)mInfoLayout.findViewById(R.id.text_view);
    }

    private void setupDefaultFavoriteBannerView() {
        mDefaultFavoriteBanner = View.inflate(mContextForLayout, R.layout.default_favorite_banner, null);
    }

    private void setupDefaultRecommendBannerView() {
        mDefaultRecommendBanner = View.inflate(mContextForLayout, R.layout.default_recommend_banner, null);
    }

    private void setupCanvasAndBitmaps() {
        mViewRenderTaskSemaphore = new BinarySemaphore();
        mReusedBitmapsRecycler = new ReusedBitmapsRecycler(mViewRenderTaskSemaphore);
    }

    /**
     * Clears mImage before pooling so an idle job does not keep a bitmap reachable; the lock on
     * the pool matches the one taken in requestImage.
     */
    private static void poolDecodeJob(final ArrayList<WeakReference<DecodeJob>> pool,
            final DecodeJob job) {
        synchronized (pool) {
            job.mImage = null;
            final int listSize = pool.size();
            if (listSize < POOL_LIMIT_SIZE) {
                pool.add(new WeakReference<DecodeJob>(job));
            }
        }
    }

    /**
     * Requests an image for the specified item with the given size, start priority and cache key.
     * The mediaType is used for proper handling of missing images.
     *
     * @param mimetype The mimetype of the item to load.
     * @param path The path of the item to load. Will be used to decode the item and as a fallback
     *            if the item is not pre-scaled.
     * @param identity The album item identity of the item image to load.
     * @param mediaType The mediaType of the item to load.
     * @param isVisible True if the image should be prioritized, false otherwise.
     * @param item The item to which the image will be displayed.
     * @param isRoadSign True if the resulting bitmap can be scaled up without a problem, false
     *            otherwise.
     * @param requestedQuality The quality of the requested image, see {@link GridItem}.
     * @param loadPrescaledItem true if an prescaled item should be used when possible, false if the
     *            original item should be loaded instead.
     * @param cacheRequest if true, only add to cache.
     */
    public void requestImage(final String mimetype, final String path, final long identity,
            final MediaType mediaType, final boolean isVisible,
            final GridItem item, final boolean isRoadSign, final int requestedQuality,
            final boolean loadPrescaledItem, final boolean cacheRequest) {
        // mDecoder is null only after destroy.
        if (mDecoder == null) {
            throw new IllegalStateException(
                    "A decoder must be set before calls to requestImage()");
        }

        // A requested quality of -1 on the item makes the call a no-op, before the item is set up
        // or a job is taken.
        final int quality = item.getRequestedQuality();
        if (quality == -1) {
            return;
        }
        item.setupItem(mediaType, 0);
        item.setIdentity(identity);
        // The road-sign flag is only ever set here, never cleared, so an item that had it keeps
        // it.
        if (isRoadSign) {
            item.setIsRoadSign(isRoadSign);
        }

        DecodeJob job = null;
        // Takes the most recently pooled job; its reference may already be cleared, which falls
        // through to a new DecodeJob.
        synchronized (mDecodeJobPool) {
            final int listSize = mDecodeJobPool.size();
            if (listSize != 0) {
                final WeakReference<DecodeJob> ref = mDecodeJobPool.remove(listSize - 1);
                job = ref.get();
            }
        }
        if (job == null) {
            job = new DecodeJob();
        }
        // Only the media type is set here; mImageRequestListener reads it to choose how to size
        // videos, and the decoder fills the rest of the job.
        job.mMediaType = mediaType;
        mDecoder.requestBitmap(mimetype, identity, item, isRoadSign, requestedQuality, job,
                path, isVisible, loadPrescaledItem, cacheRequest,
                mImageRequestListener);
    }

    /**
     * Requests a banner text texture for the specified {@link UiTextureSource} with the given text.
     * An {@link UiTextureSource.Listener} notifies of the result.
     *
     * <p>This method is non-blocking.</p>
     *
     * @param source A source identiifier associated with the request.
     * @param id The text to display on the banner.
     * @param listener A listener that will be notified with the asynchronous response.
     */
    public void requestBannerTextTexture(final UiTextureSource source, final String id,
            final Listener listener) {
        // The semaphore is captured at posting time; if reInit replaces it before the task runs,
        // the task drops itself.
        BannerTextTask task = new BannerTextTask(source, id, listener);
        task.mBinarySemaphore = mViewRenderTaskSemaphore;
        mBgHandler.post(task);
    }

    /**
     * Requests a remark text texture for the specified {@link UiTextureSource} with the given text.
     * An {@link UiTextureSource.Listener} notifies of the result.
     *
     * <p>This method is non-blocking.</p>
     *
     * @param source A source identifier associated with the request.
     * @param text The text to display.
     * @param listener A listener that will be notified with the asynchronous response.
     */
    public void requestPredictiveCaptureRemarkTextTexture(final UiTextureSource source,
            final String text, final Listener listener) {
        // The command runs inside prepareView on the background thread; measuring with UNSPECIFIED
        // lets GenericTextTask read the measured size as the requested texture size.
        GenericTextTask task = new GenericTextTask(source, text, listener,
                new PrepareTextViewCommand() {
                    @Override
                    public View prepareTextView(final String s) {
                        mRemarkTextView.setText(s);
                        mRemarkTextLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));
                        return mRemarkTextLayout;
                    }
                });
        task.mBinarySemaphore = mViewRenderTaskSemaphore;
        mBgHandler.post(task);
    }

    /**
     * Requests a {@link Texture} representing a view being drawn containing an icon and some text.
     *
     * <p>The text will be styled using {@code textAppearanceId} and placed after the icon identified by
     * {@code iconResId} with a margin defined by {@code pxTextMargin}.</p>
     *
     * <p>This method is non-blocking.</p>
     *
     * @param source A source identifier associated with the request.
     * @param text The text to display.
     * @param iconResId The icon resource id.
     * @param textAppearanceId The resource id specifying the style for the text.
     * @param pxTextMargin The margin, in pixels, around the text.
     * @param listener A listener that will be notified with the asynchronous response.
     */
    public void requestPredictiveCaptureInfoTexture(final UiTextureSource source, final String text,
            final int iconResId, final int textAppearanceId,
            final int pxTextMargin, final Listener listener) {
        // The command restyles the shared mTextView on the background thread and measures the
        // layout unbounded, so its measured size becomes the requested texture size.
        TextAndIconTask task = new TextAndIconTask(source, text, iconResId, textAppearanceId,
                pxTextMargin,
                new PrepareTextAndImageViewCommand() {
                    @Override
                    public View prepareViews(final String s, final int iconRes,
                            final int textAppearanceRes, final int textMargin) {
                        // INVALID_RES_ID becomes 0, which clears the start drawable instead of
                        // loading a resource.
                        int iconResId = iconRes == INVALID_RES_ID ? 0 : iconRes;
                        mTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconResId, 0, 0, 0);
                        ((MarginLayoutParams)mTextView.getLayoutParams()).setMargins(textMargin,
                                textMargin, textMargin, textMargin);
                        // The margin cast only works because mTextView's parent supplies
                        // MarginLayoutParams.
                        TextViewCompat.setTextAppearance(mTextView, textAppearanceRes);
                        mTextView.setText(s);
                        mInfoLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));
                        return mInfoLayout;
                    }
                },
                listener);
        task.mBinarySemaphore = mViewRenderTaskSemaphore;
        mBgHandler.post(task);
    }

    /**
     * Requests a default favorite banner texture for the specified {@link UiTextureSource} with
     * empty icon and empty text.
     *
     * <p>This method is non-blocking.</p>
     *
     * @param source A source identifier associated with the request.
     * @param listener A listener that will be notified with the asynchronous response.
     */
    public void requestDefaultFavoriteBannerTexture(final UiTextureSource source,
            final Listener listener) {
        requestDefaultBannerTexture(mDefaultFavoriteBanner, source, listener);
    }

    /**
     * Requests a default recommend banner texture for the specified {@link UiTextureSource} with
     * empty icon and empty text.
     *
     * <p>This method is non-blocking.</p>
     *
     * @param source A source identifier associated with the request.
     * @param listener A listener that will be notified with the asynchronous response.
     */
    public void requestDefaultRecommendBannerTexture(final UiTextureSource source,
                                                    final Listener listener) {
        requestDefaultBannerTexture(mDefaultRecommendBanner, source, listener);
    }

    /**
     * Requests a default banner texture for the specified {@link UiTextureSource}
     * @param view The view to display
     * @param source A source identifier associated with the request.
     * @param listener A listener that will be notified with the asynchronous response.
     */
    public void requestDefaultBannerTexture(final View view,
                                            final UiTextureSource source,
                                             final Listener listener) {
        // The given view is reused across calls, and its layout params are replaced on each run.
        BannerFavoriteTextAndIconTask task = new BannerFavoriteTextAndIconTask(source,
                new PrepareDefaultFavoriteBannerViewCommand() {
                    @Override
                    public View prepareViews() {
                        // Size comes from the first viewport's banner size in GL units times
                        // mGLToPxRatio, cut to int: 2.0 × 300 gives 600 px.
                        float width = mLayoutSettings.mViewports[0].mGLBannerWidth
                                * mLayoutSettings.mGLToPxRatio;
                        float height = mLayoutSettings.mViewports[0].mGLBannerHeight
                                * mLayoutSettings.mGLToPxRatio;
                        LayoutParams layoutParams = new LayoutParams((int)width, (int)height);
                        view.setLayoutParams(layoutParams);
                        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));
                        return view;
                    }
                },
                listener);
        task.mBinarySemaphore = mViewRenderTaskSemaphore;
        mBgHandler.post(task);
    }

    /**
     * Requests a {@link Texture} representing a bordered background drawable being drawn.
     *
     * <p>This method is non-blocking.</p>
     *
     * @param width The generic border background width.
     * @param height The generic border background height.
     * @param borderColorId The color used for the background border.
     * @param borderWidth The border stroke width, in pixels.
     * @param source A source identifier associated with the request.
     * @param listener A listener that will be notified with the asynchronous response.
     */
    public void requestPredictiveCaptureBorderTexture(final UiTextureSource source,
            final int width, final int height, final Listener listener,
            final int borderColorId, final int borderWidth) {
        // The border drawable resource is fixed here; width and height become the task's starting
        // texture size, which renderView caps.
        GenericBackgroundDrawableTask task = new GenericBackgroundDrawableTask(source, listener,
                R.drawable.predictive_capture_border, width, height, borderColorId, borderWidth);
        task.mBinarySemaphore = mViewRenderTaskSemaphore;

        mBgHandler.post(task);
    }

    public void requestDivider(final DividerItem item, final long identity,
            final String dividerText) {
        // The identity is updated even when no render is needed.
        item.setIdentity(identity);
        final int quality = item.getCurrentQuality();
        // A render is posted only when the current quality is below the requested quality.
        if (quality < item.getRequestedQuality()) {
            item.setupItem(0);

            DividerTask divTask = null;
            final int poolSize = mDividerTaskPool.size();
            if (poolSize != 0) {
                WeakReference<DividerTask> poolRef = mDividerTaskPool.remove(poolSize - 1);
                divTask = poolRef.get();
            }
            if (divTask == null) {
                divTask = new DividerTask();
            }
            divTask.mItem = item;
            // The version returned here is compared in handleDividerJob: if a later request raises
            // it from 4 to 5 before the result arrives, the result for 4 is dropped.
            divTask.mDataVersion = item.increaseContentDataVersion();
            divTask.mDividerText = dividerText;
            divTask.mBinarySemaphore = mViewRenderTaskSemaphore;
            divTask.mReusedBitmapsRecycler = mReusedBitmapsRecycler;
            mBgHandler.post(divTask);
        }
    }

    public void requestGroupInfo(final TextItem item, final String title,
            final String subTitle, final int recipientsCount, final int iconRes,
            final Uri iconUri, final int storageIconRes) {
        final int quality = item.getCurrentQuality();
        // A current quality of 0 means a render is already pending, since the quality is reset to
        // 0 below.
        if (quality != 0
                && quality < item.getRequestedQuality()) {

            GroupInfoTask groupTask = null;
            final int poolSize = mGroupInfoTaskPool.size();
            if (poolSize != 0) {
                WeakReference<GroupInfoTask> poolRef = mGroupInfoTaskPool.remove(poolSize - 1);
                groupTask = poolRef.get();
            }
            if (groupTask == null) {
                groupTask = new GroupInfoTask();
            }

            // Marks the item as pending, so a repeat call is skipped until the quality is raised
            // again.
            item.setCurrentQuality(0);
            groupTask.mItem = item;
            groupTask.mDataVersion = item.increaseContentDataVersion();
            groupTask.mTitle = title;
            groupTask.mSubTitle = subTitle;
            groupTask.mRecipientsCount = recipientsCount;
            groupTask.mIconRes = iconRes;
            groupTask.mIconUri = iconUri;
            groupTask.mStorageIconRes = storageIconRes;
            // Always false from this path, so GroupInfoTask decodes an uncached avatar instead of
            // skipping it.
            groupTask.mSkipIconIfNotInCache = false;
            groupTask.mInfoLabel = mGroupInfoLabel;
            groupTask.mInfoData = mGroupInfoData;
            groupTask.mInfoIcon = mGroupInfoIcon;
            groupTask.mInfoRecipientsCount = mGroupInfoRecipientsCount;
            groupTask.mInfoRecipientsAvatar = mGroupInfoRecipientsAvatar;
            groupTask.mInfoStorageType = mGroupInfoStorageType;
            groupTask.mBinarySemaphore = mViewRenderTaskSemaphore;
            groupTask.mReusedBitmapsRecycler = mReusedBitmapsRecycler;
            mBgHandler.post(groupTask);
        }
    }

    public void destroy() {
        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed.");
        }
        mIsDestroyed = true;

        synchronized (mGuard) {
            mIsPausedConcurrentSafe = true;
        }
        mIsPaused = true;
        // Drops queued render tasks before quitting the looper. Results already posted to
        // mRequestHandler still arrive, but mIsPaused makes the handle methods discard them.
        mBgHandler.removeCallbacksAndMessages(null);
        mBgHandlerThread.quit();
        // Wakes a task blocked in acquire on the background thread.
        mViewRenderTaskSemaphore.destroy();
        mDecoder.close();
        mDecoder = null;
    }

    /**
     * Compares landscape-ness of the decoded image against a given size; a square counts as
     * portrait. Example: decoded 640×360 against 1080×1920 gives true. A null image or a
     * non-positive size gives false.
     */
    private static boolean isOppositeOrientation(final DecodedImage image, final int minWidth,
            final int minHeight) {
        if (image != null && minWidth > 0 && minHeight > 0) {
            boolean decodedIsLandscape = image.getWidth() > image.getHeight() ? true : false;
            boolean minIsLandscape = minWidth > minHeight ? true : false;
            return decodedIsLandscape != minIsLandscape;
        }
        return false;
    }

    private Canvas getViewRenderTaskCanvas(final int width, final int height) {
        updateRenderTaskBitmap(width, height);
        return mViewRenderTaskCanvas;
    }

    private DecodedImage getViewRenderTaskBitmap(final int width, final int height) {
        updateRenderTaskBitmap(width, height);
        return mViewRenderTaskBitmap;
    }

    /**
     * Reallocates only when the current bitmap is missing or too small in either dimension, and
     * then at exactly the requested size. Example: with 512×256 held, 300×100 reuses it, 600×100
     * makes a new 600×100, and a later 512×256 then reallocates again.
     */
    private void updateRenderTaskBitmap(final int width, final int height) {
        if (mViewRenderTaskCanvas == null || mRenderTaskBitmap == null
                || mViewRenderTaskBitmap == null || mRenderTaskBitmap.getWidth() < width
                || mRenderTaskBitmap.getHeight() < height) {
            mViewRenderTaskCanvas = new Canvas();
            mRenderTaskBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            mViewRenderTaskCanvas.setBitmap(mRenderTaskBitmap);
            mViewRenderTaskBitmap = DecodedImageFactory.createDecodedImageFromBitmap(mRenderTaskBitmap);
        }
    }

    private final ImageListener mImageRequestListener = new ImageListener() {

        @Override
        public void onImageRetrieveSuccess(final DecodedImage image, final Object tag) {
            // Holding mGuard across the check and the post means that once pause returns, no new
            // success message can be posted.
            synchronized (mGuard) {
                // Recycle right away when paused; mDecoder is not necessarily null when paused.
                if (mIsPausedConcurrentSafe) {
                    // Paused results are recycled here instead of going to the handler thread.
                    image.recycle();
                } else {
                    DecodeJob job = (DecodeJob)tag;
                    // Only videos whose decoded image lies the other way from the source size take
                    // the decoded size: source 1920×1080 with a 360×640 image records 360×640.
                    if (job.mMediaType == MediaType.VIDEO
                            && isOppositeOrientation(image, image.getSourceWidth(),
                                    image.getSourceHeight())) {
                        // For videos whose decoded orientation differs from the source size,
                        // use the decoded size as the original size.
                        job.mOriginalWidth = image.getWidth();
                        job.mOriginalHeight = image.getHeight();
                    } else {
                        job.mOriginalWidth = image.getSourceWidth();
                        job.mOriginalHeight = image.getSourceHeight();
                    }
                    job.mImage = image;
                    // The job travels as the message object to handleDecodeJob on the request
                    // handler thread.
                    Message msg = mRequestHandler.obtainMessage(MSG_BITMAP_TEXTURE, job);
                    mRequestHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onImageRetrieveFail(final ErrorInfo err, final Object tag) {
            synchronized (mGuard) {
                // Keep in mind that mDecoder is not neccessarily set to null when paused.
                if (!mIsPausedConcurrentSafe) {
                    DecodeJob job = (DecodeJob)tag;
                    // Failures are posted only when not paused, to handleDecodeFailed, which also
                    // pools the job.
                    Message msg = mRequestHandler.obtainMessage(MSG_DECODE_BITMAP_FAILED, job);
                    mRequestHandler.sendMessage(msg);
                }
            }
        }
    };

    private static class DirectBitmapRecycler implements BitmapRecycler {

        @Override
        public void recycle(final DecodedImage image) {
            // Photo bitmaps belong to one item each, so recycling frees them at once.
            image.recycle();
        }
    }

    private static class ReusedBitmapsRecycler implements BitmapRecycler {

        private final BinarySemaphore mBinarySemaphore;

        private ReusedBitmapsRecycler(final BinarySemaphore binarySemaphore) {
            mBinarySemaphore = binarySemaphore;
        }

        @Override
        public void recycle(final DecodedImage image) {
            // Leaves the image alone, because it wraps the shared render bitmap; releasing the
            // semaphore lets the next task draw into it.
            mBinarySemaphore.release();
        }
    }

    /**
     * Single-permit lock using the object monitor; a destroyed semaphore never blocks again, so
     * waiting tasks can finish during pause or destroy.
     */
    private static class BinarySemaphore {

        boolean mIsAvailable;

        boolean mIsDestroyed;

        public BinarySemaphore() {
            mIsAvailable = true;
            mIsDestroyed = false;
        }

        public synchronized void acquire() throws InterruptedException {
            // After destroy, acquire returns at once and still marks the permit taken.
            while (!mIsAvailable && !mIsDestroyed) {
                wait();
            }
            mIsAvailable = false;
        }

        public synchronized void release() {
            mIsAvailable = true;
            // notifyAll wakes every waiter; the while loop lets only one of them take the permit.
            notifyAll();
        }

        public synchronized void destroy() {
            mIsDestroyed = true;
            notifyAll();
        }
    }

    private static class UiItemHandler extends Handler {

        /**
         * A weak reference, so pending messages do not keep the requester alive; messages arriving
         * after it is collected are ignored.
         */
        private final WeakReference<UiItemRequester> mRequester;

        public UiItemHandler(final UiItemRequester requester) {
            mRequester = new WeakReference<UiItemRequester>(requester);
        }

        @Override
        public void handleMessage(final Message msg) {
            UiItemRequester requester = mRequester.get();
            if (requester != null) {
                switch (msg.what) {
                    case MSG_BITMAP_TEXTURE:
                        requester.handleDecodeJob((DecodeJob)msg.obj);
                        break;
                    case MSG_DIVIDER_TEXTURE:
                        requester.handleDividerJob((DividerTask)msg.obj);
                        break;
                    case MSG_GROUP_TEXTURE:
                        requester.handleGroupInfoJob((GroupInfoTask)msg.obj);
                        break;
                    case MSG_DECODE_BITMAP_FAILED:
                        requester.handleDecodeFailed((DecodeJob)msg.obj);
                        break;
                    case MSG_BANNER_TEXT_TEXTURE:
                    case MSG_GENERIC_BACKGROUND_TEXTURE:
                    case MSG_GENERIC_TEXT_TEXTURE:
                    case MSG_BANNER_FAVORITE_TEXTURE:
                        requester.handleUiTextureSourceJob((UiTextureSourceTask)msg.obj);
                        break;
                    default:
                        throw new IllegalArgumentException("Cannot handle message: " + msg.what);
                }
            }
        }
    }

    /**
     * Base for background renders: run takes the semaphore, prepareView fills and sizes a shared
     * view, renderView draws it into the shared bitmap, and the task then posts itself to
     * mRequestHandler with its message code.
     */
    private abstract class ViewRenderTask implements Runnable {

        private final int mMessage;

        protected ReusedBitmapsRecycler mReusedBitmapsRecycler;

        protected BinarySemaphore mBinarySemaphore;

        /**
         * Content data version captured at request time; only divider and group tasks set and
         * check it.
         */
        protected long mDataVersion;

        protected Object mItem;

        /**
         * Before rendering this holds the wanted size; renderView overwrites it with the measured
         * size, which the handle methods then read.
         */
        protected int mTextureWidth;

        protected int mTextureHeight;

        /**
         * Measure mode used with the size in renderView; every subclass sets AT_MOST.
         */
        protected int mMeasureSpec;

        public ViewRenderTask(final int message) {
            mMessage = message;
        }

        @Override
        public void run() {
            // When no lock was obtained the task posts nothing and holds no permit.
            if (!acquireLock()) {
                return;
            }
            renderView(prepareView());
            mRequestHandler.sendMessage(mRequestHandler.obtainMessage(mMessage, this));
        }

        /**
         * Prepares the view to be rendered
         * @return the view to render
         */
        protected abstract View prepareView();

        protected boolean acquireLock() {
            try {
                mBinarySemaphore.acquire();
            } catch (InterruptedException e1) {
                Logger.e("acquire was interrupted ", e1);
                return false;
            }

            // A task from before reInit gives back the old permit and skips rendering.
            if (mBinarySemaphore != mViewRenderTaskSemaphore) {
                mBinarySemaphore.release();
                return false;
            }

            return true;
        }

        protected void releaseLock() {
            mBinarySemaphore.release();
        }

        protected void renderView(final View view) {
            // Both sides are capped at the shorter surface side: on a 1080×1920 surface, a
            // 1500×300 request measures AT_MOST 1080×300.
            int maxGLSize = Math.min(mLayoutSettings.mPXSurfaceWidth,
                    mLayoutSettings.mPXSurfaceHeight);
            int desiredTextureWidth = Math.min(mTextureWidth, maxGLSize);
            int desiredTextureHeight = Math.min(mTextureHeight, maxGLSize);

            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredTextureWidth, mMeasureSpec);
            int heightMeasureSpec = MeasureSpec
                    .makeMeasureSpec(desiredTextureHeight, mMeasureSpec);

            // Forces a fresh measure of the reused view, even if the specs match the last run.
            view.forceLayout();
            view.measure(widthMeasureSpec, heightMeasureSpec);

            mTextureWidth = view.getMeasuredWidth();
            mTextureHeight = view.getMeasuredHeight();

            view.layout(0, 0, mTextureWidth, mTextureHeight);

            DecodedImage decodedImage = getViewRenderTaskBitmap(mTextureWidth,
                    mTextureHeight);
            // The shared bitmap may be larger than this view and still hold earlier pixels, so it
            // is cleared first.
            decodedImage.getData().eraseColor(Color.TRANSPARENT);
            decodedImage.invalidateData();

            // Same dimensions as the previous call, so the canvas draws into the bitmap just
            // cleared.
            view.draw(getViewRenderTaskCanvas(mTextureWidth, mTextureHeight));
        }
    }

    /**
     * Adds the requesting source and listener, which handleUiTextureSourceJob passes with the
     * finished texture.
     */
    private abstract class UiTextureSourceTask extends ViewRenderTask {

        private final UiTextureSource mSource;

        private final Listener mTextureSourceListener;

        public UiTextureSourceTask(final int message, final UiTextureSource source,
                final Listener listener) {
            super(message);
            mSource = source;
            mTextureSourceListener = listener;
        }

        public UiTextureSource getSource() {
            return mSource;
        }

        public Listener getListener() {
            return mTextureSourceListener;
        }
    }

    private class BannerFavoriteTextAndIconTask extends UiTextureSourceTask {

        private final PrepareDefaultFavoriteBannerViewCommand mCommand;

        public BannerFavoriteTextAndIconTask(final UiTextureSource source,
                                             final PrepareDefaultFavoriteBannerViewCommand command,
                                             final Listener listener) {
            super(MSG_BANNER_FAVORITE_TEXTURE, source, listener);
            mCommand = command;
            mMeasureSpec = View.MeasureSpec.AT_MOST;
        }

        @Override
        protected View prepareView() {
            // Takes the height that the view reported when measured unbounded as the starting
            // height cap.
            View view = mCommand.prepareViews();
            mTextureWidth = view.getMeasuredWidth();
            mTextureHeight = view.getMeasuredHeight();
            return view;
        }

        @Override
        protected void renderView(final View view) {
            // Width is the banner width in pixels, capped by the surface width; height is capped
            // by that width, the surface height and the prepared height. Example: 600 px banner,
            // 1080×1920 surface, prepared height 200 gives AT_MOST 600 by AT_MOST 200.
            float unadjustedLayoutWidth = mLayoutSettings.mViewports[0].mGLBannerWidth
                    * mLayoutSettings.mGLToPxRatio;
            int desiredTextureWidth = Math
                    .min(Math.round(unadjustedLayoutWidth),
                            mLayoutSettings.mPXSurfaceWidth);
            int desiredTextureHeight = Math.min(desiredTextureWidth,
                    mLayoutSettings.mPXSurfaceHeight);

            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredTextureWidth, mMeasureSpec);
            int heightMeasureSpec = MeasureSpec
                    .makeMeasureSpec(Math.min(mTextureHeight, desiredTextureHeight), mMeasureSpec);

            view.forceLayout();
            view.measure(widthMeasureSpec, heightMeasureSpec);

            mTextureWidth = view.getMeasuredWidth();
            mTextureHeight = view.getMeasuredHeight();

            view.layout(0, 0, mTextureWidth, mTextureHeight);

            DecodedImage decodedImage = getViewRenderTaskBitmap(mTextureWidth, mTextureHeight);
            decodedImage.getData().eraseColor(Color.TRANSPARENT);
            decodedImage.invalidateData();
            view.draw(getViewRenderTaskCanvas(mTextureWidth, mTextureHeight));
        }
    }

    private class BannerTextTask extends UiTextureSourceTask {

        private String mText;

        public BannerTextTask(final UiTextureSource source, final String text,
                final Listener listener) {
            super(MSG_BANNER_TEXT_TEXTURE, source, listener);
            mText = text;
            mMeasureSpec = View.MeasureSpec.AT_MOST;
        }

        @Override
        protected View prepareView() {
            // Sets text on the shared banner view on the background thread; the semaphore held in
            // run keeps other tasks off it.
            mBannerTextView.setText(mText);
            return mBannerTextLayout;
        }

        @Override
        protected void renderView(final View view) {
            // Measured unbounded with no surface cap, so the texture is the text layout's natural
            // size.
            view.forceLayout();
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mTextureWidth = view.getMeasuredWidth();
            mTextureHeight = view.getMeasuredHeight();

            view.layout(0, 0, mTextureWidth, mTextureHeight);

            DecodedImage decodedImage = getViewRenderTaskBitmap(mTextureWidth, mTextureHeight);
            decodedImage.getData().eraseColor(Color.TRANSPARENT);
            decodedImage.invalidateData();
            view.draw(getViewRenderTaskCanvas(mTextureWidth, mTextureHeight));
        }
    }

    /** Used to identify a combined text and icon task. */
    private class TextAndIconTask extends UiTextureSourceTask {

        private final int mTextAppearanceId;

        private final int mPxTextMargin;

        private final String mText;

        private final int mIconResId;

        private final PrepareTextAndImageViewCommand mCommand;

        public TextAndIconTask(final UiTextureSource source, final String text, final int iconResId,
                final int textAppearanceId, final int pxTextMargin,
                final PrepareTextAndImageViewCommand command,
                final Listener listener) {
            super(MSG_GENERIC_TEXT_TEXTURE, source, listener);
            mText = text;
            mIconResId = iconResId;
            mTextAppearanceId = textAppearanceId;
            mPxTextMargin = pxTextMargin;
            mCommand = command;
            mMeasureSpec = View.MeasureSpec.AT_MOST;
        }

        @Override
        protected View prepareView() {
            // The command has already measured the layout, so its measured size is the starting
            // texture size.
            View view = mCommand.prepareViews(mText, mIconResId, mTextAppearanceId, mPxTextMargin);
            mTextureWidth = view.getMeasuredWidth();
            mTextureHeight = view.getMeasuredHeight();

            return view;
        }
    }

    /** Used to identify a text only task. */
    private class GenericTextTask extends UiTextureSourceTask {

        private final String mText;

        private final PrepareTextViewCommand mCommand;

        public GenericTextTask(final UiTextureSource source, final String text,
                final Listener listener,
                final PrepareTextViewCommand command) {
            super(MSG_GENERIC_TEXT_TEXTURE, source, listener);
            mText = text;
            mCommand = command;
            mMeasureSpec = View.MeasureSpec.AT_MOST;
        }

        @Override
        protected View prepareView() {
            // The command returns a measured view, and its measured size starts the render.
            View view = mCommand.prepareTextView(mText);
            mTextureWidth = view.getMeasuredWidth();
            mTextureHeight = view.getMeasuredHeight();

            return view;
        }
    }

    /** Used to identify a generic background drawable task. */
    private class GenericBackgroundDrawableTask extends UiTextureSourceTask {

        private final int mBackgroundRes;

        private int mBorderColorId;

        private int mBorderWidth;

        public GenericBackgroundDrawableTask(final UiTextureSource source, final Listener listener,
                final int res, final int width, final int height, final int borderColorId,
                final int borderWidth) {
            super(MSG_GENERIC_BACKGROUND_TEXTURE, source, listener);
            mBackgroundRes = res;
            mMeasureSpec = View.MeasureSpec.AT_MOST;
            mTextureWidth = width;
            mTextureHeight = height;
            mBorderColorId = borderColorId;
            mBorderWidth = borderWidth;
        }

        @Override
        protected View prepareView() {
            // A fresh View is made each run, so this task shares no view with others.
            View view = new View(mContextForLayout);

            view.setBackgroundResource(mBackgroundRes);

            // The cast assumes the background resource inflates to a GradientDrawable.
            GradientDrawable drawable = (GradientDrawable)view.getBackground();
            // setStroke takes the value as a colour, not a resource id.
            drawable.setStroke(mBorderWidth, mBorderColorId);
            view.setBackground(drawable);

            return view;
        }
    }

    private class DividerTask extends ViewRenderTask {

        private String mDividerText;

        public DividerTask() {
            super(MSG_DIVIDER_TEXTURE);
            mMeasureSpec = View.MeasureSpec.AT_MOST;
        }

        @Override
        protected View prepareView() {
            mDividerTextTitleView.setText(mDividerText);
            // Width comes from the first viewport; height is rounded to nearest, so 47.6 px gives
            // 48.
            mTextureWidth = mLayoutSettings.mViewports[0].mPxDividerWidth;
            mTextureHeight = (int)(mLayoutSettings.mPxDividerHeight + 0.5f);

            return mDividerView;
        }
    }

    /**
     * Callbacks supplied by the request methods; each fills and measures a shared view on the
     * background thread and returns it.
     */
    interface PrepareTextViewCommand {
        View prepareTextView(String text);
    }

    interface PrepareTextAndImageViewCommand {
        View prepareViews(String text, int iconRes, int textAppearanceRes,
                int textMargin);
    }

    interface PrepareDefaultFavoriteBannerViewCommand {
        View prepareViews();
    }

    private class GroupInfoTask extends ViewRenderTask {

        public String mTitle;

        public String mSubTitle;

        public int mRecipientsCount;

        public int mIconRes;

        public Uri mIconUri;

        public int mStorageIconRes;

        private TextView mInfoLabel;

        private TextView mInfoData;

        private ImageView mInfoIcon;

        private TextView mInfoRecipientsCount;

        private ImageView mInfoRecipientsAvatar;

        private ImageView mInfoStorageType;

        /**
         * Set when an uncached avatar was skipped; handleGroupInfoJob then passes 1 instead of 10.
         */
        private boolean mIconSkipped;

        /**
         * When true, prepareView only looks in the cache and does not decode a missing avatar.
         */
        boolean mSkipIconIfNotInCache;

        public GroupInfoTask() {
            super(MSG_GROUP_TEXTURE);
            mMeasureSpec = View.MeasureSpec.AT_MOST;
        }

        @Override
        protected View prepareView() {
            TextItem item = (TextItem)mItem;

            // Each optional part is shown or hidden on every run, because the views are shared and
            // still hold the previous header's state.
            if (mStorageIconRes != 0) {
                mInfoStorageType.setImageResource(mStorageIconRes);
                mInfoStorageType.setVisibility(View.VISIBLE);
            } else {
                mInfoStorageType.setVisibility(View.GONE);
            }

            mInfoLabel.setText(mTitle);

            if (!TextUtils.isEmpty(mSubTitle)) {
                mInfoData.setText(mSubTitle);
                mInfoData.setVisibility(View.VISIBLE);
            } else {
                mInfoData.setVisibility(View.GONE);
            }

            // A count of 0 hides both the count and the avatar image.
            if (mRecipientsCount != 0) {
                mInfoRecipientsCount.setText(String.format(Locale.getDefault(), "%d",
                        mRecipientsCount));
                mInfoRecipientsCount.setVisibility(View.VISIBLE);
                mInfoRecipientsAvatar.setVisibility(View.VISIBLE);
            } else {
                mInfoRecipientsCount.setVisibility(View.GONE);
                mInfoRecipientsAvatar.setVisibility(View.GONE);
            }

            mIconSkipped = false;
            DecodedImage avatarImage = null;
            // A Uri avatar wins over mIconRes when one is obtained; a decode that fails, or a
            // skipped one, falls back to the resource icon below.
            if (mIconUri != null) {
                avatarImage = mViewRenderCache.getImage(mIconUri, mSkipIconIfNotInCache);
                if (avatarImage != null) {
                    Bitmap bitmap = avatarImage.getData();
                    mInfoIcon.setImageBitmap(bitmap);
                    mInfoIcon.setVisibility(View.VISIBLE);
                } else if (mSkipIconIfNotInCache) {
                    mIconSkipped = true;
                }
            }

            // With no avatar image, mIconRes is used if non-zero; otherwise the icon is hidden.
            if (avatarImage == null) {
                if (mIconRes != 0) {
                    mInfoIcon.setImageResource(mIconRes);
                    mInfoIcon.setVisibility(View.VISIBLE);
                } else {
                    mInfoIcon.setVisibility(View.GONE);
                }
            }

            float widthFloat = item.getWidth();
            float heightFloat = item.getHeight();
            // The item's GL size becomes pixels by dividing by mPxToGLRatio and rounding: width
            // 3.0 with a ratio of 0.01 gives 300.
            mTextureWidth = (int)((widthFloat / mLayoutSettings.mPxToGLRatio) + 0.5f);
            mTextureHeight = (int)((heightFloat / mLayoutSettings.mPxToGLRatio) + 0.5f);

            return mGroupInfoView;
        }
    }

    /**
     * A small cache of decoded images, looked up by their Uri.
     */
    private class ViewRenderCache {

        /**
         * Entry limit; getImage evicts the oldest before decoding once the map holds this many.
         */
        private static final int CACHE_SIZE = 20;

        /**
         * Connect timeout in milliseconds for non-local Uris.
         */
        private static final int CONNECTION_TIMEOUT = 10000;

        /**
         * Insertion order of cached Uris, so the first element is the oldest to evict.
         */
        private final Deque<Uri> mUris = new ArrayDeque<Uri>();

        /**
         * Weakly keyed, so an entry can vanish once its Uri is no longer referenced elsewhere; the
         * deque may then still name it.
         */
        private final WeakHashMap<Uri, DecodedImage> mImages = new WeakHashMap<Uri, DecodedImage>(
                CACHE_SIZE);

        /**
         * Retrieves an image based on its Uri.
         *
         * @param uri Uri to get a decoded image from.
         * @param skipDecode True to only look in the cache without decoding.
         * @return The decoded image, or null if none is available.
         */
        public DecodedImage getImage(final Uri uri, final boolean skipDecode) {
            DecodedImage image = null;

            // A null Uri gives null; a cache hit is returned without touching the eviction order.
            if (uri != null) {
                image = mImages.get(uri);
                if (image == null && !skipDecode) {
                    // Eviction happens before the decode, even if the decode then fails and adds
                    // nothing.
                    if (mImages.size() == CACHE_SIZE) {
                        removeOldest();
                    }
                    image = decodeImage(uri);
                    if (image != null) {
                        putInCache(uri, image);
                    }
                }
            }
            return image;
        }

        public DecodedImage decodeImage(final Uri imageUri) {
            InputStream is = null;

            String scheme = imageUri.getScheme();
            // content, file and android.resource Uris are read through the ContentResolver; any
            // other scheme is opened as a URL.
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                    || ContentResolver.SCHEME_FILE.equals(scheme)
                    || ContentResolver.SCHEME_ANDROID_RESOURCE
                            .equals(scheme)) {
                try {
                    is = mContext.getContentResolver().openInputStream(imageUri);
                } catch (FileNotFoundException e) {
                    Logger.e("Exception occured ", e);
                }
            } else {
                try {
                    // A Uri that is not a valid URL is logged and gives null.
                    URL url = new URL(imageUri.toString());

                    URLConnection urlConnection = url.openConnection();
                    // Caches are off and only the connect step is time-limited.
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

                    is = (InputStream)urlConnection.getContent();
                } catch (MalformedURLException e) {
                    Logger.e("Invalid device uri: " + imageUri);
                } catch (IOException e) {
                    Logger.e("IOException");
                }
            }

            // A missing stream, or bytes BitmapFactory cannot decode, give null, which getImage
            // does not cache.
            DecodedImage image = null;
            try {
                if (is != null) {
                    Bitmap decodedBitmap = BitmapFactory.decodeStream(is);
                    if (decodedBitmap != null) {
                        image = DecodedImageFactory.createDecodedImageFromBitmap(decodedBitmap);
                    }
                }
            } finally {
                // The stream is closed even if decoding throws; a close failure is only logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.e("Exception occured while closing stream", e);
                    }
                }
            }

            return image;
        }

        /**
         * Map and deque are added to together, keeping eviction order in step with the map.
         */
        private void putInCache(final Uri uri, final DecodedImage image) {
            mImages.put(uri, image);
            mUris.addLast(uri);
        }

        private void removeOldest() {
            // The oldest entry may already have been cleared from the weak map, so a null image is
            // skipped; a present one is recycled as it leaves the cache.
            DecodedImage image = mImages.remove(mUris.removeFirst());
            if (image != null) {
                image.recycle();
            }
        }
    }
}
