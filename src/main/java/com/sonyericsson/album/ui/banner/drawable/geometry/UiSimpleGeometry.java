/*
 * Gives a plain quad exactly the size of the visual rectangle, with an identity transform, so none
 * of the rectangle's left or top offset is applied.
 */
package com.sonyericsson.album.ui.banner.drawable.geometry;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.geometry.Quad;

public class UiSimpleGeometry extends UiGeometry {

    public UiSimpleGeometry(DefaultStuff defaults) {
        super(defaults);
    }

    @Override
    protected void updateGeom() {
        float visualWidth = mVisualRect.width();
        float visualHeight = mVisualRect.height();
        mGeom.setMesh(new Quad(visualWidth, visualHeight));
        // Every custom u_Value component is set to 1 on each rebuild.
        mGeom.getCustomUniform(DefaultStuff.u_Value_id).setVector4(1f, 1f, 1f, 1f);
        mGeom.getTransform().setIdentity();
    }

}
