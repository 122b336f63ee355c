/*
 * Note overlay icon for sound photos, sized from the ResourceLoader's sound-photo coverage and
 * note texture size and drawn with the material the ResourceLoader creates. Its TalkBack text is
 * empty, so playTalkBackItem speaks nothing for it.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.content.Context;

import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.material.Material;

/**
 * Note icon to be used as overlay for sound photos.
 */
public class NoteIcon extends BaseIconOverlay {
    /**
     * Initialised after the base constructor, so it is still null while createMaterial runs.
     */
    private String mTalkBackIconItem = "";

    /**
     * @param resourceLoader to create materials.
     * @param materialController current material controller.
     * @param context for current application.
     */
    public NoteIcon(ResourceLoader resourceLoader, MaterialController materialController,
                                 Context context) {
        super(resourceLoader, context, materialController);
    }

    @Override
    protected Material createMaterial(ResourceLoader resourceLoader,
            MaterialController materialController) {
        Material spNoteMat = resourceLoader.createSPNoteMat(materialController);
        // Runs inside the base constructor, replacing the default Quad mesh; the returned material
        // is what the base uses in updateIconDimension.
        setMesh(materialController.getImageMesh());
        setMaterial(spNoteMat);
        return spNoteMat;
    }

    @Override
    public void setDimension(float parentWidth, float parentHeight, float zPosition) {
        // The coverage-scaled parent size and the note texture size go to SizeUtils; with coverage
        // 0.1 and a 1000 by 600 parent, 100 and 60 go in.
        updateIconDimension(
                SizeUtils.getAspectWidth(
                        mResourceLoader.mSpIconScreenCoverage * parentWidth,
                        mResourceLoader.mSpIconScreenCoverage * parentHeight,
                        mResourceLoader.mSpNoteTextureWidth,
                        mResourceLoader.mSpNoteTextureHeight),
                SizeUtils.getAspectHeight(
                        mResourceLoader.mSpIconScreenCoverage * parentWidth,
                        mResourceLoader.mSpIconScreenCoverage * parentHeight,
                        mResourceLoader.mSpNoteTextureWidth,
                        mResourceLoader.mSpNoteTextureHeight),
                zPosition);
    }

    @Override
    public String getTalkBackIconItem() {
        // Always the empty string; AnimatedNoteIcon inherits this.
        return mTalkBackIconItem;
    }
}
