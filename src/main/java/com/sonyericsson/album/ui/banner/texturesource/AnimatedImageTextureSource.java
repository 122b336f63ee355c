/*
 * Loads an animated image through the image provider and turns it into a texture whose content a
 * TextureAnimator keeps updating. When the provider reports the request complete, a new texture
 * and animator are created. The first loaded frame hands that texture to the listener once per
 * load. The class is also its own FlowControl: start and stop flip mIsStarted, and a start that
 * comes before the animator exists is applied once the request completes. cancel closes the
 * animator and image, and release drops the texture reference.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.TextureAnimator;
import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;

/**
 * Texture source for drawing animated images.
 */
public class AnimatedImageTextureSource implements UiTextureSource,
        ImageProvider.ImageProviderListener,
        TextureAnimator.TextureAnimatorListener,
        FlowControl {

    private final AlbumItem mItem;
    private UiTextureSource.Listener mListener;
    /**
     * Set by load and cleared by cancel; a null here makes a late completion callback do nothing.
     */
    private AnimatedImage mImage;
    private TextureAnimator mTextureAnimator;
    private TextureRef mTexture;
    private boolean mFirstNotified;
    private final DefaultStuff mDefaults;
    private boolean mIsStarted;

    /**
     * Create an animated texture source.
     *
     * @param item The item to load and show as animated image.
     * @param defaults The default stuff.
     */
    public AnimatedImageTextureSource(AlbumItem item, DefaultStuff defaults) {
        mItem = item;
        mDefaults = defaults;
    }

    @Override
    public void load(UiTextureSource.Listener listener) {
        // Reset so each load notifies the listener for its first frame again.
        mFirstNotified = false;
        mListener = listener;
        mImage = mDefaults.getImageProvider().loadAnimated(mItem, this, null);
    }

    @Override
    public void cancel() {
        // Both fields are cleared, so a repeated cancel does nothing and the completion callback
        // can tell the load was cancelled.
        if (mTextureAnimator != null) {
            mTextureAnimator.close();
            mTextureAnimator = null;
        }
        if (mImage != null) {
            mDefaults.getImageProvider().cancelAnimatedImageJob(mImage);
            mImage.close();
            mImage = null;
        }
    }

    @Override
    public void release() {
        mTexture = Ref.decRef(mTexture);
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public FlowControl getFlowControl() {
        return this;
    }

    @Override
    public void onPreviewReceived(DecodedImage image, PhotoParameters params, boolean mayUseIqi,
            long jobId) {
        // Not used
    }

    @Override
    public void onPreviewFailed(long jobId) {
        // Not used
    }

    @Override
    public void onPreviewDecodingStarted(long jobId) {
        // Not used
    }

    @Override
    public void onTilerReceived(ImageProvider.Tiler tiler) {
        // Not used
    }

    @Override
    public void onTilerFailed(AlbumItem item) {
        // Not used
    }

    @Override
    public void onAnimatedRequestCompleted() {
        if (mImage != null) {
            Texture texture = new Texture();
            // The source holds this reference until release; the listener receives the same ref in
            // onFrameLoaded.
            mTexture = Ref.assign(mTexture, new TextureRef(texture));
            mTextureAnimator = new TextureAnimator(mImage, texture, this);
            // A frame is requested even while stopped, so the banner gets content without the
            // animation running.
            mTextureAnimator.updateFrame();
            // A start that was requested earlier is applied now, using the image's own direction
            // and looping. This holds even if the caller passed explicit values to
            // start(direction, loop).
            if (mIsStarted) {
                mTextureAnimator.start(mImage.getAnimationDirection(), mImage.isLooping());
            }
        }
    }

    @Override
    public void onAnimatedRequestFailed() {
        // Not used
    }

    @Override
    public void onFrameLoaded(int index) {
        // Later frames are drawn into the same texture, so the listener only needs the ref once.
        if (!mFirstNotified) {
            mFirstNotified = true;
            mListener.onTexture(this, mTexture);
        }
    }

    @Override
    public void onAnimationStop() {
        // Not used
    }

    @Override
    public void start() {
        // A repeated start does nothing. Before the animator exists, only the flag is set.
        if (!mIsStarted) {
            mIsStarted = true;
            if (mTextureAnimator != null) {
                mTextureAnimator.start(mImage.getAnimationDirection(), mImage.isLooping());
            }
        }
    }

    @Override
    public void start(FlowControl.Direction direction, boolean loop) {
        if (!mIsStarted) {
            mIsStarted = true;
            if (mTextureAnimator != null) {
                mTextureAnimator.start(direction, loop);
            }
        }
    }

    @Override
    public void stop() {
        // Only a started source stops the animator, so stop without a prior start does nothing.
        if (mIsStarted) {
            mIsStarted = false;
            if (mTextureAnimator != null) {
                mTextureAnimator.stop();
            }
        }
    }

}
