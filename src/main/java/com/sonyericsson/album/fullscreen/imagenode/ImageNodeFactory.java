package com.sonyericsson.album.fullscreen.imagenode;

import android.content.Context;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.iqi.IQIConfiguration;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.fullscreen.presentation.ImageLoadedListener;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;

/**
 * A factory class to control creation of ImageNode instances.
 */
public class ImageNodeFactory {
    /**
     * Every dependency is fixed here and handed unchanged to each node this factory creates, so
     * all of those nodes share one camera, provider, material controller and DRM listener.
     */
    private final Camera mCamera;
    private final DefaultStuff mDefaults;
    private final ImageProvider mImageProvider;
    private final MaterialController mMaterialController;
    private final DrmListener mDrmListener;
    private final ResourceLoader mResourceLoader;
    private final TileDataPool mTileDataPool;
    private final IQIConfiguration mIQIConfiguration;
    private final DisplayInfo mDisplayInfo;
    private final ItemAdapterHolder mItemAdapterHolder;

    /**
     * Constructor for a ImageNodeFactory.
     *
     * @param context The android context.
     * @param defaults The default stuff.
     * @param imageSource Obtains eg Textures.
     * @param materialController A material controller.
     * @param camera The camera used.
     * @param drmListener The drm listener.
     * @param resourceLoader A resource loader.
     * @param displayInfo Display information.
     * @param itemAdapterHolder Holder of item adapters.
     */
    public ImageNodeFactory(Context context,
                     DefaultStuff defaults,
                     ImageProvider imageSource,
                     MaterialController materialController,
                     Camera camera,
                     DrmListener drmListener,
                     ResourceLoader resourceLoader,
                     DisplayInfo displayInfo,
                     ItemAdapterHolder itemAdapterHolder) {

        mDefaults = defaults;
        mImageProvider = imageSource;
        mMaterialController = materialController;
        mCamera = camera;
        mDrmListener = drmListener;
        mResourceLoader = resourceLoader;
        mDisplayInfo = displayInfo;
        // The pool size is derived from the display info once. The pool is final and is built only
        // here, so a later display change does not resize it.
        int maxHeapSize = FullscreenUtil.getTileBitmapPoolSize(mDisplayInfo);
        // The configuration object is kept, not its flag, so every create call reads
        // hasIntelligentIQI() at the time of that call.
        mIQIConfiguration = IQIConfiguration.getInstance(context);
        // One TileDataPool is shared by every SingleImageNode built by this factory.
        // createMultiImageNode does not pass it on.
        mTileDataPool = new TileDataPool(maxHeapSize);
        mItemAdapterHolder = itemAdapterHolder;
    }

    /**
     * Creates an ImageNode using layout bounds and MediaTypeController.
     *
     * @param item The album item.
     * @param positionIndex The position among shown items.
     * @param maxWidth Max layout width.
     * @param maxHeight Max layout height.
     * @param iqiTextureLoader The texture loader.
     * @return an ImageNode.
     */
    public ImageNode createWithMediaTypeController(
            AlbumItem item, int positionIndex,
            float maxWidth, float maxHeight,
            IQITextureLoader iqiTextureLoader) {
        // This variant has no preview texture. The overload below passes the caller's TextureRef
        // to fromTextureWithMediaTypeController instead.
        return SingleImageNode.createWithMediaTypeController(
                mDefaults,
                mImageProvider,
                mMaterialController,
                item,
                positionIndex,
                maxWidth, maxHeight,
                mCamera,
                mDrmListener,
                mResourceLoader,
                mTileDataPool,
                iqiTextureLoader,
                mIQIConfiguration.hasIntelligentIQI(),
                mDisplayInfo,
                mItemAdapterHolder
        );
    }

    /**
     * Creates an ImageNode using layout bounds and MediaTypeController.
     *
     * @param item The album item.
     * @param positionIndex The position among shown items.
     * @param maxWidth Max layout width.
     * @param maxHeight Max layout height.
     * @param iqiTextureLoader The texture loader.
     * @param preview The preview texture to use (reference is updated).
     * @return an ImageNode.
     */
    public ImageNode createWithMediaTypeController(
            AlbumItem item, int positionIndex,
            float maxWidth, float maxHeight,
            IQITextureLoader iqiTextureLoader,
            TextureRef preview) {
        // The preview is handed over as the caller's TextureRef. Its parameter doc says the
        // reference is updated, so callers should not expect it unchanged after this call.
        return SingleImageNode.fromTextureWithMediaTypeController(
                mDefaults,
                mImageProvider,
                mMaterialController,
                item,
                positionIndex,
                preview,
                maxWidth, maxHeight,
                mCamera,
                mDrmListener,
                mResourceLoader,
                mTileDataPool,
                iqiTextureLoader,
                mIQIConfiguration.hasIntelligentIQI(),
                mDisplayInfo,
                mItemAdapterHolder
        );
    }

