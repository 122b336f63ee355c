/*
 * Represents one globe marker as a touchable UI element. A root node is translated to the marker's
 * position, and a child geometry node carries its own material, with the texture bound under a
 * single sampler name. A single tap toggles a marked state through the manager: the first tap
 * unmarks every other billboard and shows the cluster, and the next tap hides the gallery.
 * reloadTexture asks the manager's texture loader for either the thumbnail texture or the broken
 * texture. destroy() unbinds the texture and drops the manager, after which taps and long presses
 * do nothing.
 */
package com.sonyericsson.album.places.globe;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.texture.Texture;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.velnenor.picnic.DecodedImage;

/**
 * Billboard instance for 3D globe.
 */
public class BillboardObject extends UiBase {

    private static final String SCENE_NODE_NAME = "Billboard";
    /**
     * Every texture is bound and removed under this one sampler name.
     */
    private static final String MARKER_SAMPLER = "s_Texture";
    private final Transform mRootTransform;
    private final Vector3 mPos = new Vector3();
    private final Material mBillboardMaterial;
    private final GeometryNode mBillboardNode;
    private final int mMarkerId;
    /**
     * Set to null by destroy(); the touch handlers check it before using it.
     */
    private BillboardManager mBBManager;
    /**
     * True only after a tap on a cluster of more than one item, and cleared by unmark() or a
     * second tap.
     */
    private boolean mMarked = false;
    /**
     * Null until setThumb is called, and reloadTexture falls back to the broken texture while it
     * stays null.
     */
    private DecodedImage mThumb = null;

    /**
     * Constructor init.
     *
     * @param pos position vector
     * @param itemId item
     *
     * @param bbManager BillboardManager
     */
    public BillboardObject(Vector3 pos, int itemId, BillboardManager bbManager) {
        super(new SceneNode(SCENE_NODE_NAME));
        // The position is copied, so the caller can reuse its vector for the next billboard.
        mPos.set(pos);
        mMarkerId = itemId;
        mBBManager = bbManager;

        mRootTransform  = getRoot().getTransform();
        mRootTransform.setIdentity();
        // The position is placed on the root, while the factory attaches the billboard controller
        // to the child geometry node, so the two transforms stay separate.
        mRootTransform.translate(mPos);
        mBillboardMaterial = new Material();
        mBillboardNode  = new GeometryNode(SCENE_NODE_NAME);
        mBillboardNode.setMaterial(mBillboardMaterial);
        getRoot().addChild(mBillboardNode);
    }

    public GeometryNode getBillboardNode() {
        return mBillboardNode;
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    @Override
    public void onSingleTapConfirmed(UiTouchEvent event) {

        // The manager is released once this billboard has been destroyed.
        if (mBBManager == null) {
            return;
        }
        if (!mMarked) {
            mBBManager.unmarkBillboards();
            // The marked state comes from the manager. For a single-item cluster it returns false,
            // so the billboard stays unmarked while the viewer opens.
            mMarked = mBBManager.showGalleryFragment(mMarkerId);
        } else {
            mBBManager.hideGalleryFragment();
            mMarked = false;
        }
        // Runs after both branches, so the texture is refreshed once the marked state has changed.
        reloadTexture();
    }

    @Override
    public void onLongPress(UiTouchEvent event) {
        if (mBBManager != null) {
            mBBManager.startEditLocations(mMarkerId);
        }
    }

    public int getId() {
        return mMarkerId;
    }

    /**
     * Unmarks markers.
     *
     */
    public void unmark() {
        // The texture is reloaded only when the state actually changes.
        if (mMarked) {
            mMarked = false;
            reloadTexture();
        }
    }

    /**
     * Returns the marker state.
     * .
     *
     * @return 1 if marked, otherwise 0.
     */
    public int getState() {
        return mMarked ? 1 : 0;
    }

    /**
     * Reloads the texture from the thumbnail, or the broken texture if there is none.
     *
     */
    public void reloadTexture() {
        BillboardTextureManager textureLoader = mBBManager.getTextureLoader();
        if (mThumb != null) {
            textureLoader.changeBBTexture(mThumb, this);
        } else {
            textureLoader.changeBBTextureToBroken(this);
        }
    }

    /**
     * Changes Billboard texture.
     * .
     *
     * @param texture marker texture.
     */
    public void changeTexture(Texture texture) {
        // Clears the sampler before binding the new texture.
        removeTexture();
        setTexture(texture);
    }

    private void removeTexture() {
        mBillboardMaterial.removeTexture(MARKER_SAMPLER);
    }

    /**
     * Removes the texture and releases the manager.
     *
     */
    public void destroy() {
        // The texture is unbound so this billboard stops drawing its current texture.
        removeTexture();
        mBBManager = null;
    }

    /**
     * Sets Billboard texture.
     * .
     *
     * @param texture marker texture.
     */
    public void setTexture(Texture texture) {
        mBillboardMaterial.addTexture(MARKER_SAMPLER, texture);
    }

    public void setThumb(DecodedImage decodedImage) {
        mThumb = decodedImage;
    }

    /**
     * @return item thumbnail.
     */
    public DecodedImage getThumb() {
        return mThumb;
    }
}
