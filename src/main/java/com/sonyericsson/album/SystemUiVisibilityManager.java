/*
 * Controls how the status bar, the toolbar and the overlay view behind them look and when they
 * show. Show and hide calls fade the overlay and toolbar alpha with view animators and switch bars
 * through BarUtils. Colour-mode calls go through one dispatcher into per-mode helpers. Each helper
 * builds a single shared ValueAnimator, and that animator fades ColorDrawable alpha into the
 * overlay background and the window status bar colour. The dispatcher records current and previous
 * modes so that PREVIOUS_MODE can step back. After destroy() nulls the activity, no method that
 * reads it may be called.
 */
package com.sonyericsson.album;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.BarUtils;

/**
 * This class manages system ui visibility.
 */

public class SystemUiVisibilityManager {
    /**
     * Alpha value that the colour animator animates toward; 255 is fully opaque.
     */
    private static final int START_ALPHA = 255;
    private static final int DEFAULT_DURATION = 300;
    /**
     * Zero duration makes an animator jump straight to its end value, so a mode switch applies at
     * once with no visible fade.
     */
    private static final int NO_DURATION = 0;
    private final View mRootView;
    /**
     * Not final because destroy() clears it. Every colour and bar helper dereferences it, so calls
     * after destroy() fail.
     */
    private AppCompatActivity mActivity;
    private final View mToolbarView;
    private final ColorDrawable mPrimaryColor;
    private final ColorDrawable mPrimaryDarkColor;
    /**
     * Status bar colour used when fading into or out of PRIMARY_COLOR. It is chosen in the
     * constructor by API level.
     */
    private final ColorDrawable mStatusBarOverlayColor;
    private final ColorDrawable mOverlayColor;
    private final ColorDrawable mTransparentColor;
    private final ColorDrawable mAccentColor;
    private final ColorDrawable mAccentDarkColor;
    private final View mStatusBarOverlayView;
    /**
     * Read once at construction and never refreshed. It decides whether isTopBarsShowing also
     * checks the status bar.
     */
    private final boolean mIsStatusBarAvaible;

    /**
     * Gradient background for GRADIENT mode. It is built once by createGradientColor and shared by
     * every animator that fades it.
     */
    private Drawable mGradationDrawable;
    /**
     * The one live colour animator. Each new animator replaces it after the old one's update
     * listeners are removed, so only the newest animator writes colours.
     */
    private ValueAnimator mSystemColorAnimation;
    /**
     * Mode most recently recorded by setSystemUiColorMode. It stays null until the first recorded
     * switch, and it never holds PREVIOUS_MODE.
     */
    private ColorMode mCurrentColorMode;
    /**
     * Mode that was current before the last recorded switch. PREVIOUS_MODE reads it but does not
     * overwrite it.
     */
    private ColorMode mPreviousColorMode;


    /**
     * Constructor.
     * @param activity The activity.
     * @param rootView The root view.
     */
    public SystemUiVisibilityManager(@NonNull AppCompatActivity activity, @NonNull View rootView) {
        mActivity = activity;
        // Cached here, so a change in status bar availability after construction is not seen.
        mIsStatusBarAvaible = BarUtils.isStatusBarAvailable(mActivity);
        mRootView = rootView;
        mToolbarView = mRootView.findViewById(R.id.toolbar);
        int primaryExtColor;
        // Primary colour depends on the app theme. Light uses the light primary resource, and any
        // other theme uses the dark one.
        if (IThemeManager.AppTheme.LIGHT.equals(AlbumThemeManager
               .getAppTheme(mActivity.getApplicationContext()))) {
            primaryExtColor = mActivity.getResources().getColor(R.color.material_primary_color_light);
        } else {
            primaryExtColor = mActivity.getResources().getColor(R.color.material_primary_dark_color);
        }
        mPrimaryColor = new ColorDrawable(primaryExtColor);
        // primaryExtColor is reused as a scratch variable for each following colour, so each
        // drawable captures the value read just before it.
        primaryExtColor = mActivity.getResources().getColor(R.color.material_primary_dark);
        mPrimaryDarkColor = new ColorDrawable(primaryExtColor);
        // From API M the status bar colour for primary mode is the transparent resource. Below M
        // it is the overlay colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int transparentColor = mActivity.getResources().getColor(R.color.material_transparent_color);
            mStatusBarOverlayColor = new ColorDrawable(transparentColor);
        } else {
            int overlayColor = mActivity.getResources().getColor(R.color.status_bar_overlay_color);
            mStatusBarOverlayColor = new ColorDrawable(overlayColor);
        }
        primaryExtColor = mActivity.getResources().getColor(R.color.status_bar_overlay_color);
        mOverlayColor = new ColorDrawable(primaryExtColor);
        primaryExtColor = mActivity.getResources().getColor(R.color.material_transparent_color);
        mTransparentColor = new ColorDrawable(primaryExtColor);

