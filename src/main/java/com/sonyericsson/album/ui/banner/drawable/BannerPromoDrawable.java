package com.sonyericsson.album.ui.banner.drawable;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.banner.BannerHandler;

/**
 * Promo banner that fades out and disables the promo when closed.
 */
public class BannerPromoDrawable extends BannerCommonDrawable {

    /**
     * Constructor.
     *
     * @param handler the banner handler.
     * @param x the x position
     * @param y the y position
     * @param view the view to be displayed
     */
    public BannerPromoDrawable(final BannerHandler handler, final float x, final float y,
            final ViewDrawable view) {
        super(handler, x, y, view);

        // Sets the same fade-out then disable-promo behaviour that the superclass listener already
        // has.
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

}
