/*
 * Holds touch-gesture settings as mutable fields with defaults: pan, zoom and freeform on,
 * rotation and edge bounce off, maximum zoom 5.0 and tap zoom 1.0. Each getter returns its field
 * and each setter overwrites it, with no range checks or synchronization.
 */
package com.sonyericsson.album.fullscreen.touch;

/**
 * Configuration parameters for the Touch Controller.
 */
public final class Configuration {


    private float mMaxZoomInLevel = 5.0f;
    private float mTapZoomInLevel = 1.0f;
    /**
     * Has a getter but no setter in this class, so it stays 0.6 for every instance.
     */
    private float mFixedZoomInLevel = 0.6f;
    private boolean mUseEdgeBounce = false;
    private boolean mAllowRotate = false;
    private boolean mAllowZoom = true;
    private boolean mAllowPan = true;
    private boolean mFreeform = true;

    public boolean isPanAllowed() {
        return mAllowPan;
    }

    public boolean isRotateAllowed() {
        return mAllowRotate;
    }

    /**
     * Backed by mAllowZoom, so "scale" and "zoom" name the same flag.
     */
    public boolean isScaleAllowed() {
        return mAllowZoom;
    }

    public boolean isFreeformAllowed() {
        return mFreeform;
    }

    public float getMaxZoomInLevel() {
        return mMaxZoomInLevel;
    }

    public float getTapZoomInLevel() {
        return mTapZoomInLevel;
    }

    public float getFixedZoomInLevel() {
        return mFixedZoomInLevel;
    }

    public boolean getUseEdgeBounce() {
        return mUseEdgeBounce;
    }

    public void setPanAllowed(boolean allowPan) {
        mAllowPan = allowPan;
    }

    public void setRotateAllowed(boolean allowRotate) {
        mAllowRotate = allowRotate;
    }

    public void setScaleAllowed(boolean allowZoom) {
        mAllowZoom = allowZoom;
    }

    public void setFreeformAllowed(boolean freeform) {
        mFreeform = freeform;
    }

    public void setTapZoomInLevel(float tapZoomInLevel) {
        mTapZoomInLevel = tapZoomInLevel;
    }

    /**
     * Any float is stored as given, and nothing here relates it to the tap zoom level.
     */
    public void setMaxZoomInLevel(float maxZoomInLevel) {
        this.mMaxZoomInLevel = maxZoomInLevel;
    }

    public void setUseEdgeBounce(boolean useEdgeBounce) {
        this.mUseEdgeBounce = useEdgeBounce;
    }
}
