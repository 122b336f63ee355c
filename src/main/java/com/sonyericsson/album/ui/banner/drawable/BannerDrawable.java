/*
 * Combines UiLayerDrawable layers into one banner, narrows the wrapper's layer lookups to that
 * type, and applies a highlight tint to the layers that allow one.
 */
package com.sonyericsson.album.ui.banner.drawable;

public class BannerDrawable extends DrawableWrapper implements UiDrawable.LoadListener {

    public BannerDrawable(UiLayerDrawable ... drawable) {
        super(drawable);
    }

    @Override
    public UiLayerDrawable getDrawable(int pos) {
        return (UiLayerDrawable)super.getDrawable(pos);
    }

    @Override
    public UiLayerDrawable getDrawable(Type type) {
        return (UiLayerDrawable)super.getDrawable(type);
    }

    /**
     * Tints only layers whose supportsHighlight() is true, with the same RGBA values for each of
     * them.
     */
    public void setHighlight(float r, float g, float b, float a){
        for (int i = 0, size = getLayerCount(); i < size; i++) {
            UiLayerDrawable drawable = getDrawable(i);
            if(drawable.supportsHighlight()){
                drawable.setColorTint(r, g, b, a);
            }
        }
    }
}
