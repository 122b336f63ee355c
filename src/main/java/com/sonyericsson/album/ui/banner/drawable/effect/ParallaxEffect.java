package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * Effect that translates the drawable's geometry in proportion to the scroll position.
 */
public class ParallaxEffect extends AbstractEffect {

    private static final String NAME = ParallaxEffect.class.getSimpleName();

    private boolean mIsLoaded;
    private float mParallaxOffset;

    /**
     * Constructor.
     *
     * @param offset          offset.
     * @param toolbox The tool box.
     */
    public ParallaxEffect(float offset, EffectToolBox toolbox) {
        super(NAME, toolbox);
        mParallaxOffset = offset;
    }

    /**
     * Constructor.
     *
     * @param name            name.
     * @param offset          offset.
     * @param toolbox The tool box.
     */
    public ParallaxEffect(String name, float offset, EffectToolBox toolbox) {
        super(name, toolbox);
        mParallaxOffset = offset;
    }

    @Override
    public void onLoad() {
        mIsLoaded = true;
    }

    @Override
    public void disable() {
        // After disable the geometry moves one-to-one with posY.
        mParallaxOffset = 1;
    }

    @Override
    public void onMove(float posX, float posY, float posZ) {
        // Resetting to identity keeps translations from piling up, but it also drops any other
        // transform on the geometry. Offset 0.5 at posY 100 shifts by 50. This applies even before
        // onLoad.
        mToolBox.getUiGeometry().getTransform().setIdentity().translate(0f, mParallaxOffset * posY, 0f);
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }
}
