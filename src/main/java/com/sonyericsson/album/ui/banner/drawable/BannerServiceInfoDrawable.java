package com.sonyericsson.album.ui.banner.drawable;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.effect.Effect;
import com.sonyericsson.album.ui.banner.drawable.effect.EffectCounter;
import com.sonyericsson.album.ui.banner.drawable.effect.FadeOutEffect;

/**
 * Wrapper class for banner ViewDrawable. This class allows us to wrap text/button in viewdrawable.
 */
public class BannerServiceInfoDrawable extends DrawableWrapper {

    protected final ViewDrawable mView;
    private final DefaultStuff mDefaults;
    /**
     * Set when fadeOut begins and never reset, so the fade runs at most once per instance.
     */
    private boolean mIsRemoved;

    /**
     * Fade out time.
     */
    private static final int FADE_OUT_TIME = 500;
    /**
     * Small z translation applied in moveInfoView on top of the computed x and y.
     */
    private static final float LAYOUT_Z_POSITION = 0.001f;

    /**
     * Wrapper class for banner ViewDrawable.
     *
     * @param defaults Default class for BannerDrawable
     * @param viewDrawable Banner Textview drawable
     * @param clickListener Button click listener of banner service info
     */
    public BannerServiceInfoDrawable(DefaultStuff defaults, ViewDrawable viewDrawable,
            View.OnClickListener clickListener) {
        super(viewDrawable);
        mView = viewDrawable;
        mDefaults = defaults;
        // The layout must contain close_button and info_text. Otherwise findViewById returns null
        // and this constructor throws NullPointerException.
        View buttons = mView.getView().findViewById(R.id.close_button);
        buttons.setFocusable(false);
        buttons.setOnClickListener(clickListener);
        // set tooltip description text
        TextView tv = (TextView)mView.getView().findViewById(R.id.info_text);
        // The header string is formatted with the slideshow name string as its argument.
        Resources res = defaults.mAndroidContext.getResources();
        tv.setText(res.getString(R.string.album_tooptip_header_slideshow_setting_txt,
                res.getString(R.string.album_name_header_slideshow_txt)));
    }

    /**
     * Fade out the item with a {@link FadeOutEffect}.
     */
    public void fadeOut() {
        if (!mIsRemoved) { // check to avoid effect to be started multiple times.
            mIsRemoved = true;
            Effect fadeOutEffect = new FadeOutEffect(mView, FADE_OUT_TIME);
            mView.addEffect(fadeOutEffect);
            // Runs when the effect has counted down to zero remaining. It cancels pending
            // requests, then detaches the view unless this wrapper is already released.
            fadeOutEffect.addDependent(new EffectCounter() {
                @Override
                public void onCountDown(int remaining) {
                    if (remaining == 0) {
                        mView.cancelRequests();
                        // remove the view unless this drawable has already been released
                        if (!isReleased()) {
                            removeChild(mView);
                        }
                    }
                }
            });
            // The dependent is registered before onLoad, so it is already attached when the effect
            // starts.
            fadeOutEffect.onLoad();
            // make the button non-clickable while the view is fading out
            View buttons = mView.getView().findViewById(R.id.close_button);
            // Clears the close listener so clicks during the fade do not reach it again.
            buttons.setOnClickListener(null);

            // make the view unable to long-click while the view is fading out
            mView.getView().setOnLongClickListener(null);
        }
    }

    /**
     * Resize the ViewDrawable keeping track of cursor.
     *
     * @param xPos in GL space
     * @param yPos in GL space
     * @param zPos in GL space
     * @param xCursor in GL space
     * @param yCursor in GL space
     * @param zCursor in GL space
     * @param gridHeightGL in GL space
     */
    @Override
    public void resize(float xPos, float yPos, float zPos, float xCursor, float yCursor,
            float zCursor, float gridHeightGL) {
        super.resize(xPos, yPos, zPos, xCursor, yCursor, zCursor, gridHeightGL);
        // Runs after the layers are resized so the info view is placed for the current grid
        // height.
        moveInfoView(gridHeightGL);
    }

    /**
     * Function to move viewdrawable to the position of banner info text.
     *
     * @param gridHeightGL in GL space
     */
    public void moveInfoView(float gridHeightGL) {
        // Half the grid height below the center. For example, gridHeightGL 2.0 gives -1.0.
        float bannerCenterYGL = -0.5f * gridHeightGL;
        // The view height in pixels converted to GL units.
        float panelDropHeightGL =
                (mView.getView().getHeight()) * mDefaults.mLayoutSettings.mPxToGLRatio;
        float totalY = bannerCenterYGL + panelDropHeightGL;
        // Half the horizontal space left after the navigation bar and the view itself. Math.abs
        // counts a negative adjustment as width. For example, a 1080 px surface, a 0 px bar, a 480
        // px view and a ratio of 0.002 give (1080 - 0 - 480) * 0.002 * 0.5 = 0.6.
        float totalX = (mDefaults.mLayoutSettings.mPXSurfaceWidth
                - Math.abs(mDefaults.mLayoutSettings.getAdjustHorizontalNavigationBarWidth())
                - mView.getView().getWidth())
                * mDefaults.mLayoutSettings.mPxToGLRatio * 0.5f;
        // setIdentity discards the previous transform, so repeated calls never accumulate
        // translation.
        getTransform().setIdentity().translate(totalX, totalY, LAYOUT_Z_POSITION);
    }
}
