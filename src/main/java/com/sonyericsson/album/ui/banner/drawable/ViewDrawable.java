package com.sonyericsson.album.ui.banner.drawable;

import android.view.View;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiViewGeometry;
import com.sonyericsson.album.ui.banner.drawable.material.UiViewMaterial;

/**
 * This class is the CPU mirror of a view.
 * It wraps all the details about the drawable to make it easier to access.
 */
public class ViewDrawable extends UiLayerDrawable {

    /**
     * Kept only for getView; it is not handed to the geometry or material here.
     */
    private final View mView;

    /**
     * Constructor with view.
     * @param view The view to be drawn by this drawable.
     * @param geom The UiViewGeometry used to draw drawable.
     * @param material The UiViewMaterial used to texture the view.
     * @param stuff The DefaultStuff.
     */
    public ViewDrawable(View view, UiViewGeometry geom, UiViewMaterial material, DefaultStuff stuff) {
        // A ViewDrawable is always of type IMAGE.
        super(Type.IMAGE, geom, material, stuff);

        mView = view;
    }

    /**
     * Get the view used to draw this Drawable.
     * @return The view used to draw the drawable.
     */
    public View getView() {
        return mView;
    }

}
