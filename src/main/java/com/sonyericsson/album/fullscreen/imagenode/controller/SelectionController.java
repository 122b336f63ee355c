/*
 * Shows a selection icon on a fullscreen image and reports taps on that image as selection events.
 * The constructor creates the icon node, attaches it to the image node, and builds a quad hit mesh
 * sized to the image. setDimension resizes the mesh, sets screen limits for the icon from the bar
 * and scroll margins, and refreshes the icon. onUpdateState refreshes the icon using the last
 * stored size. Taps are tested against the whole image quad rather than the icon alone.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller;

import android.content.Context;

import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.SelectIconNode;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.math.Ray;

/**
 * Class that handles SelectionIcon.
 */
public class SelectionController extends BaseMediaTypeController {

    private final ImageNode mImageNode;

    private final LayoutSettings mLayoutSettings;

    private final Camera mCamera;

    /**
     * A quad matching the image node's size, used for click hit tests. Its metadata is rebuilt
     * after each geometry update.
     */
    private final Quad mHitMesh;

    /**
     * The last size passed in, stored so onUpdateState can refresh the icon without new
     * dimensions.
     */
    private float mMaxWidth;

    private float mMaxHeight;

    private final SelectIconNode mSelectIconNode;

    /**
     * Constructor.
     *
     * @param context {@link Context}
     * @param layoutSettings Holding various layout settings {@link LayoutSettings}
     * @param imageNode {@link ImageNode}
     * @param initialState {@link ImageNode.ImageState}
     * @param controller A {@link MaterialController}
     * @param loader A {@link ResourceLoader}
     * @param camera Camera {@link Camera}
     * @param maxWidth Max Width
     * @param maxHeight Max Height
     */
    public SelectionController(Context context, LayoutSettings layoutSettings, ImageNode imageNode,
            ImageNode.ImageState initialState, MaterialController controller, ResourceLoader loader, Camera camera,
            float maxWidth, float maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mSelectIconNode = new SelectIconNode(context, layoutSettings, controller, loader, initialState, imageNode);
        mImageNode = imageNode;
        mLayoutSettings = layoutSettings;
        mCamera = camera;
        mHitMesh = new Quad(mImageNode.getWidth(), mImageNode.getHeight());
        mHitMesh.buildMetadata();

        // setDimension reads mImageNode, mLayoutSettings and mCamera, so it must run after they
        // are assigned. It is called with padding 0.
        setDimension(maxWidth, maxHeight, 0);
        mImageNode.addChild(mSelectIconNode);
    }

    @Override
    public void destroy() {
        mImageNode.removeChild(mSelectIconNode);
    }

    @Override
    public void setDimension(float maxWidth, float maxHeight, float padding) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mHitMesh.updateGeometry(mImageNode.getWidth(), mImageNode.getHeight());
        mHitMesh.buildMetadata();

        // screen limits for the select icon, reduced by the bar and scroll margins
        final float maxRight = mImageNode.getDistanceToLeft(mCamera) * -1;
        final float maxTop = mImageNode.getDistanceToTop(mCamera);
        final int topMargin = mLayoutSettings.mPxActionBarHeight + mLayoutSettings.getPxStatusBarHeight();
        // Pixel margins are turned into world sizes at depth 1 through the camera. The right
        // margin reuses the same height-based call with the scroll margin value.
        final float topMarginHeight = mCamera.calcHeightAtNearDepth(1f, topMargin);   //Top
        final int rightMargin = (int) mLayoutSettings.getPxScrollMarginLeft();
        final float rightMarginWidth = mCamera.calcHeightAtNearDepth(1f, rightMargin);   //Right
        // The right limit grows by the margin width and the top limit shrinks by the bar height,
        // keeping the icon clear of those areas.
        mSelectIconNode.setScreenLimit(maxRight + rightMarginWidth, maxTop - topMarginHeight);
        updateSelectionState(maxWidth, maxHeight);
    }

    @Override
    public boolean dispatchSingleClickEvent(Ray ray) {
        // Rebuilds the mesh metadata first if it is absent.
        if (!mHitMesh.hasMetadata()) {
            mHitMesh.buildMetadata();
        }
        // A return of -1 means a miss. The image node's transform places the quad where the image
        // is drawn.
        return mHitMesh.hitTest(ray, mImageNode.getTransform(), null, null) != -1;
    }

    @Override
    public FullscreenClickEventFactory.FullScreenClickEvent getClickEvent() {
        // The event carries the image node's index so the receiver knows which item was tapped.
        return FullscreenClickEventFactory.createImageSelectedEvent(mImageNode.getIndex());
    }

    @Override
    public void onUpdateState() {
        super.onUpdateState();
        updateSelectionState(mMaxWidth, mMaxHeight);
    }

    private void updateSelectionState(float maxWidth, float maxHeight) {
        // Copies the selected state from the image node.
        mSelectIconNode.setSelected(mImageNode.isSelected());
        mSelectIconNode.setDimension(maxWidth, maxHeight);
    }
}
