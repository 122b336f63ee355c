package com.sonyericsson.album.ui.banner.drawable.geometry;

import android.graphics.RectF;

import com.sonyericsson.album.ui.DefaultStuff;

public class UiImageQuadGeometry extends UiGeometry {

    public UiImageQuadGeometry(DefaultStuff defaults) {
        super(defaults);
    }

    /**
     * Create the actual quad. Here we calculate the texture coordinates of the quad. The quad
     * itself is always the size of the assigned rectangle; this contains the size that we assigned
     * to this quad by the layout manager. The material has a specific size and aspect ratio and the
     * values of the visual rectangle is chosen to match this. Then we map the visual rectangle onto
     * the actual quad.
     *
     * Example: Say that we have a material with aspect ratio of 2:1 and it's width is 400px and
     * height 200px. We assign a slot that has the with 100px and height 100px.
     *
     * First we fit the material to the slot by some scaling factor. This will give a visual rect
     * with 100px width and 50px height.
     *
     * Then when we create the quad it will have 100px width and 100px height.
     *
     * The visual rect is placed at the top of the assigned rect in
     * {@link UiGeometry#adjustSizeToMaterial() adjustSizeToMaterial} which is called by
     * {@link UiGeometry#resize(float, float, float, float, float) resize}.
     *
     * @see UiGeometry#updateGeom()
     */
    @Override
    protected void updateGeom() {
        final float visualWidth = mVisualRect.width();
        final float visualHeight = mVisualRect.height();
        final float slotWidth = mAssignedRect.width();
        final float slotHeight = mAssignedRect.height();
        // Example: with a 100x50 visual rect in a 100x100 slot, left = (1 - 0.5) / 2 = 0.25 and
        // bottom = 0, giving texture rect (0.25, 0, 0.75, 1). A visual rect that fills the slot
        // gives (0, 0, 1, 1).
        final RectF txtRect = calculateTxtCoordinates(visualWidth, visualHeight, slotWidth,
                slotHeight);
        BannerQuad q = new BannerQuad(slotWidth, slotHeight, txtRect);
        mGeom.setMesh(q);

        // Place the quad at the vertical middle of the slot, measured from the visual top.
        float visualTop = mVisualRect.top + slotHeight / 2;
        // The quad is centred on its own origin, so this places its centre at the computed y with
        // x left at 0.
        mGeom.getTransform().setIdentity().translate(0f, visualTop, mZ);
    }

    private static RectF calculateTxtCoordinates(float visualWidth, float visualHeight,
            float slotWidth, float slotHeight) {
        final RectF txtRect = new RectF();
        // Slot width and height must be nonzero, or the coordinates become NaN or infinite.
        float left = (1 - (visualHeight / slotHeight)) / 2f;
        float bottom = (1 - (visualWidth / slotWidth)) / 2f;
        txtRect.set(left, bottom, 1 - left, 1 - bottom);
        return txtRect;
    }

}
