/*
 * Wraps an AppCompat activity's support action bar and the toolbar views around it, keeping a
 * background view sized to the action bar plus the status bar, and driving fades, elevation and
 * shadow. The constructor looks up the toolbar wrapper, toolbar and background views, sizes them
 * once, and registers a layout listener on the root view so the background is resized on each
 * layout; onConfigurationChanged and onMultiWindowModeChanged repeat that sizing. Show and hide go
 * through an inner controller that fades the toolbar view and then hides the bar and wrapper.
 * Background alpha and shadow calls adjust the wrapper's Z and translationZ on Lollipop and later,
 * and static helpers act on any activity through IActionBarWrapperAccessible or the activity's own
 * action bar.
 */
package com.sonyericsson.album.video.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.common.util.BarSizeUtil;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.widget.SystemUiVisibilitySetter;

/**
 * Activity の ActionBar(Toolbar) を操作するためのラッパー.
 */
public class ActionBarWrapper {

    /**
     * ActionBarWrapper を取得できるインターフェイス｡
     */
    public interface IActionBarWrapperAccessible {
        /**
         * ActionBarWrapper を取得します｡
         *
         * @return ActionBarWrapper
         */
        ActionBarWrapper getActionBarWrapper();
    }

    /**
     * Gets {@link ActionBarWrapper}.
     *
     * @param obj {@link Object} that wraps an {@link ActionBarWrapper} object.
     * @return {@link ActionBarWrapper} object See {@link IActionBarWrapperAccessible}.
     */
    public static ActionBarWrapper get(final Object obj) {
        // Returns null for null or for any object that does not implement
        // IActionBarWrapperAccessible; the static show and hide use this lookup.
        if (obj instanceof IActionBarWrapperAccessible) {
            return ((IActionBarWrapperAccessible) obj).getActionBarWrapper();
        }
        return null;
    }

    /**
     * Duration in milliseconds shared by the toolbar fade and the animated shadow elevation.
     */
    private static final int ACTION_BAR_FADE_ANIM_DURATION = 175;

    private final Context mContext;
    private final Activity mActivity;
    private final int mRootViewId;

    private final ActionBar mActionBar;

    /**
     * Primary colour for the current light or dark theme, applied to the background by
     * showBackgroundColorWithoutAnimation.
     */
    private final int mHeaderColor;

