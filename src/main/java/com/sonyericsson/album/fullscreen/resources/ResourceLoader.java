/*
 * Builds scenic Materials from named textures in a ResourceLibrary, through a MaterialController
 * the caller passes in, for placeholder images and overlay icons in the fullscreen views. The
 * placeholder, video and manual burst materials are built on their first request and cached, so
 * later calls return that same instance. The sound photo methods cache only the texture and build
 * a new material on every call. The remark and selection methods cache nothing. Icon methods also
 * copy the texture's width and height into public fields, which stay 0 until the matching method
 * has run.
 */
package com.sonyericsson.album.fullscreen.resources;

import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Contains textures and materials that are going to be used in the views.
 * These are used to put images based on different kind of errors into the views.
 */
public class ResourceLoader {

    //Texture names
    private static final String TEXTURE_NAME_DEFAULT_ITEM = "texture_name_default_item";
    /**
     * Each name is a lookup key passed to mResourceLibrary.getTextureInstance; the strings are not
     * file paths read here.
     */
    private static final String TEXTURE_NAME_VIDEO = "texture_name_video";
    private static final String TEXTURE_NAME_SOUND_PHOTO_RING = "texture_name_sound_photo_ring";
    private static final String TEXTURE_NAME_SOUND_PHOTO_NOTE = "texture_name_sound_photo_note";
    private static final String TEXTURE_NAME_SOUND_PHOTO_PAUSE = "texture_name_sound_photo_pause";
    private static final String TEXTURE_NAME_MISSING_IMAGE_PLACEHOLDER = "texture_name_image_missing_placeholder";
    private static final String TEXTURE_NAME_UNDECODABLE_RAW_IMAGE_PLACEHOLDER = "texture_name_raw_image_undecodable_placeholder";
    private static final String TEXTURE_NAME_LOADING_IN_PROGRESS = "texture_name_loading_in_progress";
    private static final String TEXTURE_NAME_DOT = "texture_dot";
    private static final String TEXTURE_NAME_ONEPIXEL_WHITE = "texture_onepixel_white";
    private static final String TEXTURE_NAME_MANUAL_BURST_ICON = "texture_name_manual_burst_icon";
    private static final String TEXTURE_NAME_SELECTED_ICON = "texture_name_selected_icon";
    private static final String TEXTURE_NAME_DESELECTED_ICON = "texture_name_deselected_icon";


    //Materials
    private Material mMissingImageMaterial;
    /**
     * Lazily built and cached; null means the matching create method has not run yet.
     */
    private Material mLoadingInProgressMaterial;
    private Material mMissingVideoMaterial;
    private Material mVideoMaterial;
    /**
     * Not a cache: each createSP*Mat call overwrites these with the material it just built.
     */
    private Material mSpRingMaterial;
    private Material mSpNoteMaterial;
    private Material mSpPauseMaterial;
    private Material mUndecodableRawImageMaterial;
    private Material mManualBurstIconMaterial;

    //Textures
    private Texture mSpRingTexture;
    /**
     * The sound photo textures are the only textures kept, so repeated sound photo calls fetch
     * each texture from the library once.
     */
    private Texture mSpNoteTexture;
    private Texture mSpPauseTexture;


    private final ResourceLibrary mResourceLibrary;
    /**
     * Set only when createVideoMaterial first builds its material, and 0 before that.
     */
    public int mVideoTextureWidth;
    public int mVideoTextureHeight;
    /**
     * Rewritten on every createSPRingMat, createSPNoteMat and createSPPauseMat call from the
     * cached texture.
     */
    public int mSpRingTextureWidth;
    public int mSpRingTextureHeight;
    public int mSpNoteTextureWidth;
    public int mSpNoteTextureHeight;
    public int mSpPauseTextureWidth;
    public int mSpPauseTextureHeight;

    /**
     * Set when createManualBurstIconMaterial first builds its material, and 0 before that.
     */
    public int mManualBurstIconTextureWidth;
    public int mManualBurstIconTextureHeight;

    /**
     * Stored as given by the constructor and not read in this class; callers read them directly.
     */
    public float mVideoIconScreenCoverage;
    public float mSpIconScreenCoverage;
    public float mManualBurstIconScreenCoverage;


    public ResourceLoader(ResourceLibrary resourceLibrary,
                float videoIconScreenCoverage,
                float spIconScreenCoverage,
                float manualBurstIconScreenCoverage) {
        mResourceLibrary = resourceLibrary;
        mVideoIconScreenCoverage = videoIconScreenCoverage;
        mSpIconScreenCoverage = spIconScreenCoverage;
        mManualBurstIconScreenCoverage = manualBurstIconScreenCoverage;
    }

