package com.sonyericsson.album.fullscreen.imagenode.video;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiGeometry;
import com.sonyericsson.scenic.geometry.Quad;

/**
 * Represents the geometry of the video preview.
 */
public class VideoPreviewGeometry extends UiGeometry {

    /**
     * Constructor.
     * @param defaults the default stuff.
     */
    public VideoPreviewGeometry(DefaultStuff defaults) {
        super(defaults);
    }

    /**
     * A new quad is built on every update, sized to the current visual rect's width and height.
     */
    @Override
    protected void updateGeom() {
        float width = mVisualRect.width();
        float height = mVisualRect.height();
        Quad quad = new Quad(width, height);
        mGeom.setMesh(quad);
    }
}
