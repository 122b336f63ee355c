package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.material.Material;

/**
 * Implementation of Sound Photo overlays, displaying the Play icon.
 */
public class RingIcon extends BaseIconOverlay {

    /**
     * TalkBack value for the ringIcon.
     */
    private String mTalkBackIconItem;

    /**
     * Constructs the controller and loads the resources.
     * @param resourceLoader the resource loader.
     * @param controller the {@link MaterialController} for this icon
     * @param context the current context.
     */
    public RingIcon(ResourceLoader resourceLoader, MaterialController controller, Context context) {
        super(resourceLoader, context, controller);
        // The ring is announced with the same play text that VideoIcon uses.
        mTalkBackIconItem = context.getString(R.string.album_accessibility_play_txt);
    }

    @Override
    public void setDimension(float width, float height, float depth) {
        // Width and height come from the same box, the view scaled by the icon coverage, matched
        // against the ring texture size. Both calls must get the same four arguments, or w and h
        // describe different fits.
        float w = SizeUtils.getAspectWidth(width * mResourceLoader.mSpIconScreenCoverage,
                height * mResourceLoader.mSpIconScreenCoverage,
                mResourceLoader.mSpRingTextureWidth,
                mResourceLoader.mSpRingTextureHeight);
        float h = SizeUtils.getAspectHeight(width * mResourceLoader.mSpIconScreenCoverage,
                height * mResourceLoader.mSpIconScreenCoverage,
                mResourceLoader.mSpRingTextureWidth,
                mResourceLoader.mSpRingTextureHeight);
        updateIconDimension(w, h, depth);
    }

    @Override
    protected Material createMaterial(ResourceLoader resourceLoader, MaterialController controller) {
        // Before the material is returned, it is set on this overlay together with the
        // controller's shared image mesh.
        Material material = resourceLoader.createSPRingMat(controller);
        setMesh(controller.getImageMesh());
        setMaterial(material);
        return material;
    }

    @Override
    public String getTalkBackIconItem() {
        return mTalkBackIconItem;
    }

}
