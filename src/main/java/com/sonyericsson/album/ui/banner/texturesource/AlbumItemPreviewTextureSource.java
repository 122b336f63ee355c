package com.sonyericsson.album.ui.banner.texturesource;

import android.graphics.Bitmap;

import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.fullscreen.iqi.IQIConfiguration;
import com.sonyericsson.album.fullscreen.iqi.IQITextureLoader;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.TextureRef;
import com.velnenor.picnic.DecodedImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  TextureSource for preview images.
 *  Started preview jobs are tracked while the source is not cancelled,
 *  and are cancelled at the image provider when the source is cancelled.
 *  The image is requested directly from ImageProvider, so this class takes care
 *  of creating the texture from the DecodedImage.
 */
public class AlbumItemPreviewTextureSource
        implements UiTextureSource, ImageProvider.ImageProviderListener,
        IQITextureLoader.IQITextureListener {


    private UiTextureSource.Listener mListener;
    private final AlbumItem mItem;
    private final boolean mUsesIntelligentIqi;
    private final boolean mIsVideo;
    /**
     * Job ids of previews whose decoding has started but not finished. cancel() cancels all of
     * them at the image provider.
     */
    private final List<Long> mPreviewIds = new ArrayList<>();
    private final DefaultStuff mDefaults;
    private final QualitySteps mSteps;
    private boolean mIsCancelled;
    private boolean mPreCalculationsDone;
    private final IQITextureLoader mIQITextureLoader;

    /**
     * Instantiates a new Album item preview texture source.
     *
     * @param item     the item
     * @param defaults the defaults
     * @param steps    the steps
     */
    public AlbumItemPreviewTextureSource(AlbumItem item, DefaultStuff defaults,
            QualitySteps steps) {
        mSteps = steps;
        mItem = item;
        mDefaults = defaults;
        mIsVideo = mItem.getMediaType() == MediaType.VIDEO;
        boolean usesIntelligentIQI = false;
        // The flag ends up true only if some step uses IQI and the configuration exists and has
        // intelligent IQI.
        for (int i = 0; i < mSteps.size(); i++) {
            if (mSteps.useIQI(i)) {
                IQIConfiguration iqiConfiguration = mDefaults.getIQIConfiguration();
                if (iqiConfiguration != null) {
                    usesIntelligentIQI = iqiConfiguration.hasIntelligentIQI();
                }
            }
        }
        mUsesIntelligentIqi = usesIntelligentIQI;
        mIQITextureLoader = mDefaults.getIQIManager()
                .createLoaderForImage((int)mItem.getIdentity());
    }

    @Override
    public void cancel() {
        // The flag is set first, so jobs that start decoding later are cancelled in
        // onPreviewDecodingStarted.
        mIsCancelled = true;
        ImageProvider provider = mDefaults.getImageProvider();
        // Ids stay in the list here; they are removed only by the received or failed callbacks.
        Iterator<Long> iterator = mPreviewIds.iterator();
        while (iterator.hasNext()) {
            provider.cancelJob(iterator.next());
        }
    }

    @Override
    public void load(UiTextureSource.Listener listener) {
        mListener = listener;
        ImageProvider provider = mDefaults.getImageProvider();
        provider.loadPreview(mItem, this, mSteps, mUsesIntelligentIqi);
    }

    @Override
    public void onPreviewReceived(DecodedImage image, PhotoParameters parameters,
            boolean mayUseIqi, long jobId) {
        // The long argument is boxed to Long, so this removes by value and not by index.
        mPreviewIds.remove(jobId);
        // Once the application is destroyed, the preview is not turned into a texture.
        if (!mDefaults.isApplicationDestroyed()) {
            // Pre-calculation runs at most once, only for images, and only on the first preview
            // decoded as ARGB_8888.
            if (isImage() && !mPreCalculationsDone
                    && image.getData().getConfig() == Bitmap.Config.ARGB_8888) {
                mIQITextureLoader
                        .preCalculate(parameters, image.getData(), image.getWidth(),
                                image.getHeight());
                mPreCalculationsDone = true;
            }
            // Each preview picks the IQI or the plain load path on its own flag.
            if (mayUseIqi) {
                mIQITextureLoader.load(image, this);
            } else {
                mIQITextureLoader.loadUsingNoIqi(image, this);
            }
        }
    }

    @Override
    public void onPreviewFailed(long jobId) {
        mPreviewIds.remove(jobId);
    }

    @Override
    public void onPreviewDecodingStarted(long jobId) {
        // Jobs that start after cancel() are cancelled at once instead of being tracked.
        if (!mIsCancelled) {
            mPreviewIds.add(jobId);
        } else {
            mDefaults.getImageProvider().cancelJob(jobId);
        }
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    /**
     * Return true if this item is an image, otherwise this is a video.
     *
     * @return Whether this is an image.
     */
    public boolean isImage() {
        return !mIsVideo;
    }

    @Override
    public FlowControl getFlowControl() {
        return null;
    }

    @Override
    public void onReceiveTexture(DecodedImage image, TextureRef ref) {
        // The decoded image is recycled once the texture exists; the listener then takes over the
        // ref.
        image.recycle();
        mListener.onTexture(this, ref);
    }

    @Override
    public void onCancelTexture(DecodedImage image) {
        image.recycle();
    }

    @Override
    public void onAnimatedRequestCompleted() {
        // NOOP not used
    }

    @Override
    public void onAnimatedRequestFailed() {
        // NOOP not used
    }

    @Override
    public void onTilerReceived(ImageProvider.Tiler tiler) {
        // NOOP not used
    }

    @Override
    public void onTilerFailed(AlbumItem item) {
        // NOOP not used
    }

    @Override
    public void onTextureAbort() {
        // NOOP not used
    }
}
