package com.sonyericsson.album.fullscreen.imagenode;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Select/Unselect icon is shown in the top corner of an image.
 * Especially for multi image.
 * Shown on top layer of scene graph.
 */
public class SelectIconNode extends SceneNode {

    /**
     * The icon child sits this far in front of this node, which is itself lifted ROOT_Z_POSITION
     * in front of the image. That keeps the icon drawn over the image.
     */
    private static final float ICON_Z_POSITION = 0.00015f; // will be placed above root node.
    private static final float ROOT_Z_POSITION = 0.0001f; // will be placed above corresponding
                                                          // ImageNode.

    private final ImageNode.ImageState mImageState;
    private final ImageNode mImageNode;

    private final GeometryNode mSelectIconNode;

    private final Material mUnselectedIconMaterial;
    private final Material mSelectedIconMaterial;

    private final float mScaleFactor;
    private final LayoutSettings mLayoutSettings;

    private float mLeftLimitPosX = 0.0f;
    private float mTopLimitPosY = 0.0f;

    /**
     * @param context to get scalable display factor
     * @param settings LayoutSettings
     * @param materialController MaterialController
     * @param resourceLoader ResourceLoader
     * @param imageState ImageState
     * @param imageNode ImageNode
     */
    public SelectIconNode(@NonNull Context context, @NonNull LayoutSettings settings,
            @NonNull MaterialController materialController, @NonNull ResourceLoader resourceLoader,
            @NonNull ImageNode.ImageState imageState, ImageNode imageNode) {
        mLayoutSettings = settings;

        mSelectedIconMaterial = resourceLoader.createSelectedIconMaterial(materialController);
        mUnselectedIconMaterial = resourceLoader.createUnselectedIconMaterial(materialController);
        // The quad is 1x1 so that the scale set in updateDimension gives the icon's size in scene
        // units directly. It starts unselected.
        mSelectIconNode = new GeometryNode(new Quad(1.0f, 1.0f, false, false), mUnselectedIconMaterial);

        mImageState = imageState;
        mImageNode = imageNode;

        // On scalable displays the icon is enlarged by the physical scale factor. Everywhere else
        // its size depends only on texture pixels and the unit ratio.
        if (ScalableDisplayUtils.hasScalableDisplay(context)) {
            mScaleFactor = ScalableDisplayUtils.getPhysicalDisplayScaleFactor(context);
        } else {
            mScaleFactor = 1f;
        }

        addChild(mSelectIconNode);
    }

    /**
     * Change icon state and materials.
     * @param isSelected current state
     */
    public void setSelected(boolean isSelected) {
        // updateDimension reads the icon size from the current material's texture. A texture of a
        // different size only takes effect on the next setDimension.
        if (isSelected) {
            mSelectIconNode.setMaterial(mSelectedIconMaterial);
        } else {
            mSelectIconNode.setMaterial(mUnselectedIconMaterial);
        }
    }

    /**
     * Camera position and/or scale / displayRect
     * After scale activities it is necessary to set
     * boundaries for effective placing of icon.
     * @param left in pixels (considering scale)
     * @param top in pixels (considering scale)
     */
    public void setScreenLimit(float left, float top) {
        // Limits are in the same zoomed units as the image edges in updateDimension. They are only
        // applied on the next setDimension.
        mLeftLimitPosX = left;
        mTopLimitPosY = top;
    }

    /**
     * @param viewWidth image current width
     * @param viewHeight image current height
     */
    public void setDimension(float viewWidth, float viewHeight) {
        updateDimension(viewWidth, viewHeight);
    }

    /**
     * Layout place icon into
     * the upper corner.
     * @param viewWidth image current width
     * @param viewHeight image current height
     */
    private void updateDimension(float viewWidth, float viewHeight) {
        float nodeWidth = mImageNode.getWidth();
        float nodeHeight = mImageNode.getHeight();
        float displayHalfWidth = 0.5f * nodeWidth;

        float displayHalfHeight = 0.5f * nodeHeight;
        float displayLeftX = -1.0f * displayHalfWidth * mImageState.mScale;
        float displayRightX = displayHalfWidth * mImageState.mScale;
        float displayUpY = displayHalfHeight * mImageState.mScale;

        Texture iconTexture = mSelectIconNode.getMaterial().getTexture(0);
        // Example: a viewWidth of 2.0 on a 1080 px surface gives about 0.00185 units per pixel, so
        // a 48 px icon is about 0.089 units wide before mScaleFactor. mPXSurfaceWidth must be
        // non-zero.
        float unitsPerPixel = viewWidth / mLayoutSettings.mPXSurfaceWidth;

        float iconUnitWidth = iconTexture.getWidth() * unitsPerPixel * mScaleFactor;
        float iconUnitHeight = iconTexture.getHeight() * unitsPerPixel * mScaleFactor;
        float iconHalfWidth = 0.5f * iconUnitWidth;
        float iconHalfHeight = 0.5f * iconUnitHeight;

        // Place icon to upper corner and check also screen limitation
        float iconPosX = 0.0f;
        float iconPosY = 0.0f;

        // The icon's left edge goes to whichever is further right: the left limit or the image's
        // left edge. If an icon starting at the left limit would reach the image's right edge, its
        // right edge is pinned there instead.
        iconPosX = Math.max(mLeftLimitPosX, displayLeftX);
        if (mLeftLimitPosX + iconUnitWidth >= displayRightX) {
            iconPosX = displayRightX + iconHalfWidth * -1.0f;
        } else {
            iconPosX = iconPosX + iconHalfWidth;
        }
        // The icon's top edge goes to whichever is lower: the top limit or the image's top edge.
        iconPosY = Math.min(mTopLimitPosY, displayUpY) + iconHalfHeight * -1.0f;

        // Scaling also has to apply for icon
        float scaling = 1.0f / mImageState.mScale;
        getTransform().setIdentity()
                .translate(iconPosX * scaling, iconPosY * scaling, ROOT_Z_POSITION)
                .scale(scaling, scaling, 1.0f);
        mSelectIconNode.getTransform().setIdentity()
                .translate(0.0f, 0.0f, ICON_Z_POSITION)
                .scale(iconUnitWidth, iconUnitHeight, 1.0f);
    }
}