    /**
     * @param materialController image controller
     * @return missing image material
     */
    public Material createMissingImageMaterial(MaterialController materialController) {
        // Only the first call uses its controller; later calls return the cached material and
        // ignore the argument.
        if (mMissingImageMaterial == null) {
            mMissingImageMaterial = materialController
                    .createMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_MISSING_IMAGE_PLACEHOLDER));
        }
        return mMissingImageMaterial;
    }

    /**
     * @param materialController image controller
     * @return loading in progress material
     */
    public Material createLoadingInProgressMaterial(MaterialController materialController) {
        if (mLoadingInProgressMaterial == null) {
            mLoadingInProgressMaterial = materialController
                    .createMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_LOADING_IN_PROGRESS));
        }
        return mLoadingInProgressMaterial;
    }

    /**
     * @param materialController image controller
     * @return missing video material
     */
    public Material createMissingVideoMaterial(MaterialController materialController) {
        // The missing video placeholder uses the default item texture, not a video-specific one.
        if (mMissingVideoMaterial == null) {
            mMissingVideoMaterial = materialController
                    .createMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_DEFAULT_ITEM));
        }
        return mMissingVideoMaterial;
    }

    /**
     * @param materialController image controller
     * @return video material
     */
    public Material createVideoMaterial(MaterialController materialController) {
        if (mVideoMaterial == null) {
            // The texture is kept in a local so the size read below comes from the same instance
            // the material wraps.
            Texture texture = mResourceLibrary.getTextureInstance(TEXTURE_NAME_VIDEO);
            mVideoMaterial = materialController.createIconMaterial(texture);
            mVideoMaterial.setTransparent(true);
            mVideoTextureWidth = texture.getWidth();
            mVideoTextureHeight = texture.getHeight();
        }
        return mVideoMaterial;
    }

    /**
     * @param materialController image controller
     * @return sound photo ring material
     */
    public Material createSPRingMat(MaterialController materialController) {
        // Only the texture is cached, so each call returns a new Material and replaces
        // mSpRingMaterial.
        if (mSpRingTexture == null) {
            mSpRingTexture = mResourceLibrary.getTextureInstance(TEXTURE_NAME_SOUND_PHOTO_RING);
        }
        mSpRingMaterial = materialController.createSPIconMaterial(mSpRingTexture);
        mSpRingMaterial.setTransparent(true);
        mSpRingTextureWidth = mSpRingTexture.getWidth();
        mSpRingTextureHeight = mSpRingTexture.getHeight();
        return mSpRingMaterial;
    }

    /**
     * @param materialController image controller
     * @return sound photo note material
     */
    public Material createSPNoteMat(MaterialController materialController) {
        // Same pattern as createSPRingMat: cached texture, new transparent material on each call.
        if (mSpNoteTexture == null) {
            mSpNoteTexture = mResourceLibrary.getTextureInstance(TEXTURE_NAME_SOUND_PHOTO_NOTE);
        }
        mSpNoteMaterial = materialController.createSPIconMaterial(mSpNoteTexture);
        mSpNoteMaterial.setTransparent(true);
        mSpNoteTextureWidth = mSpNoteTexture.getWidth();
        mSpNoteTextureHeight = mSpNoteTexture.getHeight();
        return mSpNoteMaterial;
    }

    /**
     * @param materialController image controller
     * @return sound photo pause material
     */
    public Material createSPPauseMat(MaterialController materialController) {
        // Same pattern as createSPRingMat, using the pause texture.
        if (mSpPauseTexture == null) {
            mSpPauseTexture = mResourceLibrary.getTextureInstance(TEXTURE_NAME_SOUND_PHOTO_PAUSE);
        }
        mSpPauseMaterial = materialController.createSPIconMaterial(mSpPauseTexture);
        mSpPauseMaterial.setTransparent(true);
        mSpPauseTextureWidth = mSpPauseTexture.getWidth();
        mSpPauseTextureHeight = mSpPauseTexture.getHeight();
        return mSpPauseMaterial;
    }

    /**
     * @param materialController image controller
     * @return non decodable material
     */
    public Material createUndecodableRawImageMaterial(MaterialController materialController) {
        // Cached like the missing image material, and built from the undecodable raw image
        // placeholder texture.
        if (mUndecodableRawImageMaterial == null) {
            mUndecodableRawImageMaterial = materialController
                    .createMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_UNDECODABLE_RAW_IMAGE_PLACEHOLDER));
        }
        return mUndecodableRawImageMaterial;
    }

    /**
     * @param materialController image controller
     * @return remark dot material
     */
    public Material createRemarkDotMaterial(MaterialController materialController) {
        // Not cached: every call asks the library for the dot texture and returns a separate
        // transparent material.
        Material remarkDot = materialController
                .createRemarkDotMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_DOT));
        remarkDot.setTransparent(true);
        return remarkDot;
    }

    /**
     * @param materialController image controller
     * @return remark effect material
     */
    public Material createRemarkEffectMaterial(MaterialController materialController) {
        // Not cached: built from the one-pixel white texture on every call.
        Material remarkBorder = materialController
                .createRemarkEffectMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_ONEPIXEL_WHITE));
        remarkBorder.setTransparent(true);
        return remarkBorder;
    }

    /**
     * Follows createVideoMaterial: cached on first call, with the burst icon size recorded once.
     */
    public Material createManualBurstIconMaterial(MaterialController materialController) {
        if (mManualBurstIconMaterial == null) {
            Texture texture = mResourceLibrary.getTextureInstance(TEXTURE_NAME_MANUAL_BURST_ICON);
            mManualBurstIconMaterial = materialController.createIconMaterial(texture);
            mManualBurstIconMaterial.setTransparent(true);
            mManualBurstIconTextureWidth = texture.getWidth();
            mManualBurstIconTextureHeight = texture.getHeight();
        }
        return mManualBurstIconMaterial;
    }

    /**
     * @param materialController image controller
     * @return selected icon material
     */
    public Material createSelectedIconMaterial(MaterialController materialController) {
        // Not cached; a new transparent material on each call.
        Material selectedIcon = materialController
                .createSelectIconMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_SELECTED_ICON));
        selectedIcon.setTransparent(true);
        return selectedIcon;
    }

    /**
     * @param materialController image controller
     * @return deselected icon material
     */
    public Material createUnselectedIconMaterial(MaterialController materialController) {
        // Built through createSelectIconMaterial like the selected icon, and differs only in
        // taking the deselected texture.
        Material selectedIcon = materialController
                .createSelectIconMaterial(mResourceLibrary.getTextureInstance(TEXTURE_NAME_DESELECTED_ICON));
        selectedIcon.setTransparent(true);
        return selectedIcon;
    }
}
