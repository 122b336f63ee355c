package com.sonyericsson.album.ui.banner.drawable;

import android.graphics.RectF;

import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.scenic.SceneNode;

/**
 * A scene node drawn as part of a banner. COMBO marks a wrapper whose calls fan out to other
 * drawables.
 */
public abstract class UiDrawable extends SceneNode {

    public enum Type {IMAGE, TEXT, COMBO}

    public interface LoadListener {
        void onLoaded(UiDrawable drawable);
    }

    public abstract RectF getRect();

    public abstract Type getType();

    public abstract void move(float gridScrollPosGL, float distFromP, float zPos);

    public abstract void resize(float gridX, float gridY, float gridZ,
            float focusX, float focusY, float focusZ, float gridHeightGL);

    /**
     * Called when an item should rescale it's geometry without resizing it's texture.
     *
     * @param scaleX The scale to apply horizontally
     * @param scaleY The scale to apply vertically
     * @param scaleZ The scale to apply on the depth
     * @param gridX the grid x coordinates in world points
     * @param gridY the grid y coordinates in world points
     * @param gridZ the grid z coordinates in world points
     * @param worldHeightGL The height in GL units which can be seen at the grid center.
     */
    public void resizeGeometry(float scaleX, float scaleY, float scaleZ,
            float gridX, float gridY, float gridZ, float worldHeightGL) {}

    /**
     * Implementations report completion through listener.onLoaded. DrawableWrapper passes itself
     * here to count its layers.
     */
    public abstract void load(LoadListener listener);

    public abstract void startEffects();

    public abstract void cancelRequests();

    public abstract void releaseDrawable();

    public abstract void setTransparency(float transparency);

    /**
     * Null means no flow control. DrawableWrapper treats a layer as controllable only when this is
     * non-null.
     */
    public FlowControl getFlowControl(){
        return null;
    }

    /**
     * Defaults to 0. The factory also sets 0 explicitly for default banners that are not tied to
     * an album item.
     */
    private long mId = 0L;

    /**
     * Gets the id of this drawable.
     *
     * @return the id of this drawable
     */
    public long getId() {
        return mId;
    }

    /**
     * Sets the id of this drawable.
     *
     * @param id the id of this drawable
     */
    public void setId(long id) {
        mId = id;
    }
}
