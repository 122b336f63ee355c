/*
 * Draws the play triangle as an icon overlay, sized and textured the same way as the pause icon
 * but using the video coverage factor and the video texture size. SoundPhotoIconController makes
 * it the active icon when sound is paused, so its spoken label is the play text.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.material.Material;

/**
 * Implementation of IconOverlay, displaying the Video play icon.
 */
public class VideoIcon extends BaseIconOverlay {

    /**
     * Spoken accessibility label; it holds the same play text RingIcon uses, is set once in the
     * constructor and is never changed.
     */
    private String mTalkBackIconItem;

    /**
     * Constructs the controller and loads the resources.
     *
     * @param resourceLoader the resource loader.
     * @param controller the {@link MaterialController} for this icon
     * @param context the current context.
     */
    public VideoIcon(ResourceLoader resourceLoader, MaterialController controller, Context context) {
        super(resourceLoader, context, controller);
        mTalkBackIconItem = context.getString(R.string.album_accessibility_play_txt);
    }

    @Override
    public void setDimension(float width, float height, float depth) {
        // The box is the node size times the video coverage factor; for example, 0.3 on a 1000 by
        // 600 node gives 300 by 180. Both calls take identical arguments, so w and h come from one
        // box and one texture size.
        float w = SizeUtils.getAspectWidth(width * mResourceLoader.mVideoIconScreenCoverage,
                height * mResourceLoader.mVideoIconScreenCoverage,
                mResourceLoader.mVideoTextureWidth,
                mResourceLoader.mVideoTextureHeight);
        float h = SizeUtils.getAspectHeight(width * mResourceLoader.mVideoIconScreenCoverage,
                height * mResourceLoader.mVideoIconScreenCoverage,
                mResourceLoader.mVideoTextureWidth,
                mResourceLoader.mVideoTextureHeight);
        // Depth is passed through unscaled.
        updateIconDimension(w, h, depth);
    }

    @Override
    protected Material createMaterial(ResourceLoader resourceLoader, MaterialController controller) {
        // The material is built from the video resources, then set on this node with the
        // controller's image mesh.
        Material material = resourceLoader.createVideoMaterial(controller);
        setMesh(controller.getImageMesh());
        setMaterial(material);
        return material;
    }

    @Override
    public String getTalkBackIconItem() {
        return mTalkBackIconItem;
    }

}
