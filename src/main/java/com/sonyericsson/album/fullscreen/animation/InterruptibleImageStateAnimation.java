package com.sonyericsson.album.fullscreen.animation;

import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;

/**
 * Basic animation that based on changes the
 * image state. The animation can only affect one image
 * node at a time, if {@link InterruptibleImageStateAnimation#set(ImageNode)}
 * is called the previous image is forgotten. This is for prevention mostly.
 */
public class InterruptibleImageStateAnimation implements ImageAnimator.Animation {

    /**
     * Only one image at a time; set replaces any previous one, and it may be null.
     */
    private ImageNode mImage;

    private boolean mFixedFrameRate;

    /**
     * Create a new {@link ImageStateAnimation.Animation} that
     * can modify the state of the supplied image.
     * @param img The image to modify/change state of.
     */
    public InterruptibleImageStateAnimation(ImageNode img) {
         set(img);
    }

    /**
     * Constructor used to avoid threading issues
     * when the image to change is not know yet.
     * {@link InterruptibleImageStateAnimation#set(ImageNode)}
     * have to be called before use. {@link InterruptibleImageStateAnimation#getImage()}
     * can be used to check if a image is set.
     */
    public InterruptibleImageStateAnimation() {

    }

    /**
     * Set image for animation.
     * @param image The image to modify/change state of.
     * @return The receiver for simple puts.
     */
    public InterruptibleImageStateAnimation set(ImageNode image) {
        mImage = image;
        // Returns this so construction and set can be chained.
        return this;
    }

    /**
     * @return The image used, can be null if no image is set.
     */
    public ImageNode getImage() {
        return mImage;
    }

    /** {@inheritDoc} */
    @Override
    public void paused(ImageState current) {
        // Nothing to do.
    }

    /** {@inheritDoc} */
    @Override
    public void resumed(ImageState current) {
        // Nothing do.
    }

    /** {@inheritDoc} */
    @Override
    public boolean update(float ratio, ImageState current) {
        // Without an image, update returns false, so the animator drops the animation with no
        // finished call.
        if (mImage != null) {
            mImage.setState(current);
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void cancelled(float ratio, ImageState current) {
    }

    /** {@inheritDoc} */
    @Override
    public void stopped(float ratio, ImageState current) {
    }

    /** {@inheritDoc} */
    @Override
    public void finished(ImageState current) {
        // Unlike update, this has no null check. An image must be set before finishAnim is called
        // or a zero-time start is made.
        mImage.setState(current);
    }

    /** {@inheritDoc} */
    @Override
    public boolean useFixedFrameRate() {
        return mFixedFrameRate;
    }

    /** {@inheritDoc} */
    @Override
    public void setFixedFrameRate(boolean useFixedFrameRate) {
        mFixedFrameRate = useFixedFrameRate;
    }
}
