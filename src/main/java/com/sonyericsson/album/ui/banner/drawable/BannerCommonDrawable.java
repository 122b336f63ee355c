/*
 * Wraps a view drawable as a banner placed relative to its own size, with a close button that
 * fades it out. Tapping close runs fadeOut and tells the handler to disable the promo. fadeOut
 * adds a timed fade effect to the view and a counter. When that counter reaches zero, it cancels
 * the view's requests and removes the view from this wrapper, unless the wrapper is already
 * released. A flag makes fadeOut act only once.
 */
package com.sonyericsson.album.ui.banner.drawable;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.banner.BannerHandler;
import com.sonyericsson.album.ui.banner.drawable.effect.Effect;
import com.sonyericsson.album.ui.banner.drawable.effect.EffectCounter;
import com.sonyericsson.album.ui.banner.drawable.effect.FadeOutEffect;

/**
 * This banner is shared between all different kinds of banners. It handles
 * common features like fading out, taps etc.
 */
public class BannerCommonDrawable extends DrawableWrapper {

    /**
     * Length of the fade, passed to FadeOutEffect.
     */
    private static final int FADE_OUT_TIME = 300;

    protected final ViewDrawable mView;

    /**
     * Offsets as fractions of the banner's width and height, applied to the center in resize.
     */
    private final float mRelX;

    private final float mRelY;

    private boolean mIsRemoved;

    /**
     * Constructor.
     *
     * @param handler the banner handler.
     * @param x the x position
     * @param y the y position
     * @param view the view to be displayed
     */
    public BannerCommonDrawable(final BannerHandler handler, final float x,
            final float y, final ViewDrawable view) {
        super(view);
        mIsRemoved = false;
        mRelX = x;
        mRelY = y;
        mView = view;

        // The view's layout must contain close_button, or setFocusable throws on the null result.
        // Focus is turned off so the button does not take focus.
        View button = mView.getView().findViewById(R.id.close_button);
        button.setFocusable(false);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                fadeOut();
                handler.disablePromo();
            }
        });
    }

    /**
     * Fade out the promo
     */
    public void fadeOut() {
        if (!mIsRemoved) {
            // Set before the effects are built, so a second call, such as a repeated tap, does
            // nothing.
            mIsRemoved = true;
            Effect fadeOutEffect = new FadeOutEffect(mView, BannerCommonDrawable.FADE_OUT_TIME);
            mView.addEffect(fadeOutEffect);
            Effect onFadeOut = new EffectCounter() {

                @Override
                public void onCountDown(final int level) {
                    // The cleanup runs only when the count reaches 0.
                    if (level == 0) {
                        mView.cancelRequests();
                        // The view is removed only if this wrapper has not been released in the
                        // meantime.
                        if (!BannerCommonDrawable.this.isReleased()) {
                            BannerCommonDrawable.this.removeChild(mView);
                        }
                    }
                }
            };
            // The counter is attached as a dependent before onLoad is called on the fade.
            fadeOutEffect.addDependent(onFadeOut);
            fadeOutEffect.onLoad();
            // Clearing the listener stops further taps from calling disablePromo again.
            mView.getView().findViewById(R.id.close_button).setOnClickListener(null);
        }
    }

    /**
     * Resize the banner
     */
    @Override
    public void resize(final float centerX, final float centerY, final float z, final float width,
            final float height, final float previousWidth, final float previousHeight) {
        // Example: width 200 and mRelX 0.25 move the center right by 50, while height 100 and
        // mRelY -0.5 move it by -50.
        float offsetX = width * mRelX;
        float offsetY = height * mRelY;
        super.resize(centerX + offsetX, centerY + offsetY, z, width, height, previousWidth,
                previousHeight);
    }
}
