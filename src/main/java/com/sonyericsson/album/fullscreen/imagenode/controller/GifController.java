package com.sonyericsson.album.fullscreen.imagenode.controller;

import com.sonyericsson.album.fullscreen.imagenode.ImageNode;

/**
 * Controller for playing gif animations. The animation is started on
 * {@link #start()} and shut down on {@link #stop()}.
 */
public class GifController extends BaseMediaTypeController {

    private final ImageNode mImageNode;

    /**
     * Creates GifController.
     *
     * @param imageNode ImageNode which controls.
     */
    public GifController(final ImageNode imageNode) {
        mImageNode = imageNode;
    }

    @Override
    public void start() {
        // Animation runs only between start() and stop().
        mImageNode.setGifAnimations(true);
    }

    @Override
    public void stop() {
        mImageNode.setGifAnimations(false);
    }

}
