/*
 * Overlay icon for manual burst items: it sizes itself from the ResourceLoader's burst-icon
 * coverage and texture size, takes its material from the ResourceLoader, and supplies a localized
 * TalkBack string.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.material.Material;

/**
 * Icon to be used when displaying manual burst.
 */
public class ManualBurstIcon extends BaseIconOverlay {
    /**
     * Assigned after the base constructor returns, so it is still null while createMaterial runs.
     */
    private String mTalkBackIconItem;

    /**
     * @param resourceLoader to create materials.
     * @param materialController current material controller.
     * @param context for current application.
     */
    public ManualBurstIcon(ResourceLoader resourceLoader, MaterialController materialController,
            Context context) {
        super(resourceLoader, context, materialController);
        mTalkBackIconItem =
                context.getString(R.string.album_accessibility_camer_burst_view);
    }

    @Override
    public void setDimension(float parentWidth, float parentHeight, float zPosition) {
        // The parent size is scaled by the coverage factor and passed with the texture size to
        // SizeUtils for the icon width and height; with coverage 0.2 and a 1000 by 600 parent, 200
        // and 120 go in.
        updateIconDimension(SizeUtils.getAspectWidth(
                mResourceLoader.mManualBurstIconScreenCoverage * parentWidth,
                mResourceLoader.mManualBurstIconScreenCoverage * parentHeight,
                mResourceLoader.mManualBurstIconTextureWidth,
                mResourceLoader.mManualBurstIconTextureHeight),
                SizeUtils.getAspectHeight(
                        mResourceLoader.mManualBurstIconScreenCoverage * parentWidth,
                        mResourceLoader.mManualBurstIconScreenCoverage * parentHeight,
                        mResourceLoader.mManualBurstIconTextureWidth,
                        mResourceLoader.mManualBurstIconTextureHeight),
                zPosition);
    }

    @Override
    protected Material createMaterial(ResourceLoader resourceLoader,
            MaterialController materialController) {
        Material burstManual = resourceLoader.createManualBurstIconMaterial(materialController);
        // Runs inside the base constructor: mesh and material are set on the node here, replacing
        // the default Quad, and the material is returned so the base keeps it for
        // updateIconDimension.
        setMesh(materialController.getImageMesh());
        setMaterial(burstManual);
        return burstManual;
    }

    @Override
    public String getTalkBackIconItem() {
        return mTalkBackIconItem;
    }

}