    /**
     * Action bar height.
     */
    public static int getActionBarHeight(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("null context is not allowed");
        }
        // Stays 0 when the theme does not resolve actionBarSize, so the toolbar is then sized to 0
        // and the background to the status bar height alone.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            // The dimension is read through its resource id in whole pixels for the current
            // configuration; the sizing methods call this each time rather than caching the value.
            actionBarHeight = context.getResources().getDimensionPixelSize(
                    tv.resourceId);
        }
        return actionBarHeight;
    }

    /**
     * Pixel elevation from resources: the full Z of the shadow, the translationZ at alpha 1, and
     * the margin of the outline rectangle.
     */
    private final int mDefaultAppBarElevation;

    private final ViewColorAlphaAnimController mBgAlphaAnimController;
    private final ActionBarVisibilityController mActionBarVisController;
    private final View mWrapperView;

    /**
     * Set by showBackgroundColorWithoutAnimation; while it is false, setActionBarElevation leaves
     * translationZ unchanged.
     */
    private boolean mIsEnableActionBarShadow;

    /**
     * コンストラクタ.
     * @param activity 属しているアクティビティ
     * @param rootViewId ルートのviewId
     */
    public ActionBarWrapper(final Activity activity, final int rootViewId) {
        // Passes 0 as the title style id, which resizeActionBar treats as keeping the toolbar's
        // own title appearance.
        this(activity, rootViewId, 0);
    }

    /**
     * コンストラクタ.
     * @param activity 属しているアクティビティ
     * @param rootViewId ルートのviewId
     * @param titleTextStyleId Tiltle支援文字のスタイルID
     */
    public ActionBarWrapper(final Activity activity, final int rootViewId, final int titleTextStyleId) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mRootViewId = rootViewId;
        View v = activity.findViewById(mRootViewId);
        if (v != null) {
            // Keeps the background height in step on every layout of the root view; nothing is
            // registered if the root id is not found.
            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    adjustBackgroundViewSize();
                }
            });
        }
        mDefaultAppBarElevation = activity.getResources().getDimensionPixelSize(R.dimen.action_bar_elevation);
        // init actionBar
        mWrapperView = activity.findViewById(R.id.toolbar_wrapper);
        // mTransparentSolidDrawable is declared below the constructor, but field initializers run
        // before this body, so it already exists here.
        mTransparentSolidDrawable.setSolid();
        mWrapperView.setBackground(mTransparentSolidDrawable);
        // The application must implement IThemeManagerAccessor; the theme chooses the light or
        // dark primary colour.
        boolean isLight = IThemeManager.AppTheme.LIGHT.equals(
                ((IThemeManagerAccessor) activity.getApplication()).getThemeManager().getTheme());
        int drawableId =
                isLight ? R.color.material_primary_light : R.color.material_primary_dark;
        // Outline providers exist only from Lollipop on, so older devices keep the default
        // outline.
        if (DeviceProperty.isLollipopOrLater()) {
            setOutlineProvider();
        }
        mHeaderColor = ResourceUtils.getColor(activity, drawableId);
        mActionBarView = mActivity.findViewById(R.id.toolbar);
        mBackgroundView = mWrapperView.findViewById(R.id.toolbar_background);
        mTitleTextStyleId = titleTextStyleId;
        // Remembered so onConfigurationChanged resizes only when the orientation actually changes.
        mOrientation = mActivity.getResources().getConfiguration().orientation;
        mActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        mStatusBarOverlayColor = ResourceUtils.getColor(mActivity, R.color.status_bar_overlay_color);
        // Both sizing steps read mActionBarView, mBackgroundView and mTitleTextStyleId, so they
        // must run after those fields are assigned.
        adjustBackgroundViewSize();
        resizeActionBar();
        // Without a background view there is nothing to animate, so the controller stays null and
        // each user checks for that.
        if (mBackgroundView != null) {
            mBgAlphaAnimController = new ViewColorAlphaAnimController(mBackgroundView);
        } else {
            mBgAlphaAnimController = null;
        }
        mActionBarVisController = new ActionBarVisibilityController();
    }


    private final TransparentSolidDrawable mTransparentSolidDrawable = new TransparentSolidDrawable();

    private int mOrientation;

    /**
     * 画面の回転時に呼び出して下さい｡
     * @param newConfig newConfig
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        // Other configuration changes are ignored; without a toolbar view the stored orientation
        // is not updated either.
        if (mActionBarView != null && mOrientation != newConfig.orientation) {
            adjustBackgroundViewSize();
            resizeActionBar();
            mOrientation = newConfig.orientation;
        }
    }

    public void setTitle(final CharSequence title) {
        mActionBar.setTitle(title);
    }

    public void setTitle(final int titleResId) {
        mActionBar.setTitle(titleResId);
    }

    public CharSequence getTitle() {
        return mActionBar.getTitle();
    }

    /**
     * A null drawable selects a back icon by theme, ic_ab_back_bk for the light theme and
     * ic_ab_back otherwise. Auto-mirroring flips it for right-to-left layouts, and the content
     * description is applied even when no drawable could be loaded.
     */
    public void setHomeAsUpIndicatorResource(final Drawable drawable, final CharSequence contentDescription) {
        Drawable actualDrawable;
        if (drawable == null) {
            int resId;
            if (IThemeManager.AppTheme.LIGHT.equals(
                    ((IThemeManagerAccessor) mActivity.getApplication()).getThemeManager().getTheme())) {
                resId = R.drawable.ic_ab_back_bk;
            } else {
                resId = R.drawable.ic_ab_back;
            }
            actualDrawable = ResourceUtils.getDrawable(mActivity, resId);
        } else {
            actualDrawable = drawable;
        }
        if (actualDrawable != null) {
            actualDrawable.setAutoMirrored(true);
            mActionBar.setHomeAsUpIndicator(actualDrawable);
        }
        mActionBar.setHomeActionContentDescription(contentDescription);
    }

    public void setDisplayHomeAsUpEnabled(final boolean showHomeAsUp) {
        // Only true is forwarded; false leaves the current setting as it is.
        if (showHomeAsUp) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean isShowing() {
        return mActionBarVisController.isShowing();
    }

    /**
     * Hides this Wrapper.
     */
    public void hide(final boolean animate) {
        mActionBarVisController.hide(animate);
    }

    /**
     * Show
     */
    public void show(final boolean animate) {
        mActionBarVisController.show(animate);
    }

    /**
     * ActionBarの背景の透明度を設定
     */
    public void setBackgroundColorAlpha(final float alpha) {
        // The background controller is cancelled before the alpha is set directly.
        if (mBackgroundView != null) {
            if (mBgAlphaAnimController != null) {
                mBgAlphaAnimController.cancel();
            }
            mBackgroundView.setAlpha(alpha);
        }
        // Elevation scales linearly with alpha: with an 8 px default, alpha 0.5 gives translationZ
        // 4 px and alpha 0 gives 0, applied only once the shadow flag is on.
        setActionBarElevation(mDefaultAppBarElevation * alpha);
    }

    public void setBackgroundDrawable(final Drawable drawable) {
        mActionBar.setBackgroundDrawable(drawable);
    }

    public void addOnMenuVisibilityListener(final ActionBar.OnMenuVisibilityListener listener) {
        mActionBar.addOnMenuVisibilityListener(listener);
    }

    public void removeOnMenuVisibilityListener(final ActionBar.OnMenuVisibilityListener listener) {
        mActionBar.removeOnMenuVisibilityListener(listener);
    }

    /**
     * アニメーションなしでActionBarの背景色を表示
     *
     * @param activity 対象のActivity
     */
    public void showBackgroundColorWithoutAnimation(final Activity activity) {
        if (mBgAlphaAnimController != null) {
            mBgAlphaAnimController.setColorAndAlphaAnim(true, mHeaderColor);
        }
        SystemUiVisibilitySetter.setStatusBarAndNavigationBarColor(
                activity, mStatusBarOverlayColor, 0);
        // The flag must be set before setBackgroundColorAlpha below, otherwise
        // setActionBarElevation would skip the translationZ update.
        mIsEnableActionBarShadow = true;
        setActionBarShadow(mIsEnableActionBarShadow, false);
        // Full alpha also sets translationZ to the full default elevation.
        setBackgroundColorAlpha(1.0f);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setActionBarShadow(boolean visible, boolean showAnim) {
        if (!DeviceProperty.isLollipopOrLater()) {
            return;
        }
        if (visible) {
            ViewPropertyAnimator animator = mWrapperView.animate();
            if (showAnim && animator != null) {
                animator.z(mDefaultAppBarElevation);
                animator.setDuration(ACTION_BAR_FADE_ANIM_DURATION);
                animator.start();
            } else {
                mWrapperView.setZ(mDefaultAppBarElevation);
            }
        } else {
            mWrapperView.setZ(0.0f);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setActionBarElevation(float elevation) {
        if (!DeviceProperty.isLollipopOrLater()) {
            return;
        }
        if (mIsEnableActionBarShadow) {
            mWrapperView.setTranslationZ(elevation);
        }
    }

    private final View mBackgroundView;
    private final int mTitleTextStyleId;

    private final int mStatusBarOverlayColor;
    /**
     * The toolbar view; resizing and the visibility controller both act on it.
     */
    private final View mActionBarView;

    private void resizeActionBar() {
        // Only a support Toolbar offers the title appearance call used below, so other view types
        // are left unsized.
        if (!(mActionBarView instanceof Toolbar)) {
            return;
        }
        Toolbar actionBarView = (Toolbar) mActionBarView;

        // Title style change
        if (0 < mTitleTextStyleId) {
            // A positive style id replaces the title appearance; 0 keeps the one from the layout.
            actionBarView.setTitleTextAppearance(mContext, mTitleTextStyleId);
        }

        // ToolBar resize
        int actionBarHeight = getActionBarHeight(mContext);
        // The layout params are edited in place and reassigned so the new height takes effect, and
        // the minimum height is set to the same themed value.
        ViewGroup.LayoutParams params = actionBarView.getLayoutParams();
        params.height = actionBarHeight;

        // Side padding is refreshed for the navigation bar on each resize, as
        // updateHorizontalPaddingForNavibar also does on demand.
        WindowUtils.adjustHorizontalPaddingForNavibar(mWrapperView, mActivity);
        actionBarView.setLayoutParams(params);
        actionBarView.setMinimumHeight(actionBarHeight);
        actionBarView.requestLayout();

        // background resize
        if (mBackgroundView != null) {
            // The background's height was already set by adjustBackgroundViewSize; this only
            // requests a new layout pass for it.
            mBackgroundView.requestLayout();
        }
    }

    /**
     * ナビゲーションバーに合わせて水平方向のパディングを更新する.
     */
    public void updateHorizontalPaddingForNavibar() {
        WindowUtils.adjustHorizontalPaddingForNavibar(mWrapperView, mActivity);
    }

    private void adjustBackgroundViewSize() {
        if (mBackgroundView != null) {
            // backgroundViewとactionbarのレイアウトを合わせる
            ViewGroup.LayoutParams bgLayoutParams = mBackgroundView.getLayoutParams();
            if (bgLayoutParams != null) {
                // In multi-window mode the status bar height is left out. Example: a 168 px action
                // bar and a 72 px status bar give 240 px full screen and 168 px in multi-window.
                int height = MultiWindowUtil.isInMultiWindowMode(mActivity) ? 0 :
                        BarSizeUtil.getStatusBarHeight(mActivity);
                int toolbarContentHeight = getActionBarHeight(mContext);
                int adjust = toolbarContentHeight + height;
                // Writing only on a difference avoids requesting another layout each time the root
                // view's layout listener calls this.
                if (bgLayoutParams.height != adjust) {
                    bgLayoutParams.height = adjust;
                    mBackgroundView.setLayoutParams(bgLayoutParams);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setOutlineProvider() {
        ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rectangle runs from left minus elevation, from minus the wrapper's Y minus
                // elevation at the top, to right plus elevation, down to the view's bottom.
                // Example: elevation 8, Y 0, left 0, right 1080, bottom 240 gives (-8, -8, 1088,
                // 240).
                outline.setRect(view.getLeft() - mDefaultAppBarElevation,
                        0 - (int) mWrapperView.getY() - mDefaultAppBarElevation, view.getRight()
                                + mDefaultAppBarElevation,
                        view.getBottom());
            }
        };
        mWrapperView.setOutlineProvider(outlineProvider);
    }

    /**
     * Show ActionBar
     *
     * @param activity {@link Activity} that has action bar.
     */
    public static void show(final Activity activity) {
        // Null is rejected at once. A wrapper found through IActionBarWrapperAccessible is shown
        // without animation, which also restores the wrapper view and alpha; otherwise an
        // AppCompat activity's support bar is shown directly.
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }

        ActionBarWrapper wrapper = get(activity);
        if (wrapper != null) {
            wrapper.show(false);
        } else if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.show();
            }
        }
    }

    /**
     * Hide ActionBar
     *
     * @param activity {@link Activity} that has action bar.
     */
    public static void hide(final Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }

        // Checks AppCompatActivity before any wrapper, the reverse order of show, so the wrapper
        // path is reached only for other activities.
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        } else {
            ActionBarWrapper wrapper = get(activity);
            if (wrapper != null) {
                wrapper.hide(false);
            }
        }
    }

    /**
     * Set Title
     *
     * @param activity {@link Activity} that has action bar.
     * @param resId    Resource ID
     */
    public static void setTitle(final Activity activity, final int resId) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }

        // Uses the support bar for AppCompat activities and the platform action bar otherwise; a
        // missing bar makes this a no-op.
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(resId);
            }
        } else {
            android.app.ActionBar ab = activity.getActionBar();
            if (ab != null) {
                ab.setTitle(resId);
            }
        }
    }

    /**
     * Set Title
     *
     * @param activity {@link Activity} that has action bar.
     * @param title    Text
     */
    public static void setTitle(final Activity activity, final String title) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }

        // Same dispatch as the resource-id version, with a text title.
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }
        } else {
            android.app.ActionBar ab = activity.getActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }
        }
    }

    /**
     * Entering or leaving multi-window changes whether the status bar height is counted, so the
     * background and toolbar are resized again.
     */
    public void onMultiWindowModeChanged() {
        if (mActionBarView != null) {
            adjustBackgroundViewSize();
            resizeActionBar();
        }
    }

    /**
     * ActionBarの表示制御を担うクラス
     */
    private class ActionBarVisibilityController {
        /**
         * Shared final step of hide, hiding the support bar and removing the wrapper from layout;
         * run directly when hiding without animation, or after the fade otherwise.
         */
        private final Runnable mHideEndAction = new Runnable() {
            @Override
            public void run() {
                mActionBar.hide();
                mWrapperView.setVisibility(View.GONE);
            }
        };

        /**
         * 表示状態
         */
        private boolean mIsShowing = true;

        /**
         * Show
         */
        void show(final boolean animate) {
            // A cancelled ViewPropertyAnimator does not run its end action, so cancelling here
            // stops an earlier hide from hiding the bar after this show.
            mActionBarView.animate().cancel();

            mWrapperView.setVisibility(View.VISIBLE);
            mActionBar.show();
            if (!animate) {
                mActionBarView.setAlpha(1.0f);
                mIsShowing = true;
                return;
            }
            // Fades alpha to 1 over 175 ms, starting from whatever value an interrupted hide left.
            mActionBarView.animate()
                          .alpha(1.0f)
                          .setDuration(ACTION_BAR_FADE_ANIM_DURATION)
                          .start();
            // The state turns true as soon as the fade starts, not when it ends.
            mIsShowing = true;
        }

        /**
         * Hides this Wrapper.
         */
        void hide(final boolean animate) {
            // Any running show fade is cancelled so it does not compete with this one.
            mActionBarView.animate().cancel();
            if (!animate) {
                // Without animation the bar and wrapper are hidden at once and alpha is left
                // unchanged; show resets it to 1.
                mHideEndAction.run();
                mIsShowing = false;
                return;
            }
            mActionBarView.animate()
                          .alpha(0.0f)
                          .setDuration(ACTION_BAR_FADE_ANIM_DURATION)
                          .withEndAction(mHideEndAction)
                          .start();
            // isShowing reports false from here on, even while the fade is still running.
            mIsShowing = false;
        }

        boolean isShowing() {
            return mIsShowing;
        }
    }
}
