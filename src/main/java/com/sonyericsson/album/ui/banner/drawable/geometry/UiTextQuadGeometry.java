package com.sonyericsson.album.ui.banner.drawable.geometry;

import android.graphics.RectF;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.Transform;

public class UiTextQuadGeometry extends UiGeometry {

    // Small depth offset so the text does not lie at exactly the same distance as the
    // plane behind it, which would make the z-test ambiguous.
    private static final float BANNER_TEXT_OFFSET = 0.00015f;

    public UiTextQuadGeometry(DefaultStuff defaults) {
        super(defaults);
    }

    @Override
    protected void updateGeom() {
        final float slotWidth = mAssignedRect.width();
        final float slotHeight = mAssignedRect.height();
        // The quad is built at slot size with the full texture and then scaled, so its final size
        // equals the material size in GL units.
        BannerQuad q = new BannerQuad(slotWidth, slotHeight, new RectF(0, 0, 1, 1));
        mGeom.setMesh(q);

        final float texWidth = mMaterial.getWidth() * mDefaults.mLayoutSettings.mPxToGLRatio;
        final float texHeight = mMaterial.getHeight() * mDefaults.mLayoutSettings.mPxToGLRatio;
        // Place the texture relative to the slot by subtracting half of
        // (slotHeight - texHeight) from the slot's vertical middle.
        final float visualTop = mVisualRect.top + 0.5f * slotHeight
                - 0.5f * (slotHeight - texHeight);
        // Example: a slot 2 wide with a texture 1 wide gives -0.5, which shifts the scaled quad so
        // it spans -1 to 0, flush with the slot's left edge.
        final float visualLeft = -((slotWidth - texWidth) * 0.5f);

        // RTL must be checked, if set, 'visualLeft' has to be multiplied with -1
        float postVisualLeft;
        if (mDefaults.mLayoutSettings.mIsRtlAlphabet) {
            // The sign flips so the text sits flush with the right edge instead.
            postVisualLeft = visualLeft * -1f;
        } else {
            postVisualLeft = visualLeft;
        }
        // Slot width and height must be nonzero.
        final float scaleX = texWidth / slotWidth;
        final float scaleY = texHeight / slotHeight;
        // The offset is applied only to negative depths.
        if (mZ < 0) {
            mZ += BANNER_TEXT_OFFSET;
        }

        final Transform textTransform = mGeom.getTransform();

        textTransform.setIdentity();
        textTransform.translate(postVisualLeft, visualTop, mZ);
        textTransform.scale(scaleX, scaleY, 1f);
    }

}
