package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * Effect that fades in/out with respect to the position of the card layer.
 */
public class FadeScrollEffect extends AbstractEffect {

    /** The name of this effect. **/
    public static final String NAME = FadeScrollEffect.class.getSimpleName();

    private boolean mIsLoaded;

    /**
     * @param toolbox toolbox.
     */
    public FadeScrollEffect(EffectToolBox toolbox) {
        super(NAME, toolbox);
    }

    /**
     * @param name name.
     * @param toolbox toolbox.
     */
    public FadeScrollEffect(String name, EffectToolBox toolbox) {
        super(name, toolbox);
    }

    @Override
    public void onLoad() {
        // A dependent stays unloaded until the effect it depends on finishes; otherwise it is
        // ready at onLoad.
        if (!mIsDependent) {
            mIsLoaded = true;
        }
    }

    @Override
    public void onNotifyDependent() {
        if (mIsDependent) {
            mIsLoaded = true;
        }
    }

    /**
     * Until loaded, moves leave alpha alone, so a running fade keeps control.
     */
    @Override
    public void onMove(float posX, float posY, float posZ) {
        if (mIsLoaded) {
            updateAlpha(getScrollBasedAlpha());
        }
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Called from the layer's setTransparency, which then scales the alpha it sets here.
     */
    @Override
    public void update() {
        if (mIsLoaded) {
            updateAlpha(getScrollBasedAlpha());
        }
    }

}
