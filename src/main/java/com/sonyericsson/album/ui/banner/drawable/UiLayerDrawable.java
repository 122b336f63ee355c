package com.sonyericsson.album.ui.banner.drawable;

import android.graphics.RectF;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.ui.banner.drawable.effect.Effect;
import com.sonyericsson.album.ui.banner.drawable.effect.EffectToolBox;
import com.sonyericsson.album.ui.banner.drawable.effect.EffectUtil;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiGeometry;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main class of the Drawable-system. A Layer is represented by a geometry (UiGeometry) and a material
 * (UiMaterial). The material holds the actual visual information that will be used to paint the layer. UiLayerDrawable
 * implements most of the needed functions.
 */
public class UiLayerDrawable extends UiDrawable implements UiMaterial.Listener, EffectToolBox {
    /**
     * Layer type, fixed at construction and returned by getType.
     */
    private final Type mType;
    private final UiGeometry mGeom;
    private final UiMaterial mMaterial;
    private float mScreenWidth;
    private float mScreenHeight;
    private float mScrollPosition;
    private LoadListener mListener;
    /**
     * Set by the first of startEffects or onMaterialLoaded, whichever comes first; the second of
     * the two starts the effects.
     */
    private boolean mIsReady;
    /**
     * Keeps onLoadEffects to a single run, however often either trigger fires again.
     */
    private boolean mEffectsStarted;
    private final List<Effect> mEffects = new ArrayList<Effect>();

    private boolean mSupportsHighlight;

    private final EffectUtil mEffectUtils;

