package com.sonyericsson.album.ui.banner.drawable;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.banner.BannerHandler;

/**
 * Banner whose close button uses a listener given by the caller.
 */
public class BannerInfoDrawable extends BannerCommonDrawable {

    /**
     * Constructor.
     *
     * @param handler the banner handler.
     * @param x the x position
     * @param y the y position
     * @param view the view to be displayed
     * @param onClickListener onClickListener to be attached to the close button
     */
    public BannerInfoDrawable(final BannerHandler handler, final float x, final float y,
            final ViewDrawable view, final View.OnClickListener onClickListener) {
        super(handler, x, y, view);

        // Replaces the superclass listener, so closing neither fades out nor disables the promo
        // unless the given listener does.
        View button = mView.getView().findViewById(R.id.close_button);
        button.setFocusable(false);
        button.setOnClickListener(onClickListener);
    }

}
