/*
 * Base class for effects. It stores the name and toolbox, and keeps a list of dependent effects.
 * Lifecycle hooks default to doing nothing, so a subclass overrides only the ones it needs. Adding
 * a dependent flags it as dependent. A subclass calls notifyDependents when it is done, for
 * example at the end of an animation, and that calls onNotifyDependent on each registered
 * dependent.
 */
package com.sonyericsson.album.ui.banner.drawable.effect;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for effects applied to a drawable.
 */
public abstract class AbstractEffect implements Effect {

    private final List<Effect> mDependents = new ArrayList<Effect>();
    protected boolean mIsDependent;
    protected EffectToolBox mToolBox;

    private final String mName;

    /**
     * @param name name
     * @param toolbox toolbox
     */
    public AbstractEffect(String name, EffectToolBox toolbox) {
        super();
        mName = name;
        mToolBox = toolbox;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void addDependent(Effect effect) {
        // Duplicates are skipped, so each distinct dependent is flagged once and notified once per
        // notifyDependents call.
        if (!mDependents.contains(effect)) {
            effect.setIsDependent(true);
            mDependents.add(effect);
        }
    }

    @Override
    public void setIsDependent(boolean isDependent) {
        mIsDependent = isDependent;
    }

    @Override
    public boolean isDependent() {
        return mIsDependent;
    }

    protected void notifyDependents() {
        for (Effect dep : mDependents) {
            dep.onNotifyDependent();
        }
    }

    @Override
    public void disable() {
        //default implementation does nothing
    }

    /**
     * The result is 1 minus the scroll position over the top-to-grid distance. For example, scroll
     * 0 gives 1, and scroll 50 with topToGrid 200 gives 0.75. The result is not clamped, so it
     * goes below 0 past the grid.
     */
    protected float getScrollBasedAlpha() {
        float topToGrid = mToolBox.getEffectUtil().getTopToGrid();
        return 1f - (mToolBox.getScrollPosition() / topToGrid);
    }

    protected void updateAlpha(float alpha) {
        mToolBox.getMaterial().setAlpha(alpha);
    }

    @Override
    public abstract boolean isLoaded();

    @Override
    public void layout() {
        // Override layout to do anything
    }

    @Override
    public void update() {
        // Override update to do anything
    }

    @Override
    public void onLoad() {
        // Override onLoad to do anything
    }

    @Override
    public void onMove(float posX, float posY, float posZ) {
        // Override to do anything
    }

    @Override
    public void onNotifyDependent() {
        // Override
    }

}
