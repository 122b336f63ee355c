package com.sonyericsson.album.fullscreen.animation;

import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;

/**
 * Basic animation that based on changes the
 * image state.
 */
public class ImageStateAnimation implements ImageAnimator.Animation {

    /**
     * Null when built with the no-argument constructor; every callback here then dereferences it.
     */
    private ImageNode mImage;

    private boolean mFixedFrameRate;

    /**
     * Create a new {@link ImageStateAnimation.Animation} that
     * can modify the state of the supplied image.
     * @param img The image to modify/change state of.
     */
    public ImageStateAnimation(ImageNode img) {
         mImage = img;
    }

    /**
     * Constructor used when the image to change is not known yet.
     */
    public ImageStateAnimation() {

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
        mImage.setState(current);
        // Always continues, so the animation ends only when its time runs out or it is ended
        // explicitly.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void cancelled(float ratio, ImageState current) {
        // Cancel and stop both apply the given state like finish, so the image keeps the
        // interrupted state.
        finished(current);
    }

    /** {@inheritDoc} */
    @Override
    public void stopped(float ratio, ImageState current) {
        finished(current);
    }

    /** {@inheritDoc} */
    @Override
    public void finished(ImageState current) {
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
