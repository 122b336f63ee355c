/*
 * Shows one album item full screen as a scene node. It first draws a decoded low-resolution
 * preview on a single quad. Once the source's size and data are known, it replaces that quad with
 * tiles from a pyramid of grids, each half the resolution of the one before. Decoder callbacks
 * arrive on other threads and are posted to mRequestHandler. Produced tiles go into a queue
 * guarded by mGuard, which consumeTiles moves into the prioritized tile cache. Each frame the
 * owner calls update, which applies a pending item, picks the grid for the current zoom, requests
 * missing tiles and rebuilds child quads. A data version counter drops results for items that are
 * no longer current.
 */
package com.sonyericsson.album.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.BitmapRequestResultType;
import com.prirevik.album.FileDataResource;
import com.prirevik.album.Source;
import com.prirevik.album.SourceDataRequestListener;
import com.prirevik.album.SourceInfo;
import com.prirevik.album.StreamDataResource;
import com.prirevik.tile.ITileReceiver;
import com.prirevik.tile.PrioritizedTileCache;
import com.prirevik.tile.TileSystem;
import com.prirevik.tile.imageinfo.IImageInfoRequester;
import com.prirevik.tile.imageinfo.ImageInfoProvider;
import com.prirevik.tile.producer.TileKey;
import com.prirevik.tile.producer.TileProducer;
import com.prirevik.tile.util.MyRect;
import com.prirevik.tile.util.Range;
import com.prirevik.tile.util.TileGrid;
import com.prirevik.tile.util.TileSystemPriority;
import com.prirevik.viewport.Viewport;
import com.prirevik.viewport.ViewportEventListener;
import com.sonyericsson.album.R;
import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapDecoderFactory;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.fullscreen.iqi.IQI;
import com.sonyericsson.album.fullscreen.iqi.IQIPools;
import com.sonyericsson.album.fullscreen.iqi.IQIResources;
import com.sonyericsson.album.fullscreen.iqi.IQITilePoolEntry;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.fullscreen.touch.TouchHandler;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPool;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecycableBitmapTextureData;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.geometry.VertexBuffer;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.FrameBuffer;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TileSceneNode extends SceneNode implements ITileReceiver, BitmapRequestListener, SourceDataRequestListener, IImageInfoRequester {

	/**
	 * Callbacks raised from the render path. onPreviewRendered fires the first time anything is
	 * drawn for an item. onFirstFullImageRendered fires once tiles cover the view. onImageCorrupt
	 * comes from failed source data or an invalid size. onPinchOut fires when a pinch ends clearly
	 * smaller than it started.
	 */
	public interface OnTileSceneNodeEventsListener {
		public abstract void onFirstFullImageRendered();
		public abstract void onPreviewRendered();
		public abstract void onImageCorrupt(TileSceneNode node);
		public abstract void onPinchOut();
	}

	// String represenation of s_Texture0
	private static final String S_TEXTURE0 = "s_Texture0";

	/**
	 * Used in two places. onScaleEnd requires the scale to fall below 85% of the starting scale.
	 * getSuitableGridIndex moves to the coarser grid only once scaling is more than 85% of the way
	 * between two grids' downscalings.
	 */
	private static final float PINCH_OUT_TO_GRID_THRESHOLD = 0.85f;

	/**
	 * Marks mCurrentSuitableGridIndex as stale. updateSizeAndAdjustOrientation sets it, and the
	 * next update with a usable image recomputes it.
	 */
	private static final int INVALID_INDEX = -1;
	/**
	 * Sentinel stored in mEstimatedPreviewWidth/Height. It means the preview is placed over the
	 * real content rectangle in viewport space, not as a centered estimated box. A value of 0
	 * means the size is still unknown.
	 */
	private static final int SIZE_KNOWN = -1;

	/**
	 * Grid i has downscaling 1 << i, so with eight grids the coarsest level shows one source pixel
	 * in 128 per axis.
	 */
	private static int sGridCapacity = 8; // Maximum number of grids

	/**
	 * Message codes for mRequestHandler. Each is posted from a decoder or recycler callback and
	 * handled in handleMessage on the handler's thread.
	 */
	private static final int MSG_REQUEST_RESULT = 0;
	private static final int MSG_REQUEST_COMPLETED = 1;
	private static final int MSG_SOURCE_DATA_REQUEST_RESULT = 2;
	private static final int MSG_REQUEST_FAILED = 3;
	private static final int MSG_SOURCE_INFO_REQUEST_RESULT = 4;
	private static final int MSG_REQUEST_RECYCLE_BITMAP = 5;
	private static final int MSG_REQUEST_RECYCLE_TILE = 6;

	/**
	 * Fraction of the video play texture's size used for the video icon touch rectangle built in
	 * updateSizeAndAdjustOrientation.
	 */
	private static final float VIDEO_ICON_COVERAGE = 0.65f;

	/**
	 * Atomic because decoder callbacks on other threads read it to drop results once destroy has
	 * started.
	 */
	private AtomicBoolean mIsDestroyed = new AtomicBoolean(false);

	private TileProducer mTileProducer = null;

	private int mTileSize = 0;

	private PrioritizedTileCache mTileCache = null;
	/**
	 * True once DRM rights were consumed for the current item. startUsingNextAlbumItem resets it,
	 * so rights are consumed at most once per item.
	 */
	private boolean mIsConsumed;

	/**
	 * Lock shared by the tile producer threads (onTileProduced) and the render thread
	 * (consumeTiles, pause, destroy). It guards mTileMessageQueue and mEntryPool.
	 */
	private final Object mGuard = new Object();

	/**
	 * Produced tiles waiting to be uploaded. Each entry owns its bitmap until consumeTiles hands
	 * it to a texture or releases it to the producer.
	 */
	private ArrayList<TileEntry> mTileMessageQueue = new ArrayList<TileEntry>();

	/**
	 * Tile pyramid. Only indexes 0..mMaxDownscalingPower are initialised for the current image by
	 * calculateDownscaling. The rest are set to zero size.
	 */
	final private TileGrid[] mGrids = new TileGrid[sGridCapacity];

	/**
	 * Content size is the original size after rotation: for 90 and 270 degrees width and height
	 * are swapped. The original size is kept for tile math in source orientation.
	 */
	private int mContentWidth = 0;
	private int mContentHeight = 0;
	private int mOriginalWidth = 0;
	private int mOriginalHeight = 0;

	/**
	 * True when tiles may be requested and drawn. It is set only for non-video content once a
	 * local file or stream is locked, or source info arrives with a local file name.
	 */
	private boolean mImageOk = false;

	TileSystem mTileSystem = null;

	/**
	 * Scratch objects reused by getTileRanges and its callers each frame, so no allocation happens
	 * while rendering.
	 */
	private final Range mXRange = new Range();
	private final Range mYRange = new Range();
	private Rect mIntersection = new Rect();
	/**
	 * Viewport rectangle in content pixels, refreshed on every update. getTileRanges clips it
	 * against the content size.
	 */
	private Rect mBoundingBox = null;
	private int mMaxDownscalingPower;
	private final Rect mFrame = new Rect(0, 0, 0, 0);
	/**
	 * Output of findSuitableTexture: texture coordinates of the part of a cached tile to draw,
	 * which is a sub-square when a coarser grid stands in.
	 */
	private MyRect mTexCoords = new MyRect();
	private int mRotation = 0;
	private final RectF mVideoIconTouchRect = new RectF(0, 0, 0, 0);
	/**
	 * Set whenever visible tiles may be missing. requestTiles clears it on entry and sets it again
	 * as soon as a tile is not in the cache, so requesting continues while the viewport is idle.
	 */
	private boolean mNeedToRequestTiles;
	/**
	 * When false and the viewport is idle, prepareSceneForRender skips all work. New tiles, a new
	 * preview, a priority rise or a state change set it to force one rebuild.
	 */
	private boolean mNeedToTearDownScene;
	private TouchHandler mTouchHandler;
	private boolean mIsViewportIdle;
	private Viewport mViewport;
	/**
	 * Identifier of the Source behind the latest accepted bitmap result. File or stream data
	 * results carrying any other identifier are ignored.
	 */
	private long mCurrentSourceId;
	private int mFrameWidth;
	private int mFrameHeight;
	private AlbumItem mCurrentItem;
	/**
	 * Item set by setAlbumItem. It is held until the next update, so the switch happens on the
	 * render thread between frames.
	 */
	private AlbumItem mNextAlbumItem;
	private boolean mIsVideo;
	private Bitmap mPreviewBitmap;
	private BitmapDecoder mBitmapDecoder;
	private Material mPreviewImageMaterial;
	private Texture mPreviewTexture;
	private GeometryNode mPreviewImageNode;
	private NonRecycableBitmapTextureData mPreviewTextureData;
	/**
	 * True when mPreviewTexture holds pixels to draw: an uploaded decoded bitmap or an injected
	 * texture.
	 */
	private boolean mPreviewAvailable = false;
	private Uri mUri;
	private boolean mMediaIsMissing = false;
	private GeometryNode mMissingMediaNode;
	private GeometryNode mMissingImageNode;
	private GeometryNode mMissingVideoNode;
	private GeometryNode mVideoIconNode;
	private int mCurrentSuitableGridIndex;
	private Transform mVideoTransform;
	private Transform mTransform;
	private Transform mMissingMediaTransform;
	private ResourceLoader mResourceLoader;

	private boolean mIsPaused;

	/**
	 * Estimated preview box in frame pixels. 0 means the size is unknown and SIZE_KNOWN means the
	 * content rectangle is used (see calculatePreviewSize).
	 */
	private boolean mIsDisplayingPreviewImage = false;
	private boolean mIsDisplayingMissingMediaIcon = false;
	private int mEstimatedPreviewWidth = 0;
	private int mEstimatedPreviewHeight = 0;

	/**
	 * Size in frame pixels of the missing image or missing video icon, fitted to the frame by
	 * calculateMissingMediaSize.
	 */
	private int mMissingMediaWidth = 0;
	private int mMissingMediaHeight = 0;

	/**
	 * Key for tile keys, cache priority and request cancellation. It starts as the hash of the
	 * item identity for local content. It is replaced by the hash of the locked local file URI in
	 * handleSourceDataRequestResult.
	 */
	private int mImageKey;

	private ItemPool<RequestStruct> mRequestStructPool;

	private FileDataResource mCurrentFileResource = null;
	private StreamDataResource mCurrentStreamResource = null;
	private InputStream mStream;

	/**
	 * Incremented for each new bitmap request. Handlers compare a request's version with it and
	 * ignore results from older requests.
	 */
	private long mCurrentDataVersion;

	/**
	 * Both render flags are cleared by setSceneDirty. They make the first-render callbacks fire
	 * once per dirty cycle.
	 */
	private boolean mHasRenderedFullImageAtLeastOnce;

	private boolean mHasRenderedAtLeastOnce;

	private ItemPool<TileEntry> mEntryPool;

	/**
	 * Both recyclers post released bitmaps back to mRequestHandler, so decoder and producer pools
	 * are only touched on the handler thread.
	 */
	private PreviewBitmapRecycler mBitmapRecycler;

	private TileBitmapRecycler mTileRecycler;

	/**
	 * Set when a viewport animation is aborted. The next scale end then skips the pinch-out
	 * callback and clears the flag.
	 */
	private boolean mAnimationCanceled;

	/**
	 * When dirty, the next onScaleStart records its scale as the reference for pinch-out. It is
	 * set dirty per new item, so the reference is the first scale gesture on that item.
	 */
	private boolean mStartingScaleDirty;

	private float mStartingScale;

	private OnTileSceneNodeEventsListener mOnTileSceneNodeEventsListener;

	/**
	 * Vertex data for one tile quad: four vertices of eight floats each. Floats 0–1 are x and y, 2
	 * is z, 3–4 are texture u and v, and 5–7 are the constants 0, 0, 1 set once in the
	 * constructor.
	 */
	private float[] mVd = new float[32];
	/**
	 * True after setPreviewTexture. consumeTiles then drops the decoded preview bitmap once
	 * instead of uploading it over the injected texture.
	 */
	private boolean mHasInjectedPreviewTexture = false;
	/**
	 * Created in the constructor without a Looper argument, so it runs on the constructing
	 * thread's looper. Every request result is handled there.
	 */
	private Handler mRequestHandler;

	private ViewportEventListener mViewportEventListener = new ViewportEventListener() {
		@Override
		public void onScaleStart(float scale) {
			// Only the first scale start after the flag is set is recorded. Later gestures on the
			// same item keep comparing against that scale.
			if (mStartingScaleDirty) {
				mStartingScale = scale;
				mStartingScaleDirty = false;
			}
		}

		@Override
		public void onScale(float scale) {
		}

		@Override
		public void onScaleEnd(float scale) {
			// Only notify onPinchOut if the distance has been significant and
			// compare to where the pinch has started
			if ((scale < mStartingScale * PINCH_OUT_TO_GRID_THRESHOLD && mOnTileSceneNodeEventsListener != null) && !mAnimationCanceled) {
				mOnTileSceneNodeEventsListener.onPinchOut();
			} else if (mAnimationCanceled){
				mAnimationCanceled = false;
			}
		}

		@Override
		public void onPanStart(int dx, int dy) {}
		@Override
		public void onPan(int dx, int dy) {}
		@Override
		public void onPanEnd(int dx, int dy) {}
		@Override
		public void onRotateStart(float angle) {}
		@Override
		public void onRotate(float angle) {}
		@Override
		public void onRotateEnd(float angle) {}
		@Override
		public void onAnimationStart() {}
		@Override
		public void onAnimationEnd() {}
		@Override
		public void onAnimationAborted() {
			// The scale end that follows an abort must not be taken as a pinch-out.
			mAnimationCanceled = true;
		}
	};

	private DrmListener mDrmListener;

	/**
	 * View priority from setTileViewDist. It is used as the cache priority for every tile lookup
	 * and insert, and as the base for request priorities.
	 */
	private int mPriority;

	private TileSystem.ConfigurationChangedListener mListener;

	/**
	 * Only when true does prepareSceneForRender build children. setToRender tears down or marks
	 * for rebuild on each change.
	 */
	private boolean mIsRendering;

	private IQIPools mIQIPools;
	private IQIResources mIQIResources;
	private ImageInfoProvider mImageInfoProvider;

	/**
	 * Set when the preview size had to be taken from the decoded bitmap before source info
	 * arrived. The info handler then forces one scene rebuild with the real size.
	 */
	private boolean mSourceInfoIsLate;

	/**
	 * The vertex components that never change are written once here, so prepareSceneForRender only
	 * updates positions and texture coordinates. Must run on a thread with a Looper because of the
	 * Handler.
	 */
	public TileSceneNode(String name) {
		super(name);

		mVd[2] = 0f;
		mVd[5] = 0f;
		mVd[6] = 0f;
		mVd[7] = 1f;
		mVd[10] = 0f;
		mVd[13] = 0f;
		mVd[14] = 0f;
		mVd[15] = 1f;
		mVd[18] = 0f;
		mVd[21] = 0f;
		mVd[22] = 0f;
		mVd[23] = 1f;
		mVd[26] = 0f;
		mVd[29] = 0f;
		mVd[30] = 0f;
		mVd[31] = 1f;
		// All grids exist from the start. calculateDownscaling only re-initialises them per image.
		for (int i = 0; i < sGridCapacity; ++i) {
			mGrids[i] = new TileGrid();
		}

		mRequestStructPool = new ItemPool<RequestStruct>(new RequestStructFactory());

		mBitmapRecycler = new PreviewBitmapRecycler();
		mTileRecycler = new TileBitmapRecycler();

		// Request results arrive from other threads and are handled here,
		// on the thread this handler belongs to.
		mRequestHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REQUEST_RESULT:
					handleRequestResult((RequestStruct) msg.obj);
					break;
				case MSG_REQUEST_COMPLETED:
					handleRequestCompleted((RequestStruct) msg.obj);
					break;
				case MSG_SOURCE_DATA_REQUEST_RESULT:
					handleSourceDataRequestResult((RequestStruct) msg.obj);
					break;
				case MSG_REQUEST_FAILED:
					handleRequestFailed((RequestStruct) msg.obj);
					break;
				case MSG_SOURCE_INFO_REQUEST_RESULT:
					handleSourceInfoRequestResult((RequestStruct) msg.obj);
					break;
				case MSG_REQUEST_RECYCLE_BITMAP:
					// Recycled bitmaps are returned to their decoder or producer on this thread,
					// not on the render thread that released the texture data.
					mBitmapDecoder.releaseBitmap((Bitmap) msg.obj);
					break;
				case MSG_REQUEST_RECYCLE_TILE:
					mTileProducer.releaseBitmap((Bitmap) msg.obj);
					break;
				default:
					// Any other code is a programming error in this class, so it fails loudly.
					throw new IllegalArgumentException("Cannot handle message: " + msg.what);
				}
			}
		};
	}

	/**
	 * Wires the node to the engine, tile system and decoder, and builds the preview quad and touch
	 * handling. It must run before update, onTouchEvent or a setFrame that resizes, because those
	 * use the touch handler, viewport and tile system set here.
	 */
	public void init(ScenicEngine engine, ResourceLoader resourceLoader, ShaderProgram shader, Context context, BitmapDecoder bitmapDecoder, ImageInfoProvider imageInfoProvider, IQIResources iqiResources, IQIPools pools) {
		mResourceLoader = resourceLoader;
		RenderState renderState = getRenderState();
		renderState.setDepthSortEnabled(false);
		renderState.setFrustumCullEnabled(false);
		mImageInfoProvider = imageInfoProvider;
		mIQIResources = iqiResources;
		mIQIPools = pools;

		mEngine = engine;

		mTileSystem = TileSystem.getInstance();
		mTileProducer = mTileSystem.getTileProducer();
		mTileSize = mTileSystem.getTileSize();
		mTileCache = (PrioritizedTileCache) mTileSystem.getTileCache();

		mTouchHandler = new TouchHandler(context);
		mTouchHandler.setViewportEventListener(mViewportEventListener);
		mViewport = new Viewport();

		mTransform = getTransform();

		mBitmapDecoder = bitmapDecoder;

		// A second init discards the previous tile entry pool before replacing it.
		if (mEntryPool != null) {
			mEntryPool.destroy();
		}
		mEntryPool = new ItemPool<TileEntry>(new TileEntryFactory());

		// Keeps mTileSize in step with the tile system. The grids pick up a new size the next time
		// calculateDownscaling runs.
		mListener = new TileSystem.ConfigurationChangedListener() {
			@Override
			public void onTileSizeChanged(int tileSize) {
				mTileSize = tileSize;
			}

			@Override
			public void onBitmapConfigChanged(Bitmap.Config bitmapConfig) {}
		};
		mTileSystem.addConfigurationChangedListener(mListener);

		mPreviewImageMaterial = new Material();
		mPreviewImageMaterial.setShader(shader);
		mPreviewTexture = new Texture();
		// Preview textures use RGB 5-6-5 texels. giveAwayPreviewTexture sets up its replacement
		// the same way.
		mPreviewTexture.setFormat(GLES20.GL_RGB);
		mPreviewTexture.setTexelType(GLES20.GL_UNSIGNED_SHORT_5_6_5);
		mPreviewTextureData = new NonRecycableBitmapTextureData();
		mPreviewTexture.setData(mPreviewTextureData);
		mPreviewImageMaterial.addTexture(S_TEXTURE0, mPreviewTexture);

		// Unit quad from (0,0) to (1,1) with matching texture coordinates. mPreviewTransform
		// scales and places it in frame pixels.
		Quad previewQuad = new Quad(1, 1, false, true);
		float[] vd = {
				0, 0, 0, 0, 0, 0, 0, 1,
				1, 0, 0, 1, 0, 0, 0, 1,
				1, 1, 0, 1, 1, 0, 0, 1,
				0, 1, 0, 0, 1, 0, 0, 1
		};
		previewQuad.setVertexData(vd);
		mPreviewImageNode = new GeometryNode(previewQuad, mPreviewImageMaterial);
		mPreviewTransform = mPreviewImageNode.getTransform();
		// Fraction of the frame's shorter side that the video play icon covers (see
		// addVideoIconNode).
		mVideoIconScreenCoverage = context.getResources().getFraction(R.dimen.fullscreen_video_play_icon_coverage, 1, 1);
	}

	/**
	 * Stopping rendering drops all children and resets the viewport. Starting again marks the
	 * scene for a rebuild, because the children were removed while stopped.
	 */
	void setToRender(boolean toRender) {
		if (mIsRendering && !toRender) {
			clearChilds();
			initViewport();
		} else if (!mIsRendering && toRender) {
			mNeedToTearDownScene = true;
		}
		mIsRendering = toRender;
	}

	/**
	 * Resumes after pause and forces a full rebuild and new tile requests. Clearing the render
	 * flags lets the first-render callbacks fire again.
	 */
	void setSceneDirty() {
		mIsPaused = false;
		mNeedToTearDownScene = true;
		mNeedToRequestTiles = true;
		mHasRenderedFullImageAtLeastOnce = false;
		mHasRenderedAtLeastOnce = false;
		clearChilds();
	}

	/**
	 * Removes the overlay nodes by flag first, then every remaining tile quad. Tile quads go back
	 * to mPool so later frames can reuse them.
	 */
	void clearChilds() {
		if (mIsDisplayingPreviewImage) {
			removeChild(mPreviewImageNode);
			mIsDisplayingPreviewImage = false;
		}

		if (mIsDisplayingMissingMediaIcon) {
			if (mMissingMediaNode != null) {
				removeChild(mMissingMediaNode);
			}
			mIsDisplayingMissingMediaIcon = false;
		}

		if (mIsDisplayingVideoIcon) {
			removeChild(mVideoIconNode);
			mIsDisplayingVideoIcon = false;
		}

		final int childCount = getChildCount();
		// Always takes index 0: each removal shifts the rest down, so childCount iterations empty
		// the node.
		for (int i = 0; i < childCount; ++i) {
			GeometryNode child = (GeometryNode) getChild(0);
			removeChild(0);
			mPool.releaseItem(child);
		}
	}

	/**
	 * Clears the fields before unlocking, so a new item's resources can be stored right away. The
	 * stream is unlocked on a new thread after its pending tile requests are cancelled. The key is
	 * passed in so the old image's requests are cancelled even if mImageKey changes right after.
	 */
	private void unlockResources(final int imageKey) {
		final FileDataResource fileDataResource = mCurrentFileResource;
		final StreamDataResource streamDataResource = mCurrentStreamResource;
		mCurrentFileResource = null;
		mCurrentStreamResource = null;

		final TileSystem tileSystem = TileSystem.getInstance();

		if (fileDataResource != null) {
			fileDataResource.unlock();
		}

		if (streamDataResource != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					tileSystem.cancelRequests(imageKey);
					streamDataResource.unlock();
				}
			}).start();
		}
	}

	/**
	 * Drops queued tiles, returning their bitmaps to the producer. While paused, the request
	 * handlers ignore results and no broken image is shown; setSceneDirty resumes.
	 */
	void pause() {
		clearChilds();

		synchronized (mGuard) {
			final int length = mTileMessageQueue.size();
			for (int i = 0; i < length; ++i) {
				TileEntry e = mTileMessageQueue.remove(0);

				mTileProducer.releaseBitmap(e.tileBitmap);
			}
		}

		mIsPaused = true;
	}

	public void setDecoder(BitmapDecoder bitmapDecoder) {
		mBitmapDecoder = bitmapDecoder;
	}

	/**
	 * Prepares the scene node for being rendered.
	 *
	 * @param priority Highest requested priority.
	 * @param maxNbrOfTilesToRequest Max number of tiles we can send to decoder.
	 * */
	void update(int priority, int[] maxNbrOfTilesToRequest) {
		// A higher priority than before forces a rebuild, since the cache may now hold tiles at
		// the new priority.
		mNeedToTearDownScene = priority > mPriority ? true : mNeedToTearDownScene;

		if (mNextAlbumItem != null) {
			startUsingNextAlbumItem();
		}

		TileGrid suitableGrid = null;

		mTouchHandler.updateViewport(mViewport);

		mBoundingBox = mViewport.getBoundingBox();
		// Content pixels per frame pixel. Example: a viewport 2000 content pixels wide in a 1000
		// pixel frame gives 2.0, so grids with downscaling near 2 match.
		float scaling = mViewport.width() / mFrameWidth;

		mIsViewportIdle = mTouchHandler.isIdle();

		if (mImageOk) {
			// Recomputed only when stale or while the user is moving the view. An idle viewport
			// keeps the last choice.
			if (mCurrentSuitableGridIndex == INVALID_INDEX || !mIsViewportIdle) {
				// Getting the suitable grid is not cheap so don't do it constantly
				mCurrentSuitableGridIndex = getSuitableGridIndex(scaling);
			}

			suitableGrid = mGrids[mCurrentSuitableGridIndex];

			requestTiles(mCurrentSuitableGridIndex, maxNbrOfTilesToRequest);
		}
		// suitableGrid stays null until the image is usable. prepareSceneForRender then falls back
		// to the preview or the missing media icon.
		prepareSceneForRender(scaling, mCurrentSuitableGridIndex, suitableGrid);
	}

	/**
	 * Traverses tree and sets the transforms on all tile GeometryNodes
	 */
	private void prepareSceneForRender(float scaling, int suitableGrid, TileGrid suitableGrids) {
		if (!mIsRendering) {
			return;
		}
		// An idle viewport with nothing new to show keeps the existing children untouched.
		if (!mNeedToTearDownScene && mIsViewportIdle) {
			return;
		}
		// Stays true only while every visible tile gets a texture and a writable vertex buffer. If
		// it is still true after the loop, the tiled image replaces any fallback.
		boolean failedToChild = false;
		if (mIsDisplayingPreviewImage) {
			removeChild(mPreviewImageNode);
			mIsDisplayingPreviewImage = false;
		}

		if (mIsDisplayingVideoIcon) {
			removeChild(mVideoIconNode);
			mIsDisplayingVideoIcon = false;
		}

		if (mIsDisplayingMissingMediaIcon) {
			if (mMissingMediaNode != null) {
				removeChild(mMissingMediaNode);
			}
			mIsDisplayingMissingMediaIcon = false;
		}

		int nbrOfUsedChilds = 0;
		int initialChildCount = getChildCount();
		GeometryNode currentChildNode;
		if (mImageOk && suitableGrids != null) {
			failedToChild = true;
			int suitableGridDownscaling = suitableGrids.getDownscaling();
			int suitableGridTilesXMinusOne = suitableGrids.getTilesX() - 1;
			int suitableGridTilesYMinusOne = suitableGrids.getTilesY() - 1;

			// One tile spans scTileSize frame pixels. Example: tile 256, grid downscaling 4,
			// scaling 3 gives 341.3 pixels, and a 4000 pixel wide original is 4000 / 3 / 341.3 ≈
			// 3.906 tiles wide.
			float tileScaling = suitableGridDownscaling / scaling;
			float scTileSize = mTileSize * tileScaling;
			float widthInTiles = mOriginalWidth / scaling / scTileSize;
			float heightInTiles = mOriginalHeight / scaling / scTileSize;
			if (getTileRanges(mBoundingBox, suitableGrids, mXRange, mYRange)) {
				int xRangeStart = mXRange.getStart();
				int xRangeEnd = mXRange.getEnd();
				int yRangeStart = mYRange.getStart();
				int yRangeEnd = mYRange.getEnd();
				// The loops stop at the first tile without a texture, since a partly tiled image
				// is not shown.
				for (int y = yRangeStart; y <= yRangeEnd && failedToChild; ++y) {
					float value1 = y, value2 = y + 1;
					for (int x = xRangeStart; x <= xRangeEnd && failedToChild; ++x) {
						float xValue1 = x, xValue2 = x + 1;
						// The texture may come from a coarser grid than the suitable one.
						// mTexCoords then selects the matching sub-square of it.
						Texture texture = findSuitableTexture(x, y, suitableGrid, suitableGridDownscaling, mTexCoords);
						if (texture != null) {

							// The last column may be partial. With 3.906 tiles the quad ends at x
							// + 0.906 and its right texture coordinate shrinks to 90.6% of the
							// span, so no padding is drawn.
							if (x == suitableGridTilesXMinusOne) {
								float diff = widthInTiles - (float) Math.floor(widthInTiles);
								if (diff > 0.00001f) {
									xValue2 = x + diff;
									mTexCoords.right = mTexCoords.left + (mTexCoords.right - mTexCoords.left) * diff;
								}
							}

							if (y == suitableGridTilesYMinusOne) {
								float diff = heightInTiles - (float) Math.floor(heightInTiles);
								if (diff > 0.00001f) {
									value2 = y + diff;
									mTexCoords.bottom = mTexCoords.top + (mTexCoords.bottom - mTexCoords.top) * diff;
								}
							}

							// Positions are in tile units of the suitable grid. The shared
							// transform below turns them into frame pixels.
							mVd[ 0] = xValue1; mVd[ 1] = value1; 											    mVd[ 3] = mTexCoords.left;  mVd[ 4] = mTexCoords.top;
							mVd[ 8] = xValue1; mVd[ 9] = value2;											    mVd[11] = mTexCoords.left;  mVd[12] = mTexCoords.bottom;
							mVd[16] = xValue2; mVd[17] = value1; 											    mVd[19] = mTexCoords.right; mVd[20] = mTexCoords.top;
							mVd[24] = xValue2; mVd[25] = value2; 												mVd[27] = mTexCoords.right; mVd[28] = mTexCoords.bottom;

							// Existing children are reused in order. Only when more tiles are
							// visible than before are new quads taken from mPool and added.
							if (initialChildCount > nbrOfUsedChilds) {
								currentChildNode = (GeometryNode) getChild(nbrOfUsedChilds);
							} else {
								currentChildNode = mPool.getItem();
								addChild(currentChildNode);
							}

							Material m = currentChildNode.getMaterial();
							m.removeTexture(S_TEXTURE0);
							m.addTexture(S_TEXTURE0, texture);
							nbrOfUsedChilds++;

							VertexBuffer vB = currentChildNode.getMesh().getVertexData(0);
							FloatBuffer fb = vB.getFloatBuffer();

							// Without a float buffer the quad cannot be written, so tiling is
							// abandoned for this frame.
							if (fb == null){
								failedToChild = false;
							} else {
								fb.position(0);
								fb.put(mVd);
								vB.setDataDirty();
							}
						} else {
							// One missing tile makes the whole tiled view unusable. All children
							// are dropped and the fallback below draws the preview instead.
							clearChilds();
							failedToChild = false;
						}
					}
				}
			}

			// Moves the viewport origin to the frame origin and scales so one unit is one tile. It
			// then rotates around the image center: translate to the rotated center, rotate, then
			// move the unrotated center to the origin.
			mTransform.setIdentity();
			mTransform.translate(-mBoundingBox.left / scaling, -mBoundingBox.top / scaling, 0);
			mTransform.scale(scTileSize, scTileSize, 1);

			if (mRotation == 0 || mRotation == 180) {
				mTransform.translate(widthInTiles / 2, heightInTiles / 2, 0);
			} else {
				mTransform.translate(heightInTiles / 2, widthInTiles / 2, 0);
			}
			mTransform.rotate(mRotation, 0, 0, 1);
			mTransform.translate(-widthInTiles / 2, -heightInTiles / 2, 0);
		}

		// All visible tiles were drawn, so the first-render callbacks fire if still due. Quads
		// left over from a larger previous frame are returned to the pool.
		if (failedToChild) {
			if (!mHasRenderedFullImageAtLeastOnce) {
				mOnTileSceneNodeEventsListener.onFirstFullImageRendered();
				mHasRenderedFullImageAtLeastOnce = true;
				if (!mHasRenderedAtLeastOnce) {
					mHasRenderedAtLeastOnce = true;
					mOnTileSceneNodeEventsListener.onPreviewRendered();
				}
			}
			// If there are any old children, remove them.
			int nbrOfUnusedChilds = initialChildCount - nbrOfUsedChilds;
			while (nbrOfUnusedChilds-- > 0) {
				// Removal at the same index repeats because each removal shifts the following
				// children down.
				currentChildNode = (GeometryNode) getChild(nbrOfUsedChilds);
				mPool.releaseItem(currentChildNode);
				removeChild(nbrOfUsedChilds);
			}
		} else {
			// Without tiles, the preview is drawn when available. Otherwise, after a failure, the
			// missing media icon is centered in the frame.
			if (mPreviewAvailable) {
				setupPreviewForRender(scaling);
			} else if (mMediaIsMissing){

				if (!mHasRenderedAtLeastOnce) {
					mHasRenderedAtLeastOnce = true;
					mOnTileSceneNodeEventsListener.onPreviewRendered();
				}

				int x = mFrameWidth / 2;
				int y = mFrameHeight / 2;

				mTransform.setIdentity();
				addChild(mMissingMediaNode);
				mIsDisplayingMissingMediaIcon = true;
				mMissingMediaTransform.setIdentity();
				mMissingMediaTransform.translate(x, y, 0);
				mMissingMediaTransform.scale(mMissingMediaWidth, mMissingMediaHeight, 1);
				if (mIsVideo) {
					addVideoIconNode(x, y);
				}
			}
		}
		// DRM rights are consumed once per non-video item, after the first frame that showed
		// anything for it.
		if (!mIsConsumed && mHasRenderedAtLeastOnce && !mIsVideo) {
			if (mCurrentItem.isDrm()) {
				mDrmListener.onConsumeDrmRights(mCurrentItem.getFileUri());
				mIsConsumed = true;
			}
		}
		// Stays true only when nothing at all was drawn, so the next update retries even while the
		// viewport is idle.
		mNeedToTearDownScene = !failedToChild && !mIsDisplayingVideoIcon && !mIsDisplayingMissingMediaIcon && !mIsDisplayingPreviewImage;
	}

	/**
	 * With SIZE_KNOWN the preview is stretched over the content rectangle as seen through the
	 * viewport, so it lines up with where tiles will appear. Otherwise it is centered. Example:
	 * frame 1080×1920 and estimate 1080×810 place it at (0, 555).
	 */
	private void setupPreviewForRender(float scaling) {
		if (!mHasRenderedAtLeastOnce) {
			mHasRenderedAtLeastOnce = true;
			mOnTileSceneNodeEventsListener.onPreviewRendered();
		}

		mTransform.setIdentity();
		if (mIsVideo) {
			addVideoIconNode(mFrameWidth / 2, mFrameHeight / 2);
		}

		addChild(mPreviewImageNode);
		mIsDisplayingPreviewImage = true;

		mPreviewTransform.setIdentity();

		if (mEstimatedPreviewWidth == SIZE_KNOWN) {
			mPreviewTransform.translate(-mBoundingBox.left / scaling, -mBoundingBox.top / scaling, 0);
			mPreviewTransform.scale(mContentWidth / scaling, mContentHeight / scaling, 1);
		} else {
			int x = (mFrameWidth - mEstimatedPreviewWidth) / 2;
			int y = (mFrameHeight - mEstimatedPreviewHeight) / 2;
			mPreviewTransform.translate(x, y, 0);
			mPreviewTransform.scale(mEstimatedPreviewWidth, mEstimatedPreviewHeight, 1);
		}
	}

	private boolean mIsDisplayingVideoIcon;
	private float mVideoIconScreenCoverage;
	private Transform mPreviewTransform;
	private ScenicEngine mEngine;

	/**
	 * The icon is square with side equal to the shorter frame side times the coverage fraction.
	 * Example: 1080×1920 with 0.5 gives 540. z 0.1 sets it apart from the image plane.
	 */
	private void addVideoIconNode(int centerX, int centerY) {
		addChild(mVideoIconNode);
		mIsDisplayingVideoIcon = true;

		final int smallestSide;
		if (mFrameWidth > mFrameHeight) {
			smallestSide = mFrameHeight;
		} else {
			smallestSide = mFrameWidth;
		}
		final float scale = smallestSide * mVideoIconScreenCoverage;
		mVideoTransform.setIdentity().translate(centerX, centerY, 0.1f);
		mVideoTransform.scale(scale, scale, 1);
	}

	/**
	 * @return Which priority was written to the tile cache. If no tile was written, 0 is returned.
	 */
	int consumeTiles(int[] maxNbrOfTilesToConsume) {
		int priorityWrittenToCache = 0;
		synchronized (mGuard) {
			int length = mTileMessageQueue.size();
			if (length > maxNbrOfTilesToConsume[0]) {
				length = maxNbrOfTilesToConsume[0];
			}
			for (int i = 1; i <= length; ++i) {
				TileEntry e = mTileMessageQueue.remove(length - i);

				// A tile already cached at this priority, or one the cache gives no texture for,
				// is dropped and its bitmap returned to the producer.
				boolean tileIsInCache = mTileCache.hasTile(e.tileKey, mPriority);
				if (!tileIsInCache) {
					Texture imageTexture = (Texture) mTileCache.addTileObject(e.tileKey, mPriority);
					if (imageTexture != null) {
						setTextureDataForTile(imageTexture, e.tileBitmap, e.tileKey);

						maxNbrOfTilesToConsume[0]--;

						mNeedToTearDownScene = true;
						priorityWrittenToCache = mPriority;
					} else {
						mTileProducer.releaseBitmap(e.tileBitmap);
					}
				} else {
					mTileProducer.releaseBitmap(e.tileBitmap);
				}
				// Cleared before pooling so the pooled entry holds no bitmap.
				e.tileBitmap = null;
				mEntryPool.releaseItem(e);
			}
		}

		// Update preview bitmap
		if (mPreviewBitmap != null && !mHasInjectedPreviewTexture) {
			// Upload happens here, on the engine thread, not in handleRequestResult. The bitmap is
			// handed back through mBitmapRecycler when the texture data lets go of it.
			mPreviewTexture.setDimens(mPreviewBitmap.getWidth(), mPreviewBitmap.getHeight(), true);
			mPreviewTextureData.setBitmap(mPreviewBitmap, mBitmapRecycler);
			mEngine.loadTexture(mPreviewTexture);
			mPreviewBitmap = null;

			mPreviewAvailable = true;
			mNeedToTearDownScene = true;
		} else if (mPreviewBitmap != null) {
			mPreviewBitmap = null;
			mHasInjectedPreviewTexture = false;
		}

		return priorityWrittenToCache;
	}

	/**
	 * With IQI enabled, the bitmap goes to a pool entry with a frame buffer and the tone curve or
	 * brightness for the image. If the wait is interrupted, it uses no tone curve or brightness
	 * 0.5. Otherwise the texture gets reusable bitmap data on first use and is reloaded; the
	 * bitmap goes back through mTileRecycler.
	 */
	private void setTextureDataForTile(Texture texture, Bitmap bitmap, long tileKey) {
		if (mIQIResources.isIQIEnabled()) {
			texture.setWidth(mTileSize);
			texture.setHeight(mTileSize);

			IQITilePoolEntry iqiTileEntry = mIQIPools.getTileEntry();
			FrameBuffer fb = mIQIPools.getFrameBuffer(texture);
			iqiTileEntry.setup(texture, fb, bitmap, mTileRecycler);
			if (IQI.getSupportedIQIVersion() == 1002) {
				Texture toneCurveTexture = null;
				try {
					toneCurveTexture = mIQIResources.mToneCurveHandler.getToneCurve(TileKey.getImageKey(tileKey), 60);
				} catch (InterruptedException e) { }
				iqiTileEntry.setCurrentToneCurve(toneCurveTexture);
			} else {
				float brightnessIndex = 0.5f;
				try {
					brightnessIndex = mIQIResources.mBrightnessHandler.getBrightness(TileKey.getImageKey(tileKey), 50);
				} catch (InterruptedException e) { }
				iqiTileEntry.setCurrentBrightness(brightnessIndex);
			}
		} else {
			NonRecycableBitmapTextureData textureData = (NonRecycableBitmapTextureData) texture.getData();
			if (textureData == null) {
				textureData = new NonRecycableBitmapTextureData();
				texture.setDimens(mTileSize, mTileSize, true);
				texture.setData(textureData);
			}
			textureData.setBitmap(bitmap, mTileRecycler);
			texture.setPixelsDirty(true);
			mEngine.loadTexture(texture);
		}
	}

	/**
	 * Walks from the suitable grid up to the coarsest, so coarser fallback tiles are requested
	 * too. A grid is used only if the cache has room for (y2 − y1) × (x2 − x1) tiles or it is the
	 * coarsest level. Tiles nearer the range center, by the larger of x and y distance, get a
	 * higher request priority.
	 */
	private void requestTiles(int gridIndex, int[] maxNbrOfTilesToRequest) {
		if (mIsViewportIdle && !mNeedToRequestTiles) {
			return;
		}
		mNeedToRequestTiles = false;
		int length = mMaxDownscalingPower + 1;
		for (int gridIdx = gridIndex; gridIdx < length; ++gridIdx) {
			TileGrid grid = mGrids[gridIdx];
			// Levels count from the coarsest grid. Example: with mMaxDownscalingPower 3, grid 0
			// (full resolution) is level 3 and grid 3 is level 0.
			int tileLevel = mMaxDownscalingPower - grid.getDownscalingPower();
			if (getTileRanges(mBoundingBox, grid, mXRange, mYRange)) {
				int x1 = mXRange.getStart();
				int x2 = mXRange.getEnd();
				int xCenter = mXRange.getCenter();
				int y1 = mYRange.getStart();
				int y2 = mYRange.getEnd();
				int yCenter = mYRange.getCenter();
				int numberAvailable = mTileCache.getAvailableCacheSize(mPriority);

				if (numberAvailable >= (y2 - y1) * (x2 - x1) || tileLevel < 1) {
					for (int y = y1; y <= y2; ++y) {
						int yDist = Math.abs(y - yCenter);
						for (int x = x1; x <= x2; ++x) {
							long tileKey = TileKey.calculate(mImageKey, x, y, tileLevel);
							boolean tileIsInCache = mTileCache.hasTile(tileKey, mPriority);
							if (!tileIsInCache) {
								mNeedToRequestTiles = true;

								// The budget array is shared with other nodes. When it runs out,
								// this returns with mNeedToRequestTiles still true so the next
								// update continues.
								if (--maxNbrOfTilesToRequest[0] < 0) {
									// Decoder is full
									return;
								}

								int xDist = Math.abs(x - xCenter);
								int dist = Math.max(xDist, yDist);
								int calculatedPriority = TileSystemPriority.calcRequestPrio(mPriority, tileLevel, dist);
								mTileProducer.requestTile(mUri, mStream, mCurrentItem.getMimeType(), mMaxDownscalingPower, x, y, tileLevel, mImageKey, calculatedPriority, this, null);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onTileProduced(long tileKey, int dst, Bitmap tileBitmap, Object callback) {
		synchronized (mGuard) {
			if (mEntryPool == null) {
				mTileProducer.releaseBitmap(tileBitmap);
			} else {
				TileEntry e = mEntryPool.getItem();
				e.tileKey = tileKey;
				e.tileBitmap = tileBitmap;
				mTileMessageQueue.add(e);
			}
		}
	}

	/**
	 * Only recorded here. update applies it through startUsingNextAlbumItem on the render thread.
	 */
	public void setAlbumItem(AlbumItem albumItem) {
		mNextAlbumItem = albumItem;
	}

	/**
	 * Hands the current preview texture to the caller and installs a fresh RGB 5-6-5 texture
	 * sharing the same data object. The given texture's data is detached so both do not drive one
	 * bitmap. Returns null when no preview is available.
	 */
	Texture giveAwayPreviewTexture() {
		Texture textureToGiveAway = null;
		if (mPreviewAvailable) {
			textureToGiveAway = mPreviewTexture;
			mPreviewTexture = new Texture();
			mPreviewTexture.setFormat(GLES20.GL_RGB);
			mPreviewTexture.setTexelType(GLES20.GL_UNSIGNED_SHORT_5_6_5);
			mPreviewTexture.setData(mPreviewTextureData);
			final Material previewMaterial = mPreviewImageNode.getMaterial();
			previewMaterial.removeTexture(S_TEXTURE0);
			previewMaterial.addTexture(S_TEXTURE0, mPreviewTexture);
			textureToGiveAway.setData(null);
		}
		return textureToGiveAway;
	}

	/**
	 * Adopts a texture prepared elsewhere as the preview. The shared data object is attached so
	 * consumeTiles can still fill it, and the injected flag makes startUsingNextAlbumItem take the
	 * image size from this texture.
	 */
	public void setPreviewTexture(Texture previewTexture) {
		mHasInjectedPreviewTexture = true;
		mPreviewImageMaterial.removeTexture(S_TEXTURE0);
		mPreviewTexture.reset();
		mPreviewImageMaterial.addTexture(S_TEXTURE0, previewTexture);
		mPreviewTexture = previewTexture;
		mPreviewTexture.setData(mPreviewTextureData);

		mPreviewAvailable = true;
	}

	/**
	 * Resets per-item state and starts the preview and size requests. Old resources are unlocked
	 * with the old image key before a new one is chosen. Both requests share one new data version,
	 * so results from the previous item are ignored.
	 */
	private void startUsingNextAlbumItem() {
		mIsConsumed = false;
		mCurrentItem = mNextAlbumItem;
		mRotation = mCurrentItem.getRotation();

		mNextAlbumItem = null;

		clearChilds();

		if (mHasInjectedPreviewTexture) {
			mPreviewAvailable = true;
			mOriginalWidth = mPreviewTexture.getWidth();
			mOriginalHeight = mPreviewTexture.getHeight();
			mEstimatedPreviewWidth = SIZE_KNOWN;
			mEstimatedPreviewHeight = SIZE_KNOWN;
			updateSizeAndAdjustOrientation();
		} else {
			mPreviewAvailable = false;
			mEstimatedPreviewWidth = 0;
			mEstimatedPreviewHeight = 0;
		}
		mMediaIsMissing = false;
		mIsDisplayingPreviewImage = false;
		mImageOk = false;
		mStream = null;

		String fileUri = mCurrentItem.getFileUri();
		if (fileUri != null) {
			mIsVideo = false;

			mNeedToTearDownScene = true;
			mNeedToRequestTiles  = true;

			unlockResources(mImageKey);

			mUri = Uri.parse(fileUri);

			if (mPreviewBitmap != null) {
				mBitmapDecoder.releaseBitmap(mPreviewBitmap);
				mPreviewBitmap = null;
			}

			if (mCurrentItem.isLocal()) {
				mIsLocalContent = true;
				// Local items key tiles by identity until a locked local file replaces the key
				// with that file's hash.
				mImageKey = Long.valueOf(mCurrentItem.getIdentity()).hashCode();

			} else {
				mIsLocalContent = false;
			}

			MediaType mediaType = mCurrentItem.getMediaType();

			if (mediaType == MediaType.VIDEO) {
				if (mVideoIconNode == null) {
					setupVideoIconNode();
				}

				mIsVideo = true;
			}

			RequestStruct bitmapRequestStruct = mRequestStructPool.getItem();
			RequestStruct infoRequestStruct = mRequestStructPool.getItem();

			// Pre-increment makes this version newer than every earlier request; the info request
			// uses the same value.
			bitmapRequestStruct.mDataVersion = ++mCurrentDataVersion;
			bitmapRequestStruct.mUri = mUri;

			infoRequestStruct.mDataVersion = mCurrentDataVersion;
			infoRequestStruct.mUri = mUri;

			// A DRM image without rights is flagged, so the result or failure handler reports
			// onNoRights.
			if (mCurrentItem.isDrm() && !mIsVideo && !DrmManager.hasRights(fileUri)) {
				bitmapRequestStruct.mRightsAreConsumed = true;
			}

			if (mIsVideo) {
				mBitmapDecoder.requestBitmap(fileUri, BitmapOptionsManager.getMediumQualityWidth(), mRotation, bitmapRequestStruct,
						mCurrentItem.getIdentity(), mCurrentItem.getMimeType(), this, mCurrentItem.isDrm());
			} else {
				mBitmapDecoder.requestBitmap(fileUri, BitmapOptionsManager.getMediumLowQualityWidth(), mRotation, bitmapRequestStruct,
						mCurrentItem.getIdentity(), mCurrentItem.getMimeType(), this, mCurrentItem.isDrm());
			}

			// Exact source info is requested only for local, non-DRM images. Other items take
			// their size from the decoded bitmap result.
			if (mIsLocalContent && !mCurrentItem.isDrm() && !mIsVideo) {
				mBitmapDecoder.requestSourceInfo(fileUri, infoRequestStruct,
						mCurrentItem.getIdentity(), mCurrentItem.getMimeType(), this, false);
			}
			mSourceInfoIsLate = false;

			mStartingScaleDirty = true;
		}
	}

	/**
	 * Finds the number of halvings that fit the longer original side into one tile. Example: tile
	 * 256 and side 3000 go 256→512→1024→2048→4096, so power 4 and grids 0–4 get downscaling 1, 2,
	 * 4, 8, 16; the rest are zeroed.
	 */
	private void calculateDownscaling() {
		int contentLongestSide = Math.max(mOriginalWidth, mOriginalHeight);
		int longestSide = mTileSize;
		mMaxDownscalingPower = 0;
		while (longestSide < contentLongestSide) {
			longestSide *= 2;
			++mMaxDownscalingPower;
		}
		for (int i = 0; i < sGridCapacity; ++i) {
			if (i <= mMaxDownscalingPower) {
				mGrids[i].init(mOriginalWidth, mOriginalHeight, 1 << i, i, mTileSize);
			} else {
				mGrids[i].init(0, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Returns whether the frame rectangle changed at all. Sizes, preview estimate and viewport are
	 * recomputed only when width or height changed, not when the frame only moved.
	 */
	public boolean setFrame(int left, int top, int right, int bottom) {
		boolean hasFrameSizeChanged = !(left == mFrame.left && top == mFrame.top && right == mFrame.right && bottom == mFrame.bottom);
		if (hasFrameSizeChanged) {
			mFrame.set(left, top, right, bottom);
			int wantedWidth = right - left;
			int wantedHeight = bottom - top;
			if (wantedWidth != mFrameWidth || wantedHeight != mFrameHeight) {
				mFrameWidth = wantedWidth;
				mFrameHeight = wantedHeight;
				if (mCurrentItem != null) {
					updateSizeAndAdjustOrientation();
					calculatePreviewSize(isImageSizeUnknown());
				}
				initViewport();
			}
		}
		return hasFrameSizeChanged;
	}

	public boolean isViewportIdle() {
		return mIsViewportIdle;
	}

	public Rect getFrame() {
		return mFrame;
	}

	/**
	 * Skipped until the frame has a positive size. Video passes its icon touch rectangle to the
	 * touch handler.
	 */
	private void initViewport() {
		if (mFrameWidth > 0 && mFrameHeight > 0) {
			mTouchHandler.init(mFrameWidth, mFrameHeight, mContentWidth, mContentHeight,
            		mIsVideo ? mVideoIconTouchRect : null , 0.0f);
		}
	}

	public void setTileProducer(TileProducer tileProducer) {
		mTileProducer = tileProducer;
	}

	public void setOnTileSceneNodeEventsListener(OnTileSceneNodeEventsListener listener) {
		mOnTileSceneNodeEventsListener = listener;
	}

	public void setDrmListener(DrmListener listener) {
		mDrmListener = listener;
	}

	/**
	 * Clips the viewport to the content and converts it to inclusive tile index ranges in the
	 * unrotated source layout. It returns false when there is no overlap or the rotation is not 0,
	 * 90, 180 or 270. Example: tile 256, downscaling 2, left 600 and right 1700 at rotation 0 give
	 * x 1–3, reduced to 2 if the grid is three tiles wide.
	 */
	private boolean getTileRanges(final Rect viewport, final TileGrid grid, final Range xRange, final Range yRange) {
		int downscaling = grid.getDownscaling();
		boolean hasTileRanges = false;
		mIntersection.set(viewport);
		if (mIntersection.intersect(0, 0, mContentWidth, mContentHeight)) {
			int denominator = mTileSize * downscaling;
			int x1, x2, y1, y2;
			if (mRotation == 0) {
				x1 = mIntersection.left / denominator;
				y1 = mIntersection.top / denominator;
				x2 = mIntersection.right / denominator;
				y2 = mIntersection.bottom / denominator;
			} else if (mRotation == 90) {
				x1 = mIntersection.top / denominator;
				x2 = mIntersection.bottom / denominator;
				y1 = (mContentWidth - mIntersection.right) / denominator;
				y2 = (mContentWidth - mIntersection.left) / denominator;
			} else if (mRotation == 270) {
				x1 = (mContentHeight - mIntersection.bottom) / denominator;
				x2 = (mContentHeight - mIntersection.top) / denominator;
				y1 = mIntersection.left / denominator;
				y2 = mIntersection.right / denominator;
			} else if (mRotation == 180) {
				x1 = (mContentWidth - mIntersection.right) / denominator;
				x2 = (mContentWidth - mIntersection.left) / denominator;
				y1 = (mContentHeight - mIntersection.bottom) / denominator;
				y2 = (mContentHeight - mIntersection.top) / denominator;
			} else {
				return hasTileRanges;
			}
			// A right or bottom edge exactly on the content border divides to one past the last
			// tile. A single step back keeps the range inside the grid.
			if (x2 >= grid.getTilesX()) {
				--x2;
			}
			if (y2 >= grid.getTilesY()) {
				--y2;
			}
			xRange.set(x1, x2);
			yRange.set(y1, y2);
			hasTileRanges = true;
		}
		return hasTileRanges;
	}

	/**
	 * Picks the finer of the two grids whose downscalings bracket the scaling, unless scaling is
	 * past 85% of the gap. Example: 3.8 between 2 and 4 gives 0.9, so index 2; 3.5 gives 0.75, so
	 * index 1. Scalings outside the pyramid clamp to its ends.
	 */
	private int getSuitableGridIndex(float scaling) {
		final int length = mMaxDownscalingPower + 1;

		int suitableGrid = 0;
		if (length <= 1) {
			suitableGrid = 0;
		} else if (scaling <= mGrids[0].getDownscaling()) {
			suitableGrid = 0;
		} else if (scaling >= mGrids[length - 1].getDownscaling()) {
			suitableGrid = length - 1;
		} else {
			int highDownscaling = mGrids[0].getDownscaling();
			for (int i = 0; i < length - 1; i++) {
				int lowDownscaling = highDownscaling;
				highDownscaling = mGrids[i + 1].getDownscaling();
				if (lowDownscaling <= scaling && scaling <= highDownscaling) {
					int d = highDownscaling - lowDownscaling;
					float ts = scaling - lowDownscaling;
					suitableGrid = i + (ts / d > PINCH_OUT_TO_GRID_THRESHOLD ? 1 : 0);
					break;
				}
			}
		}
		return suitableGrid;
	}

	private void notifyImageCorrupt() {
		if (mOnTileSceneNodeEventsListener != null) {
			mOnTileSceneNodeEventsListener.onImageCorrupt(this);
		}
	}

	/**
	 * Looks for the tile at (x, y) in firstGrid, then in each coarser grid, returning the first
	 * cached texture. In a coarser grid the index is divided by the downscaling ratio. Example:
	 * ratio 4 and x = 5 use coarse tile 1; coordinates are offset by 5 % 4 = 1 and scaled by 1/4.
	 */
	private Texture findSuitableTexture(int x, int y, int firstGrid, int downscaling, MyRect outTexCoords) {
		if (mTileCache == null) {
			return null;
		}

		final int length = mMaxDownscalingPower + 1;
		Texture texture = null;
		outTexCoords.left = 0.0f;
		outTexCoords.top = 0.0f;
		outTexCoords.right = 1.0f;
		outTexCoords.bottom = 1.0f;
		for (int i = firstGrid; i < length && texture == null; ++i) {
			TileGrid grid = mGrids[i];
			int gridDownscaling = grid.getDownscaling();
			int x2 = x / (gridDownscaling / downscaling);
			int y2 = y / (gridDownscaling / downscaling);
			int tileLevel = mMaxDownscalingPower - grid.getDownscalingPower();
			long tileKey = TileKey.calculate(mImageKey, x2, y2, tileLevel);
			texture = (Texture) mTileCache.getTileObject(tileKey, mPriority);
			if (texture != null) {
				int scale = gridDownscaling / downscaling;
				outTexCoords.offset(x % scale, y % scale);
				outTexCoords.scale(1f / scale);
			}
		}
		return texture;
	}

	/**
	 * Any change of view distance forces new requests, since the cache priority of tiles changes
	 * with it.
	 */
	public void setTileViewDist(int dist) {
		mPriority = TileSystemPriority.calculateViewPriority(dist);
		mNeedToRequestTiles = true;
	}

	/**
	 * Hides the node, stops rendering and drops this image's cache priority to 0. The video touch
	 * rectangle is emptied so touches no longer hit it.
	 */
	void setUnmapped() {
		setTileViewDist(-5);
		setVisible(false);
		setToRender(false);
		mImageOk = false;
		mTileCache.setPriority(mImageKey, 0);
		mVideoIconTouchRect.set(0.0f, 0.0f, 0.0f, 0.0f);
	}

	@Override
	public void onTileFailed(long tileKey, Object callback) {
		// Not used, do nothing.
	}

	/**
	 * Pool of tile quads shared with the owner. Setting a new pool destroys the previous one.
	 */
	private ItemPool<GeometryNode> mPool;
	void setPool(ItemPool<GeometryNode> pool) {
		if (mPool != null) {
			mPool.destroy();
		}
		mPool = pool;
	}

	public boolean onTouchEvent(MotionEvent event){
		return mTouchHandler.onTouchEvent(event);
	}

	/**
	 * Called when texture data lets go of a tile bitmap. The release is posted so it runs on the
	 * handler thread.
	 */
	private class TileBitmapRecycler implements BitmapRecycler {
		@Override
		public void recycle(Bitmap bitmap) {
			mRequestHandler.sendMessage(mRequestHandler.obtainMessage(MSG_REQUEST_RECYCLE_TILE, bitmap));
		}
	}

	private class PreviewBitmapRecycler implements BitmapRecycler {
		@Override
		public void recycle(Bitmap bitmap) {
			mRequestHandler.sendMessage(mRequestHandler.obtainMessage(MSG_REQUEST_RECYCLE_BITMAP, bitmap));
		}
	}

	private boolean mIsLocalContent;

	@Override
	public void onRequestResult(Bitmap bitmap, int originalWidth, int originalHeight, Source source, BitmapRequestResultType resultType, Object object) {
		if (mIsDestroyed.get()) {
			mBitmapRecycler.recycle(bitmap);
			return;
		}

		RequestStruct requestStruct = (RequestStruct) object;

		if (!mIsLocalContent || mCurrentItem.isDrm()) {
			requestStruct.mOriginalWidth = originalWidth;
			requestStruct.mOriginalHeight = originalHeight;
		} else if (mIsVideo) {
			boolean oriChanged =
					BitmapDecoderFactory.hasOrientationChanged(
							bitmap, originalWidth, originalHeight);
			if (oriChanged) {
				requestStruct.mOriginalWidth = bitmap.getWidth();
				requestStruct.mOriginalHeight = bitmap.getHeight();
			} else {
				requestStruct.mOriginalWidth = originalWidth;
				requestStruct.mOriginalHeight = originalHeight;
			}
		}

		requestStruct.mBitmap = bitmap;
		requestStruct.mSource = source;

		Message msg = mRequestHandler.obtainMessage(MSG_REQUEST_RESULT, requestStruct);
		mRequestHandler.sendMessage(msg);
		if (mIQIResources.isIQIEnabled()) {
			if (IQI.getSupportedIQIVersion() == 1002) {
				mIQIResources.mToneCurveHandler.requestToneCurve(mImageKey, bitmap, mImageInfoProvider, this);
			} else {
				mIQIResources.mBrightnessHandler.requestBrightness(mImageKey, bitmap, mImageInfoProvider, this);
			}
		}
	}

	@Override
	public void onRequestCompleted(Source source, Object object) {
		RequestStruct requestStruct = (RequestStruct) object;
		if (!mIsDestroyed.get()) {
			Message msg = mRequestHandler.obtainMessage(MSG_REQUEST_COMPLETED, requestStruct);
			mRequestHandler.sendMessage(msg);
		} else {
			requestStruct.mSource = null;
			source.recycle();
		}
	}

	@Override
	public void onRequestCancelled(Source source, Object object) {
		source.recycle();
	}

	@Override
	public void onRequestFailed(Throwable throwable, Source source, Object object) {
		Message msg = mRequestHandler.obtainMessage(MSG_REQUEST_FAILED, object);
		mRequestHandler.sendMessage(msg);
		source.recycle();
	}

	@Override
	public void onRequestResult(SourceInfo sourceInfo, Source source, BitmapRequestResultType resultType, Object object) {
		if (mIsDestroyed.get()) {
			return;
		}

		RequestStruct requestStruct = (RequestStruct) object;

		requestStruct.mOriginalWidth = sourceInfo.getWidth();
		requestStruct.mOriginalHeight = sourceInfo.getHeight();
		requestStruct.mSource = source;

		Message msg = mRequestHandler.obtainMessage(MSG_SOURCE_INFO_REQUEST_RESULT, requestStruct);
		mRequestHandler.sendMessage(msg);
	}
	@Override
	public void onRequestResult(Source source, FileDataResource fileDataResource) {
		if (mIsDestroyed.get()) {
			return;
		}

		RequestStruct requestStruct = mRequestStructPool.getItem();
		requestStruct.mFileDataResource = fileDataResource;
		requestStruct.mStreamDataResource = null;
		requestStruct.mSourceId = source.getIdentifier();
		Message msg = mRequestHandler.obtainMessage(MSG_SOURCE_DATA_REQUEST_RESULT);
		msg.obj = requestStruct;
		mRequestHandler.sendMessage(msg);
	}

	@Override
	public void onRequestCompleted(Source source) {
		source.recycle();
	}

	@Override
	public void onRequestFailed(Source source, Throwable e) {
		source.recycle();
	}

	@Override
	public void onRequestResult(Source source, StreamDataResource streamDataResource) {
		if (mIsDestroyed.get()) {
			return;
		}

		RequestStruct requestStruct = mRequestStructPool.getItem();
		requestStruct.mStreamDataResource = streamDataResource;
		requestStruct.mFileDataResource = null;
		requestStruct.mSourceId = source.getIdentifier();
		Message msg = mRequestHandler.obtainMessage(MSG_SOURCE_DATA_REQUEST_RESULT);
		msg.obj = requestStruct;
		mRequestHandler.sendMessage(msg);
	}

	/**
	 * Created lazily the first time a video item is shown. Depth sorting keeps it ordered against
	 * the image quad.
	 */
	private void setupVideoIconNode() {

		final Material videoIconMaterial = mResourceLoader.createVideoMaterial();
		mVideoIconNode = new GeometryNode(new Quad(1.0f, 1.0f, false, true), videoIconMaterial);
		mVideoTransform = mVideoIconNode.getTransform();

		mVideoIconNode.getRenderState().setDepthSortEnabled(true);
	}

	private boolean isImageSizeUnknown() {
		return mEstimatedPreviewWidth == 0 || mEstimatedPreviewHeight == 0;
	}

	/**
	 * When estimating, or when content fits inside the frame, the content is scaled to fit the
	 * frame with its aspect ratio kept. Example: 4000×3000 in 1080×1920 gives width ratio 3.70
	 * over height ratio 1.56, so 1080×810. Larger known content uses SIZE_KNOWN.
	 */
	private void calculatePreviewSize(boolean needToEstimate) {
		if (needToEstimate || isContentSmallerThenFrame()) {
			int frameWidth = getFrame().width();
			int frameHeight = getFrame().height();
			mEstimatedPreviewWidth = mContentWidth;
			mEstimatedPreviewHeight = mContentHeight;

			final float widthDiff = mEstimatedPreviewWidth  / (float) frameWidth;
			final float heightDiff = mEstimatedPreviewHeight / (float) frameHeight;
			final float ratio = mEstimatedPreviewWidth / (float) mEstimatedPreviewHeight;
			if (widthDiff > heightDiff) {
				mEstimatedPreviewWidth = frameWidth;
				mEstimatedPreviewHeight = Math.round(mEstimatedPreviewWidth / ratio);
			} else {
				mEstimatedPreviewHeight = frameHeight;
				mEstimatedPreviewWidth = Math.round(mEstimatedPreviewHeight * ratio);
			}
		} else {
			mEstimatedPreviewWidth = SIZE_KNOWN;
			mEstimatedPreviewHeight = SIZE_KNOWN;
		}
	}

	private boolean isContentSmallerThenFrame() {

		return mContentWidth <= mFrameWidth && mContentHeight <= mFrameHeight;
	}

	/**
	 * Fits the missing media texture into the frame: first by width, then, if still too tall, by
	 * height. Example: 1200×900 in a 1080 wide frame scales by 1.111 to 1080×810.
	 */
	private void calculateMissingMediaSize() {
		int containerWidth = getFrame().width();
		int containerHeight = getFrame().height();

		if (mRotation == 0 || mRotation == 180) {
			mMissingMediaWidth = mContentWidth;
			mMissingMediaHeight = mContentHeight;
		} else {
			mMissingMediaHeight = mContentWidth;
			mMissingMediaWidth = mContentHeight;
		}

		if (mMissingMediaWidth >= containerWidth) {
			float ratio = mMissingMediaWidth / (float) containerWidth;
			mMissingMediaWidth = containerWidth;
			mMissingMediaHeight = (int) (mMissingMediaHeight / ratio);
		}

		if (mMissingMediaHeight >= containerHeight) {
			float ratio = mMissingMediaHeight / (float) containerHeight;
			mMissingMediaHeight = containerHeight;
			mMissingMediaWidth = (int) (mMissingMediaWidth / ratio);
		}
	}

	private static class RequestStructFactory implements ItemPoolFactory<RequestStruct> {
		@Override
		public RequestStruct create() {
			return new RequestStruct();
		}

		@Override
		public int getType() {
			return 0;
		}
	}

	private static class TileEntryFactory implements ItemPoolFactory<TileEntry> {
		@Override
		public TileEntry create() {
			return new TileEntry();
		}

		@Override
		public int getType() {
			return 0;
		}
	}

	/**
	 * A produced tile waiting in mTileMessageQueue: its cache key and the bitmap it owns.
	 */
	private static class TileEntry {
		public long tileKey;
		public Bitmap tileBitmap;
	}

	/**
	 * Only data for the current source is used. A locked file replaces mUri and mImageKey with the
	 * local file; a locked stream becomes mStream for tile requests. Videos never enable tiling.
	 * If locking yields nothing or throws, the resource is unlocked, corruption is reported and
	 * the broken image is shown.
	 */
	private void handleSourceDataRequestResult(RequestStruct requestStruct) {
		if (mCurrentSourceId == requestStruct.mSourceId) {
			mCurrentFileResource = requestStruct.mFileDataResource;
			mCurrentStreamResource = requestStruct.mStreamDataResource;
			boolean isHandled = false;
			if (mCurrentFileResource != null) {
				try {
					final String localFileName = mCurrentFileResource.lock();
					if (localFileName != null) {
						mUri = Uri.parse(localFileName);
						mImageKey = mUri.hashCode();
						mImageOk = mIsVideo ? false : true;
						isHandled = true;
					}
				} catch(IOException ioe) {
					isHandled = false;
				} finally {
					if (!isHandled) {
						mCurrentFileResource.unlock();
						mCurrentFileResource = null;
						notifyImageCorrupt();
						displayBrokenImage();
					}
				}
			} else if (mCurrentStreamResource != null) {
				try {
					mStream = mCurrentStreamResource.lock();
					if (mStream != null) {
						mImageOk = mIsVideo ? false : true;
						isHandled = true;
					}
				} catch(IOException ioe) {
					isHandled = false;
				} finally {
					if (!isHandled) {
						mCurrentStreamResource.unlock();
						mCurrentStreamResource = null;
						notifyImageCorrupt();
						mStream = null;
						displayBrokenImage();
					}
				}
			}
			poolRequestStruct(mRequestStructPool, requestStruct);
		}
	}

	/**
	 * Ignored for old versions or while paused. A DRM failure flagged at request time also reports
	 * missing rights.
	 */
	private void handleRequestFailed(RequestStruct requestStruct) {
		if (requestStruct.mDataVersion == mCurrentDataVersion && !mIsPaused) {
			if (requestStruct.mRightsAreConsumed) {
				mDrmListener.onNoRights(requestStruct.mUri.toString(), mCurrentItem.getIdentity());
			}
			displayBrokenImage();
		}
	}

	/**
	 * Applies a preview result for the current version. Remote items take their size from the
	 * decoder, and a result for the file URI triggers a full-size request from the high-resolution
	 * URI under a new version. Local DRM items also take the reported size. Local plain images
	 * without an estimate use the bitmap's size, swapped for 90 or 270, until source info arrives.
	 * The bitmap itself is uploaded later by consumeTiles.
	 */
	private void handleRequestResult(RequestStruct requestStruct) {
		if (requestStruct.mDataVersion != mCurrentDataVersion || mIsPaused) {
			return;
		}
		if (requestStruct.mSource != null) {
			mCurrentSourceId = requestStruct.mSource.getIdentifier();
		}
		if (!mIsLocalContent) {
			setSizeAndAdjustOrientation(requestStruct.mOriginalWidth, requestStruct.mOriginalHeight);
			String requestedUri = requestStruct.mUri.toString();
			if (requestedUri.equals(mCurrentItem.getFileUri())) {
				if (!requestedUri.equals(mCurrentItem.getHighResUri())) {
					RequestStruct sourceRequestStruct = new RequestStruct();
					sourceRequestStruct.mDataVersion = ++mCurrentDataVersion;
					sourceRequestStruct.mUri = Uri.parse(mCurrentItem.getHighResUri());
					mBitmapDecoder.requestRatioFullSizeBitmap(mCurrentItem.getHighResUri(), sourceRequestStruct, mCurrentItem.getHighResIdentity(), mCurrentItem.getMimeType(), this, mCurrentItem.isDrm());
				}
				if (mEstimatedPreviewHeight == 0 && mEstimatedPreviewWidth == 0) {
					calculatePreviewSize(true);
				}
			}
		} else if (mCurrentItem.isDrm()) {
			setSizeAndAdjustOrientation(requestStruct.mOriginalWidth, requestStruct.mOriginalHeight);
			calculatePreviewSize(true);
			if (requestStruct.mRightsAreConsumed) {
				mDrmListener.onNoRights(requestStruct.mUri.toString(), mCurrentItem.getIdentity());
			}
		} else {
			if (mEstimatedPreviewWidth == 0) {
				int orientation = mCurrentItem.getRotation();
				if (orientation == 0 || orientation == 180) {
					setSizeAndAdjustOrientation(requestStruct.mBitmap.getWidth(), requestStruct.mBitmap.getHeight());
				} else if (orientation == 90 || orientation == 270) {
					setSizeAndAdjustOrientation(requestStruct.mBitmap.getHeight(), requestStruct.mBitmap.getWidth());
				}
				calculatePreviewSize(true);
				mSourceInfoIsLate = true;
			}
		}

		// Videos always take the decoder's reported size, after any branch above.
		if (mIsVideo) {
			setSizeAndAdjustOrientation(requestStruct.mOriginalWidth, requestStruct.mOriginalHeight);
			calculatePreviewSize(false);
		}

		if (mPreviewBitmap != null) {
			mBitmapDecoder.releaseBitmap(mPreviewBitmap);
			mPreviewBitmap = null;
		}
		mPreviewBitmap = requestStruct.mBitmap;
	}

	/**
	 * Negative dimensions mean the image is corrupt. For local non-video content with a local file
	 * name, the pyramid and viewport are built and tiling is enabled.
	 */
	private void handleSourceInfoRequestResult(RequestStruct requestStruct) {
		if (requestStruct.mDataVersion != mCurrentDataVersion) {
			return;
		}
		if (requestStruct.mOriginalWidth >= 0 && requestStruct.mOriginalHeight >= 0) {
			setSizeAndAdjustOrientation(requestStruct.mOriginalWidth, requestStruct.mOriginalHeight);

			if (mIsLocalContent) {
				if (!mIsVideo && requestStruct.mSource.getLocalFileName() != null) {
					calculateDownscaling();
					initViewport();
					mImageOk = true;
				}

				calculatePreviewSize(false);

				if (mSourceInfoIsLate) {
					mNeedToTearDownScene = true;
					mSourceInfoIsLate = false;
				}
			}
		} else {
			notifyImageCorrupt();
		}
	}

	/**
	 * Swaps any pending preview for the missing image or missing video icon and sizes it to the
	 * frame. Video also gets a touch rectangle of half the video texture size around the frame
	 * center. Nothing is shown while paused.
	 */
	private void displayBrokenImage() {
		if (mIsPaused) {
			return; // When viewport is paused no broken image should be shown.
		}

		if (mPreviewBitmap != null) {
			mPreviewAvailable = false;
			mBitmapDecoder.releaseBitmap(mPreviewBitmap);
			mPreviewBitmap = null;
		}

		if (mIsVideo) {
			if (mMissingVideoNode == null) {
				mMissingVideoNode = new GeometryNode(new Quad(1.0f, 1.0f, false, true), mResourceLoader.createMissingVideoMaterial());
			}
			mMissingMediaNode = mMissingVideoNode;
			mContentWidth = mResourceLoader.mMissingVideoWidth;
			mContentHeight = mResourceLoader.mMissingVideoHeight;
			final int x = mFrameWidth / 2;
			final int y = mFrameHeight / 2;
			final int w = mResourceLoader.mVideoTextureWidth / 2;
			final int h = mResourceLoader.mVideoTextureHeight / 2;
					mVideoIconTouchRect.set(x - w, y - h, x + w, y + h);
		} else {
			if (mMissingImageNode == null) {
				mMissingImageNode = new GeometryNode(new Quad(1.0f, 1.0f, false, true), mResourceLoader.createMissingImageMaterial());
			}
			mMissingMediaNode = mMissingImageNode;
			mContentWidth = mResourceLoader.mMissingImageWidth;
			mContentHeight = mResourceLoader.mMissingImageHeight;
		}
		mMissingMediaTransform = mMissingMediaNode.getTransform();
		calculateMissingMediaSize();
		initViewport();
		mMediaIsMissing = true;
		mNeedToTearDownScene = true;
	}

	private void setSizeAndAdjustOrientation(int width, int height) {
		mOriginalWidth = width;
		mOriginalHeight = height;
		updateSizeAndAdjustOrientation();
	}

	/**
	 * Derives content size from the original size and rotation, and marks the grid choice stale.
	 * For video it centers a touch rectangle of 65% of the texture size. Example: a 200×200
	 * texture in a 1080×1920 frame gives half-size 65 and the rectangle (475, 895, 605, 1025).
	 */
	private void updateSizeAndAdjustOrientation() {
		mCurrentSuitableGridIndex = INVALID_INDEX;
		mRotation = mCurrentItem.getRotation();

		if (mRotation == 0 || mRotation == 180) {
			mContentWidth = mOriginalWidth;
			mContentHeight = mOriginalHeight;
		} else {
			mContentWidth = mOriginalHeight;
			mContentHeight = mOriginalWidth;
		}
		if (mIsVideo) {
			int x = mFrameWidth / 2;
			int y = mFrameHeight / 2;
			int w = (int) (mResourceLoader.mVideoTextureWidth * VIDEO_ICON_COVERAGE / 2.0f);
			int h = (int) (mResourceLoader.mVideoTextureHeight * VIDEO_ICON_COVERAGE / 2.0f);
				mVideoIconTouchRect.set(x - w, y - h, x + w, y + h);
		} else {
			mVideoIconTouchRect.set(0, 0, 0, 0);
		}
		initViewport();
	}

	/**
	 * For the current version, a source without a local file name is asked for its data (local
	 * items or the high-resolution URI only). That answer returns through the file or stream
	 * onRequestResult. Every other source is recycled.
	 */
	private void handleRequestCompleted(RequestStruct requestStruct) {
		boolean sourceHandled = false;
		if (requestStruct.mDataVersion != mCurrentDataVersion || mIsPaused) {
			// If we're not using the source, we recycle it
			sourceHandled = false;
		} else {
			if (requestStruct.mSource.getLocalFileName() == null) {
				if (mIsLocalContent || requestStruct.mUri.toString().equals(mCurrentItem.getHighResUri())) {
					calculateDownscaling();
					initViewport();
					requestStruct.mSource.requestData(this, false, null);
					sourceHandled = true;
				}
			}
		}
		if (!sourceHandled) {
			requestStruct.mSource.recycle();
		}
		poolRequestStruct(mRequestStructPool, requestStruct);
	}

	/**
	 * Pooled carrier for one request's context: the version and URI set when requesting, plus
	 * whatever the callback thread filled in before posting.
	 */
	private static class RequestStruct {
		private Uri mUri;
		private long mDataVersion;
		private Bitmap mBitmap;
		private boolean mRightsAreConsumed;
		private Source mSource;
		private int mOriginalWidth;
		private int mOriginalHeight;
		private FileDataResource mFileDataResource;
		private StreamDataResource mStreamDataResource;
		public long mSourceId;
	}

	/**
	 * A pending item counts as the current one, so callers see the item that the next update will
	 * show.
	 */
	public AlbumItem getAlbumItem() {
		return mNextAlbumItem != null ? mNextAlbumItem : mCurrentItem;
	}

	public void setTouchHandlerEventListener(TouchHandler.TouchHandlerEventListener eventListener) {
		mTouchHandler.setTouchHandlerEventListener(eventListener);
	}

	/**
	 * Marks destroyed first so callback threads drop results, then removes queued messages before
	 * releasing resources. The entry pool is cleared under the guard, so a late onTileProduced
	 * releases its bitmap instead of queuing it.
	 */
	public void destroy() {
		mIsDestroyed.set(true);
		mRequestHandler.removeCallbacksAndMessages(null);
		clearChilds();
		unlockResources(mImageKey);
		mTouchHandler.setViewportEventListener(null);
		mTouchHandler.destroy();
		mTouchHandler = null;
		mTileSystem.removeConfigurationChangedListener(mListener);

		if (mPreviewBitmap != null) {
			mPreviewAvailable = false;
			mBitmapDecoder.releaseBitmap(mPreviewBitmap);
			mPreviewBitmap = null;
		}

		mListener = null;

		synchronized (mGuard) {
			if (mEntryPool != null) {
				mEntryPool.destroy();
				mEntryPool = null;
			}
			final int length = mTileMessageQueue.size();
			for (int i = 0; i < length; ++i) {
				TileEntry e = mTileMessageQueue.remove(0);

				mTileProducer.releaseBitmap(e.tileBitmap);
			}
		}

		mPool = null;
	}

	/**
	 * Clears only the bitmap and rights flag; all other fields are overwritten by the next user.
	 */
	private static void poolRequestStruct(ItemPool<RequestStruct> requestStructPool, RequestStruct requestStruct) {
		requestStruct.mBitmap = null;
		requestStruct.mRightsAreConsumed = false;
		requestStructPool.releaseItem(requestStruct);
	}

	@Override
	public void onLuminanceHistogramFailed(long id) {
		// Histogram results for IQI are forwarded with the id narrowed to int; a failure passes a
		// null histogram.
		mIQIResources.mToneCurveHandler.handleLuminanceHistogramResult((int)id, null);
	}

	@Override
	public void onLuminanceHistogramResult(long id, int[] histogram) {
		mIQIResources.mToneCurveHandler.handleLuminanceHistogramResult((int)id, histogram);
	}

	@Override
	public void onImageSizeFailed(long id) {
	}

	@Override
	public void onImageSizeResult(long id, int width, int height) {
	}

	@Override
	public void onBrightnessIndexFailed(long id) {
		// On failure the brightness handler gets 0.5, the same value used when waiting for
		// brightness is interrupted.
		mIQIResources.mBrightnessHandler.handleBrightnessResult((int) id, 0.5f);
	}

	@Override
	public void onBrightnessIndexResult(long id, int brightnessContentIndex) {
		// Scales the integer index into a fraction. Example: 128 gives 0.5.
		float result = brightnessContentIndex / 256f;
		mIQIResources.mBrightnessHandler.handleBrightnessResult((int) id, result);
	}
}