    /**
     * Creates a SingleImageNode using UiDrawable.
     *
     * @param item The album item.
     * @param positionIndex The position among shown items.
     * @param textPosition The position among text in the shown items.
     * @param maxWidth Max layout width.
     * @param maxHeight Max layout height.
     * @param iqiTextureLoader The texture loader.
     * @return an ImageNode.
     */
    public ImageNode createWithUiDrawableController(
            AlbumItem item, int positionIndex, int textPosition,
            float maxWidth, float maxHeight,
            IQITextureLoader iqiTextureLoader) {
        // Only this variant takes textPosition, and it sits right after positionIndex in the
        // delegate call.
        return SingleImageNode.createWithUiDrawableController(
                mDefaults,
                mImageProvider,
                mMaterialController,
                item,
                positionIndex,
                textPosition,
                maxWidth, maxHeight,
                mCamera,
                mDrmListener,
                mResourceLoader,
                mTileDataPool,
                iqiTextureLoader,
                mIQIConfiguration.hasIntelligentIQI(),
                mDisplayInfo,
                mItemAdapterHolder
        );
    }

    /**
     * Creates a SingleImageNode using SelectionImageNodeController.
     *
     * @param item The album item.
     * @param positionIndex The position among shown items.
     * @param maxWidth Max layout width.
     * @param maxHeight Max layout height.
     * @param iqiTextureLoader The texture loader.
     * @param callback A call back to signalize that the image is loaded.
     * @return an ImageNode.
     */
    public ImageNode createWithSelectionController(
            AlbumItem item, int positionIndex,
            float maxWidth, float maxHeight,
            IQITextureLoader iqiTextureLoader, ImageLoadedListener callback) {
        // The callback is the last argument. Keep the order matching the SingleImageNode overload,
        // since both selection overloads share one name.
        return SingleImageNode.createWithSelectionController(
                mDefaults,
                mImageProvider,
                mMaterialController,
                item,
                positionIndex,
                maxWidth, maxHeight,
                mCamera,
                mDrmListener,
                mResourceLoader,
                mTileDataPool,
                iqiTextureLoader,
                mIQIConfiguration.hasIntelligentIQI(),
                mDisplayInfo,
                mItemAdapterHolder,
                callback
        );
    }

    /**
     * Creates a SingleImageNode using SelectionImageNodeController.
     *
     * <p>
     * This method also sets a preview texture without loading it
     * </p>
     *
     * @param item The album item.
     * @param positionIndex The position among shown items.
     * @param maxWidth Max layout width.
     * @param maxHeight Max layout height.
     * @param iqiTextureLoader The texture loader.
     * @param preview The preview texture to use (reference is updated).
     * @param callback A call back to signalize that the image is loaded.
     * @return an ImageNode.
     */
    public ImageNode createWithSelectionController(
            AlbumItem item, int positionIndex,
            float maxWidth, float maxHeight,
            IQITextureLoader iqiTextureLoader,
            TextureRef preview,
            ImageLoadedListener callback) {
        // The preview comes before the callback, and that order picks the preview-taking overload
        // of createWithSelectionController.
        return SingleImageNode.createWithSelectionController(
                mDefaults,
                mImageProvider,
                mMaterialController,
                item,
                positionIndex,
                maxWidth, maxHeight,
                mCamera,
                mDrmListener,
                mResourceLoader,
                mTileDataPool,
                iqiTextureLoader,
                mIQIConfiguration.hasIntelligentIQI(),
                mDisplayInfo,
                mItemAdapterHolder,
                preview,
                callback
        );
    }

    /**
     * Creates a MultiImageNode.
     *
     * @param positionIndex The position among shown items.
     * @param width The initial width.
     * @param height The initial height.
     * @param itemAdapter The item adapter.
     * @return a MultiImageNode.
     */
    public ImageNode createMultiImageNode(
            int positionIndex,
            float width,
            float height,
            ItemAdapter itemAdapter) {
        // The caller's ItemAdapter is used directly, not looked up through mItemAdapterHolder.
        // This node also gets no camera, DRM listener, resource loader, tile pool or IQI loader.
        return new MultiImageNode(
                mDefaults,
                mImageProvider,
                mMaterialController,
                positionIndex,
                width,
                height,
                mDisplayInfo,
                itemAdapter);
    }
}