        primaryExtColor = mActivity.getResources().getColor(R.color.material_accent);
        mAccentColor = new ColorDrawable(primaryExtColor);
        primaryExtColor = mActivity.getResources().getColor(R.color.accent_dark_color);
        mAccentDarkColor = new ColorDrawable(primaryExtColor);

        // The gradient drawable must exist before any colour mode is applied, because GRADIENT and
        // PREVIOUS_MODE animate it.
        createGradientColor();

        mStatusBarOverlayView = mRootView.findViewById(R.id.bar_layout);
        // Sizes the status bar background view to the device status bar height once, at
        // construction.
        adjustStatusBarOverlayViewSize(activity, rootView);
    }

    /**
     * Clear the corresponding bit of the system visibility.
     * @param view The view which system ui visibility to be changed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void clearSystemUiFlagLightStatusBar(@NonNull View view) {
        // Clears only the light-status-bar bit and keeps every other visibility flag. There is no
        // version check here, so callers must be on API M or later.
        view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void createGradientColor() {
        // Colours are resolved on every resize call, so a resize after a colour resource changes
        // picks up the new values.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                int startColor = ContextCompat.getColor(mActivity, R.color.status_and_action_bar_gradient_start_color);
                int boundaryColor = ContextCompat.getColor(mActivity, R.color.status_and_action_bar_gradient_boundary_color);
                int endColor = ContextCompat.getColor(mActivity, R.color.status_and_action_bar_gradient_end_color);
                double degree = 90;
                double theta = Math.toRadians(degree);
                // At 90 degrees cos is effectively zero, so the gradient runs straight down. For
                // example, with height 200 it goes from (0,0) to about (0,200), and the boundary
                // colour sits at y=160, which is 0.8 of the height.
                double x2 = Math.cos(theta) * width;
                double y2 = Math.sin(theta) * height;
                return new LinearGradient(0, 0, (float) x2, (float) y2,
                        new int[]{startColor, boundaryColor, endColor},
                        new float[]{0f, 0.8f, 1f},
                        Shader.TileMode.REPEAT);
            }
        };

        // A rectangular PaintDrawable drawn with the factory's shader. The shader is rebuilt from
        // the drawable's width and height whenever its size changes.
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(shaderFactory);
        mGradationDrawable = paintDrawable;
    }

    private void resetColorDrawables() {
        // Re-reads the dark primary and dark accent colours and restores dark primary to full
        // alpha. This undoes earlier alpha changes before updateSystemUiColorMode reapplies a
        // mode.
        mPrimaryDarkColor.setColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.material_primary_dark));
        mPrimaryDarkColor.setAlpha(255);
        mAccentDarkColor.setColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.accent_dark_color));
    }

    /**
     * Show topbar and navigation bar on the screen.
     * @param status Show status bar or not.
     * @param navigation Show navigation bar or not.
     */
    public void showSystemUi(boolean status, boolean navigation) {
        if (status) {
            // The status bar is enabled before the fade starts. invalidateOptionsMenu then asks
            // the activity to rebuild its toolbar menu.
            BarUtils.enableStatusBar(mActivity, mRootView);
            mActivity.invalidateOptionsMenu();
            // Views are set VISIBLE at animation start rather than end, so the fade from the
            // current alpha up to 1 can be seen. setListener replaces any listener left by an
            // earlier show or hide on the same view animator.
            mStatusBarOverlayView.animate().alpha(1f).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mStatusBarOverlayView.setVisibility(View.VISIBLE);
                }
            });
            mToolbarView.animate().alpha(1f).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mToolbarView.setVisibility(View.VISIBLE);
                }
            });
        }
        if (navigation) {
            // The navigation bar is handled separately from the status bar and toolbar, so callers
            // can show either group alone.
            BarUtils.showNavigationBar(mRootView);
        }
    }

    /**
     * Show navigation bar and hide topbar on the screen.
     */
    public void showNavigationBarAndHideTopBars() {
        // The fade-out runs only when the top bars are reported showing. The navigation bar is
        // shown in both cases.
        if (isTopBarsShowing()) {
            BarUtils.disableStatusBar(mActivity, mRootView);
            mStatusBarOverlayView.animate().alpha(0f).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The overlay becomes GONE and frees its layout space. The toolbar becomes
                    // INVISIBLE and keeps its space.
                    mStatusBarOverlayView.setVisibility(View.GONE);
                }
            });
            mToolbarView.animate().alpha(0f).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mToolbarView.setVisibility(View.INVISIBLE);
                }
            });
        }
        BarUtils.showNavigationBar(mRootView);
    }

    /**
     * Delete topbar and navigation bar from the screen.
     * @param status Delete status bar or not.
     * @param navigation Delete navigation bar or not.
     */
    public void hideSystemUi(boolean status, boolean navigation) {
        if (status) {
            // Same fade-out as showNavigationBarAndHideTopBars, but without the isTopBarsShowing
            // guard, so it runs even if the bars are already hidden.
            BarUtils.disableStatusBar(mActivity, mRootView);
            mStatusBarOverlayView.animate().alpha(0f).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusBarOverlayView.setVisibility(View.GONE);
                }
            });
            mToolbarView.animate().alpha(0f).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mToolbarView.setVisibility(View.INVISIBLE);
                }
            });
        }
        if (navigation) {
            // The flag passed to BarUtils is true only when the activity is in multi-window mode
            // and the app theme is light.
            boolean isMultiWindowMode = MultiWindowUtil.isInMultiWindowMode(mActivity) && isThemeLight();
            BarUtils.hideNavigationBar(mRootView, isMultiWindowMode);
        }
    }

    /**
     * Set status bar overlay visibility.
     * @param visibility To show status bar or not.
     */
    public void setStatusBarOverlayVisibility(boolean visibility) {
        // Null-safe, unlike the show and hide methods, which dereference the overlay view
        // directly. The change here is immediate, with no fade.
        if (mStatusBarOverlayView == null) {
            return;
        }
        mStatusBarOverlayView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Check if topbar is visible.
     * @return Topbar is visible or not.
     */
    public boolean isTopBarsShowing() {
        // Assumes the activity has a support action bar. A null action bar would throw here.
        boolean isActionBarShowing = mActivity.getSupportActionBar().isShowing();
        Window win = mActivity.getWindow();
        if (mIsStatusBarAvaible) {
            // The non-short-circuit & evaluates both sides. Both the action bar and the status bar
            // must be showing for a true result.
            return isActionBarShowing & BarUtils.isStatusBarEnabled(win, mRootView);
        }
        return isActionBarShowing;
    }

    /**
     * Check if nagigation bar is visible.
     * @return Nagigation bar is visible or not.
     */
    public boolean isNavigationBarShowing() {
        boolean isNavigationBarShowing = BarUtils.isNavigationBarVisible(mActivity.getWindow(), mRootView);
        return isNavigationBarShowing;
    }

    /**
     * Set the ui mode.
     * @param mode Ui mode.
     */
    public void setSystemUiColorMode(@NonNull ColorMode mode) {
        // Public switches never force. Only updateSystemUiColorMode passes forceUpdate=true, which
        // makes the helpers also write the non-animated status bar colour outside multi-window
        // mode.
        setSystemUiColorMode(mode, false);
    }


    private void setSystemUiColorMode(@NonNull ColorMode regionMode, boolean forceUpdate) {
        // Each helper returns true only when it actually changed the mode. Only then are previous
        // and current shifted, so no-op switches leave the history alone.
        boolean isNeedRecord = false;
        switch (regionMode) {
            case PRIMARY_COLOR:
                isNeedRecord = setPrimaryColoredSystemUi(forceUpdate);
                break;
            case TRANSPARENT:
                isNeedRecord = setTransparentSystemUi(forceUpdate);
                break;
            case ACCENT_COLOR:
                // Accent has no forceUpdate variant, so a forced update in accent mode behaves
                // like a normal call.
                isNeedRecord = setAccentColoredSystemUi();
                break;
            case GRADIENT:
                isNeedRecord = setGradientSystemUi(forceUpdate);
                break;
            case STATUS_BAR_OVERLAY:
                isNeedRecord = setStatusBarOverlaySystemUi(forceUpdate);
                break;
            case PREVIOUS_MODE:
                // Stepping back sets current to previous but leaves previous untouched. For
                // example, GRADIENT then ACCENT_COLOR gives previous=GRADIENT and
                // current=ACCENT_COLOR, and PREVIOUS_MODE then leaves both as GRADIENT.
                if (backToPreviousColorMode()) {
                    mCurrentColorMode = mPreviousColorMode;
                }
                break;
            default:
                // Any other ColorMode value is rejected with IllegalArgumentException.
                throw new IllegalArgumentException(String.valueOf(regionMode) + " is not supported");
        }
        if (isNeedRecord) {
            mPreviousColorMode = mCurrentColorMode;
            mCurrentColorMode = regionMode;
        }
    }

    /**
     * Destroy the object that holds the activity and get rid of all UpdateListener.
     */
    public void destroy() {
        // The activity reference is dropped before the update listeners are removed. Any further
        // call that touches mActivity will then throw.
        mActivity = null;
        if (mSystemColorAnimation != null) {
            mSystemColorAnimation.removeAllUpdateListeners();
        }
    }

    private boolean setPrimaryColoredSystemUi(boolean forceUpdate) {
        setElevationVisibility(true);
        // In multi-window mode the status bar colour is set directly to primary, and to light
        // icons on the light theme. Otherwise it is written only when forced, and then the
        // animator drives it.
        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            BarUtils.setStatusBarColor(mActivity.getWindow(), mPrimaryColor.getColor());
            if (isThemeLight()) {
                setSystemUiFlagLightStatusBar(mActivity.getWindow());
            }
        } else {
            if (forceUpdate) {
                BarUtils.setStatusBarColor(mActivity.getWindow(), mStatusBarOverlayColor.getColor());
                if (isThemeLight()) {
                    setSystemUiFlagLightStatusBar(mActivity.getWindow());
                }
            }
        }
        if (!ColorMode.PRIMARY_COLOR.equals(mCurrentColorMode)) {
            ColorDrawable statusBarAnimationDrawable =
                    ColorMode.STATUS_BAR_OVERLAY.equals(mCurrentColorMode) ? null : mStatusBarOverlayColor;
            ValueAnimator animator = getSystemColorAnimation(mPrimaryColor,
                    MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : statusBarAnimationDrawable,
                    DEFAULT_DURATION);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Translucency is switched off when the fade begins, so the opaque primary
                    // colour is drawn behind the status bar.
                    BarUtils.setTranslucentStatusBar(mActivity.getWindow(), false);
                }
            });
            animator.start();
            return true;
        }
        // Already PRIMARY_COLOR: nothing is animated and the mode history is unchanged.
        return false;
    }

    private boolean setTransparentSystemUi(boolean forceUpdate) {
        setElevationVisibility(false);
        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            // In multi-window mode the status bar takes the dark accent colour if leaving
            // ACCENT_COLOR, and otherwise the dark primary colour.
            if (ColorMode.ACCENT_COLOR.equals(mCurrentColorMode)) {
                BarUtils.setStatusBarColor(mActivity.getWindow(), mAccentDarkColor.getColor());
            } else {
                BarUtils.setStatusBarColor(mActivity.getWindow(), mPrimaryDarkColor.getColor());
            }
        } else {
            if (forceUpdate) {
                BarUtils.setStatusBarColor(mActivity.getWindow(), mTransparentColor.getColor());
            }
        }
        if (ColorMode.PRIMARY_COLOR.equals(mCurrentColorMode)) {
            ColorDrawable statusBarAnimationDrawable = MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : mStatusBarOverlayColor;
            // reverse() runs the animation backwards, so the primary and overlay drawables fade
            // away from full alpha. NO_DURATION makes this instant, and translucency is switched
            // on at the start.
            ValueAnimator animator = getSystemColorAnimation(mPrimaryColor,statusBarAnimationDrawable, NO_DURATION);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    BarUtils.setTranslucentStatusBar(mActivity.getWindow(), true);
                }
            });
            animator.reverse();
            return true;
        } else if (ColorMode.STATUS_BAR_OVERLAY.equals(mCurrentColorMode)) {
            ValueAnimator animator = getSystemColorAnimation(mTransparentColor,
                    MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : mStatusBarOverlayColor,
                    DEFAULT_DURATION);
            animator.reverse();
            return true;
        }
        // From GRADIENT, ACCENT_COLOR or no mode, nothing is animated and the mode is not
        // recorded.
        return false;
    }

    private boolean setGradientSystemUi(boolean forceUpdate) {
        // Gradient is refused while accent mode is active. The caller must step back with
        // PREVIOUS_MODE instead.
        if (ColorMode.ACCENT_COLOR.equals(mCurrentColorMode)) {
            return false;
        }
        setElevationVisibility(false);
        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            BarUtils.setStatusBarColor(mActivity.getWindow(), mPrimaryColor.getColor());
            if (isThemeLight()) {
                setSystemUiFlagLightStatusBar(mActivity.getWindow());
            }
        } else {
            if (forceUpdate) {
                BarUtils.setStatusBarColor(mActivity.getWindow(), mTransparentColor.getColor());
                if (isThemeLight()) {
                    // In the forced light-theme case all visibility flags are reset to visible.
                    // This differs from the other modes, which set the light-status-bar flag.
                    setSystemUiFlagVisible(mActivity.getWindow());
                }
            }
        }
        // From PRIMARY_COLOR the gradient appears at once and translucency is switched on. From
        // any other mode it fades in over 300 ms.
        if (ColorMode.PRIMARY_COLOR.equals(mCurrentColorMode)) {
            ColorDrawable statusBarAnimationDrawable = MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : mTransparentColor;
            ValueAnimator animator = getSystemColorAnimation(mGradationDrawable, statusBarAnimationDrawable, NO_DURATION);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    BarUtils.setTranslucentStatusBar(mActivity.getWindow(), true);
                }
            });
            animator.start();
        } else {
            ColorDrawable statusBarAnimationDrawable = MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : mTransparentColor;
            ValueAnimator animator = getSystemColorAnimation(mGradationDrawable, statusBarAnimationDrawable, DEFAULT_DURATION);
            animator.start();
        }
        // Always reports a change, even when the mode was already GRADIENT. In that case previous
        // also becomes GRADIENT.
        return true;
    }

    private boolean setAccentColoredSystemUi() {
        setElevationVisibility(true);
        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            BarUtils.setStatusBarColor(mActivity.getWindow(), mAccentDarkColor.getColor());
        }
        // The animator is built before the mode check, so even when it is not started it replaces
        // the shared animator and strips the old one's update listeners. Coming from PRIMARY_COLOR
        // the switch is instant, otherwise it takes 300 ms.
        ValueAnimator animator = getSystemColorAnimation(mAccentColor, mAccentDarkColor,
                (ColorMode.PRIMARY_COLOR.equals(mCurrentColorMode) ? NO_DURATION : DEFAULT_DURATION));

        if (!ColorMode.ACCENT_COLOR.equals(mCurrentColorMode)) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    BarUtils.setTranslucentStatusBar(mActivity.getWindow(), false);
                }
            });
            animator.start();
            return true;
        }
        // Already ACCENT_COLOR: the new animator is left unstarted and false is returned.
        return false;
    }

    private boolean backToPreviousColorMode() {
        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            BarUtils.setStatusBarColor(mActivity.getWindow(), mPrimaryColor.getColor());
            if (isThemeLight()) {
                setSystemUiFlagLightStatusBar(mActivity.getWindow());
            }
        }
        // Returning to primary fades over 300 ms only when leaving GRADIENT, and is instant
        // otherwise. Elevation and translucency are left as they are.
        if (ColorMode.PRIMARY_COLOR.equals(mPreviousColorMode)) {
            ColorDrawable statusBarAnimationDrawable = MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : mStatusBarOverlayColor;
            int duration = ColorMode.GRADIENT.equals(mCurrentColorMode) ? DEFAULT_DURATION : NO_DURATION;
            ValueAnimator animator = getSystemColorAnimation(mPrimaryColor, statusBarAnimationDrawable, duration);
            animator.start();
            return true;
        } else {
            // If the previous mode is not PRIMARY_COLOR, only leaving accent is handled. It
            // restores the gradient with no elevation and a translucent status bar.
            if (ColorMode.ACCENT_COLOR.equals(mCurrentColorMode)) {
                setElevationVisibility(false);
                ColorDrawable StatusBarAnimationDrawable = MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : mTransparentColor;
                ValueAnimator animator = getSystemColorAnimation(mGradationDrawable, StatusBarAnimationDrawable, DEFAULT_DURATION);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        BarUtils.setTranslucentStatusBar(mActivity.getWindow(), true);
                    }
                });
                animator.start();
                return true;
            }
        }
        // Any other combination returns false, so setSystemUiColorMode leaves both recorded modes
        // unchanged.
        return false;
    }


    private boolean setStatusBarOverlaySystemUi(boolean forceUpdate) {
        if (MultiWindowUtil.isInMultiWindowMode(mActivity)) {
            BarUtils.setStatusBarColor(mActivity.getWindow(), mPrimaryColor.getColor());
            if (isThemeLight()) {
                setSystemUiFlagLightStatusBar(mActivity.getWindow());
            }
        } else {
            if (forceUpdate) {
                BarUtils.setStatusBarColor(mActivity.getWindow(), mOverlayColor.getColor());
                if (isThemeLight()) {
                    setSystemUiFlagLightStatusBar(mActivity.getWindow());
                }
            }
        }
        if (!ColorMode.STATUS_BAR_OVERLAY.equals(mCurrentColorMode)) {
            ColorDrawable statusBarAnimationDrawable = MultiWindowUtil.isInMultiWindowMode(mActivity) ? null : mOverlayColor;
            // A null action bar drawable leaves the overlay background untouched, so only the
            // status bar colour fades to the overlay colour. In multi-window mode the animator
            // changes nothing.
            ValueAnimator animator = getSystemColorAnimation(null, statusBarAnimationDrawable, DEFAULT_DURATION);
            animator.start();
            return true;
        }
        return false;
    }

    /**
     * Reset the color drawables and reapply the current color mode.
     */
    public void updateSystemUiColorMode() {
        resetColorDrawables();
        // With no recorded mode yet, GRADIENT is applied. Forcing makes the helpers rewrite the
        // static status bar colour even when the mode itself is unchanged.
        setSystemUiColorMode(mCurrentColorMode == null ? ColorMode.GRADIENT : mCurrentColorMode, true);
    }


    private ValueAnimator getSystemColorAnimation(@Nullable final Drawable actionBarColor,
                                                  @Nullable final ColorDrawable statusBarColor, int duration) {
        // Only update listeners are removed from the old animator. It is not cancelled, and
        // lifecycle listeners added through addListener stay on it.
        if (mSystemColorAnimation != null) {
            mSystemColorAnimation.removeAllUpdateListeners();
        }
        // A single-value int animator that ends at START_ALPHA. start() fades toward full opacity,
        // and reverse() plays the same values backwards.
        mSystemColorAnimation = ValueAnimator.ofInt(START_ALPHA);
        mSystemColorAnimation.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (actionBarColor != null && mStatusBarOverlayView != null) {
                            // The alpha is written into the shared drawable itself, so the fields
                            // keep the last animated alpha until they are changed again. The
                            // background is reassigned each frame.
                            actionBarColor.setAlpha((Integer) animation.getAnimatedValue());
                            mStatusBarOverlayView.setBackground(actionBarColor);
                        }
                        if (statusBarColor != null) {
                            statusBarColor.setAlpha((Integer) animation.getAnimatedValue());
                            // The drawable's alpha is applied first so that the colour read back
                            // reflects the current fade step before it is sent to the status bar.
                            BarUtils.setStatusBarColor(mActivity.getWindow(),
                                    statusBarColor.getColor());
                        }
                    }
                });
        mSystemColorAnimation.setDuration(duration);
        return mSystemColorAnimation;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setElevationVisibility(boolean isVisible) {
        // Elevation needs API Lollipop, so older devices skip elevation changes entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        float elevationSize;
        if (isVisible) {
            elevationSize = mActivity.getResources().getDimension(R.dimen.action_bar_elevation);
            // Action bar elevation is only raised here and only written when it differs. Hiding
            // elevation changes only the overlay view and leaves the action bar elevation in
            // place.
            if (elevationSize != mActivity.getSupportActionBar().getElevation()) {
                mActivity.getSupportActionBar().setElevation(elevationSize);
            }
        } else {
            elevationSize = mActivity.getResources().getDimension(R.dimen.action_bar_no_elevation);
        }
        mStatusBarOverlayView.setElevation(elevationSize);
    }

    /**
     * Adjust the status bar overlay view's size of the screen.
     * @param activity The activity.
     * @param rootView The root view.
     */
    public static void adjustStatusBarOverlayViewSize(@NonNull Activity activity, @NonNull View rootView) {
        // Adjust status bar background height
        View statusBarBackground = rootView.findViewById(R.id.status_bar_background);
        // A layout without the background view, or a view without layout params, is left
        // unchanged.
        if (statusBarBackground != null) {
            ViewGroup.LayoutParams layoutParams = statusBarBackground.getLayoutParams();
            if (layoutParams != null) {
                int statusBarHeight = BarUtils.getStatusBarHeight(activity);
                layoutParams.height = statusBarHeight;
                statusBarBackground.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Clears all flags of the system ui visibility.
     * @param window The window whose system ui visibility will change.
     */
    public static void setSystemUiFlagVisible(@NonNull Window window) {
        // Replaces the whole flag set with zero, clearing light-status-bar and every hide flag at
        // once.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Sets the system ui visibility to LIGHT_STATUS_BAR only.
     * @param window The window whose system ui visibility will change.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setSystemUiFlagLightStatusBar(@NonNull Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unlike clearSystemUiFlagLightStatusBar, this overwrites all other flags. Below API M
            // it does nothing.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private boolean isThemeLight() {
        // The theme is looked up on every call, so a theme change is seen the next time a mode is
        // applied.
        return IThemeManager.AppTheme.LIGHT.equals(AlbumThemeManager.getAppTheme(mActivity.getApplicationContext()));
    }
}