    /**
     * @param type The type (group) of the drawable.
     * @param geom The geometry controlling the layout.
     * @param material The material holding the image data.
     * @param stuff The DefaultStuff.
     */
    public UiLayerDrawable(Type type, UiGeometry geom, UiMaterial material, DefaultStuff stuff) {
        super();
        mType = type;
        // Passes this before mGeom and mMaterial are assigned; the EffectUtil constructor only
        // stores the toolbox.
        mEffectUtils = new EffectUtil(this, stuff);
        mGeom = geom;
        mMaterial = material;
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public void startEffects() {
        startEffectsWhenReady();
    }

    @Override
    public RectF getRect() {
        return mGeom.getVisualRect();
    }

    @Override
    public void resize(float l, float t, float r, float b, float depth, final float screenWidth,
            final float screenHeight) {
        // Screen size is stored before layoutEffects so effects that read getScreenOrientation
        // during layout see the new size.
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mGeom.resize(l, t, r, b, depth);
        // Runs after the geometry resize so effects lay out against the updated rects.
        layoutEffects();
    }

    @Override
    public void resizeGeometry(float l, float t, float r, float b, float depth, final float screenWidth,
            final float screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mGeom.resizeWithoutAdjustSize(l, t, r, b, depth);
        layoutEffects();
    }

    @Override
    public void load(LoadListener listener) {
        mListener = listener;
        mMaterial.load(this);
    }

    @Override
    public void release() {
        // Pending material requests are cancelled before the base release; the material itself is
        // released only by releaseDrawable.
        mMaterial.cancelRequests();
        super.release();
    }

    @Override
    public void releaseDrawable() {
        mMaterial.release();
    }

    @Override
    public void onMaterialLoaded(UiMaterial material) {
        // sort children
        removeChild(mGeom);
        // Removing first means the geometry is added only once, even when the material reloads.
        addChild(mGeom);
        // attach the material
        mGeom.attach(material);

        // fill in sizes
        mGeom.adjustSizeToMaterial();

        // effects only start on the second call, once both load and startEffects have happened
        startEffectsWhenReady();

        // load may have been given a null listener, or may not have been called at all.
        if (mListener != null) {
            mListener.onLoaded(this);
        }
    }

    @Override
    public void cancelRequests() {
        mMaterial.cancelRequests();
    }

    @Override
    public void move(float posX, float posY, float posZ) {
        // Only Y is kept as the scroll position. It is stored before the effects are told, so
        // effects calling getScrollPosition during onMove read the new value.
        mScrollPosition = posY;
        onMoveEffects(posX, posY, posZ);
    }

    // EFFECT TOOLBOX
    @Override
    public UiMaterial getMaterial() {
        return mMaterial;
    }

    @Override
    public ScreenOrientation getScreenOrientation() {
        // Equal sizes count as portrait. So do 0 by 0 before the first resize.
        return mScreenWidth > mScreenHeight ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
    }

    @Override
    public RectF getVisualRect() {
        return mGeom != null ? mGeom.getVisualRect() : null;
    }

    @Override
    public RectF getAssignedRect() {
        return mGeom != null ? mGeom.getAssignedRect() : null;
    }

    @Override
    public UiGeometry getUiGeometry() {
        return mGeom;
    }

    @Override
    public EffectUtil getEffectUtil() {
        return mEffectUtils;
    }

    @Override
    public Effect getEffect(String name) {
        // A null name, or no match, returns null. When names repeat, the first effect added wins.
        // Effects whose getName is null, such as EffectCounter, can never be found here.
        if (name != null) {
            for (Effect effect : mEffects) {
                if (name.equals(effect.getName())) {
                    return effect;
                }
            }
        }
        return null;
    }

    @Override
    public float getScrollPosition() {
        return mScrollPosition;
    }

    // TRANSPARENCY
    @Override
    public void setTransparency(float factor) {
        // If any effect is not yet loaded, the whole call is skipped, alpha scaling included. An
        // empty list goes straight through.
        for (Effect effect : mEffects) {
            if (!effect.isLoaded()) {
                return;
            }
        }

        for (Effect effect : mEffects) {
            effect.update();
        }
        // Scales the current alpha, so calls compound: alpha 0.8 with factor 0.5 gives 0.4, and a
        // second call gives 0.2.
        float alpha = mMaterial.getAlpha();
        mMaterial.setAlpha(alpha * factor);
    }

    /**
     * Adds an effect to this drawable.
     * @param effect The effect to be added
     */
    public void addEffect(Effect effect) {
        // Duplicates, judged by equals, are ignored, so each effect gets each callback once.
        if (!mEffects.contains(effect)) {
            mEffects.add(effect);
        }
    }

    /**
     * Removes an effect from this drawable.
     * @param effect The effect to be removed
     */
    public void removeEffect(Effect effect) {
        // disable is called only when the effect was actually in the list.
        if (mEffects.remove(effect)) {
            // Disable
            effect.disable();
        }
    }

    /**
     * Use this method in order to show/hide the highlighting of this layer.
     * @param showHighlighting showHighlighting whether this layer should have the GL focusMask applied or not.
     */
    public void setSupportsHighlight(boolean showHighlighting) {
        mSupportsHighlight = showHighlighting;
    }

    public boolean supportsHighlight() {
        return mSupportsHighlight;
    }

    /**
     * For more info on the color tint, look at {@link UiMaterial}.
     * @param layerR the red value
     * @param layerG the green value
     * @param layerB the blue value
     * @param layerA the alpha value
     */
    public void setColorTint(float layerR, float layerG, float layerB, float layerA) {
        mMaterial.setColorTint(layerR, layerG, layerB, layerA);
    }

    /**
     * mEffectUtils always gets the callback before the added effects, which follow in insertion
     * order.
     */
    private void layoutEffects() {
        mEffectUtils.layout();
        for (Effect effect : mEffects) {
            effect.layout();
        }
    }

    private void onLoadEffects() {
        mEffectUtils.onLoad();
        for (Effect effect : mEffects) {
            effect.onLoad();
        }
    }


    private void onMoveEffects(float posX, float posY, float posZ) {
        mEffectUtils.onMove(posX, posY, posZ);
        for (Effect effect : mEffects) {
            effect.onMove(posX, posY, posZ);
        }

    }

    /**
     * First call only marks ready; the second starts the effects; later calls do nothing.
     */
    private void startEffectsWhenReady() {
        if (mIsReady) {
            if (!mEffectsStarted) {
                onLoadEffects();
                mEffectsStarted = true;
            }
        } else {
            mIsReady = true;
        }
    }

    @Override
    public FlowControl getFlowControl() {
        FlowControl flowControl = mMaterial.getFlowControl();
        return flowControl != null ? flowControl : null;
    }
}
