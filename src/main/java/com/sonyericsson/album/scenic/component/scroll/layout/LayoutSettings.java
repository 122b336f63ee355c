package com.sonyericsson.album.scenic.component.scroll.layout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.ScapeModeHelper;
import com.sonyericsson.album.common.util.ScapeModeHelperAccessor;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.ScalableDisplayUtils;

/**
 * Holding class for various layout settings used in the grid view
 */
public class LayoutSettings {

    public static final float PADDING_COLUMN_MULTIPLIER = 0.75f;
    /**
     * This is the lower bound for the persisted column count on both load and save.
     */
    public static final int DEFAULT_MIN_NBR_OF_COLUMNS = 1;

    /**
     * This marks a surface size not yet received. updateLayoutValues relies on it being
     * non-positive.
     */
    public static final int NOT_INITIATED = -1;

    /**
     * Class representing a rectangle with left, bottom position and dimensions.
     */
    public static final class Rectangle {

        public final int mLeftBottomX;
        public final int mLeftBottomY;
        public final int mPxWidth;
        public final int mPxHeight;

        /**
         * Creates a {@link Rectangle} with the specified left, bottom position and dimensions.
         *
         * @param left the left position
         * @param bottom the bottom position
         * @param width the width
         * @param height the height
         */
        public Rectangle(int left, int bottom, int width, int height) {
            mLeftBottomX = left;
            mLeftBottomY = bottom;
            mPxWidth = width;
            mPxHeight = height;
        }
    }

    /**
     * The default viewport where the grid will be rendered.
     */
    public static final int VIEWPORT_DEFAULT = 0;

    /**
     * Viewport for the actionbar
     */
    public static final int VIEWPORT_ACTIONBAR = 0;

    /**
     * The number of viewports in use.
     */
    public static final int NBR_OF_VIEWPORTS = 1;

    /**
     * The viewpresets for the grid.
     */
    public final ViewportValues[] mViewports = new ViewportValues[NBR_OF_VIEWPORTS];

    /**
     * The ratio between the pixel sizes and GL sizes.
     */
    public float mPxToGLRatio;

    /**
     * The ratio between the GL sizes and pixel sizes. Inverse of
     * {@link #mPxToGLRatio}
     */
    public float mGLToPxRatio;

    /**
     * The height of the GL surface.
     */
    public float mGLSurfaceHeight = NOT_INITIATED;

    /**
     * The width of the GL surface.
     */
    public float mGLSurfaceWidth = NOT_INITIATED;

    /**
     * The current aspect ratio of the GL surface.
     */
    public float mSurfaceAspectRatio;

    /**
     * The width of the surface in pixels.
     */
    public int mPXSurfaceWidth = NOT_INITIATED;

    /**
     * The height of the surface in pixels.
     */
    public int mPXSurfaceHeight = NOT_INITIATED;

    /**
     * The top margin of the remark in pixels.
     */
    public int mPxRemarkTopMargin;

    /**
     * The bottom margin of the remark in pixels.
     */
    public float mPxRemarkBottomMargin;

    /**
     * The height of the action bar.
     */
    public int mPxActionBarHeight;

    /**
     * The actionLayer size in pixels.
     */
    public int mPxActionLayerHeight;

    /**
     * The top scroll stop line defined in pixels.
     */
    public float mPxScrollStopTop;

    /**
     * The bottom scroll stop line defined in pixels.
     */
    public float mPxScrollStopBottom;

    /**
     * Start number of columns for the grid.
     */
    public int mStartNbrOfColumns;

    /**
     * Persisted (on user setting) start number of columns for the grid.
     */
    public int mPersistedStartNbrOfColumns;

    /**
     * Maximum number of columns for the grid.
     */
    public int mMaxNbrOfColumns;

    /**
     * The burst window margin in pixels.
     */
    public int mPxBurstWindowMargin;

    /**
     * The ratio of the banner height to the smallest screen edge.
     */
    public static final float BANNER_ASPECT_RATE = 9f / 16f; // (16:9)

    /**
     * The height of a divider (header) in the grid view in GL units.
     */
    public float mGLDividerHeight;

    /**
     * The height of a divider in the grid view in pixels.
     */
    public float mPxDividerHeight;

    /**
     * The maximum width of the image frame relative to the display width.
     */
    public float mImageFrameWidthMax;

    /**
     * The minimum width of the image frame relative to the display width.
     */
    public float mImageFrameWidthMin;

    /**
     * Scrollbar margin defined in pixels.
     */
    private float mPxScrollbarMargin;

    /**
     * Scrollbar margin defined in opengl units.
     */
    public float mGLScrollbarMargin;

    /**
     * The absolute maximum number of items on screen when row count and column count is
     * known.
     */
    public int mAbsoulteMaxNbrOfItemsOnScreen = NOT_INITIATED;

    /**
     * The height of a divider (header) in the grid view in GL units.
     */
    public float mGLDividerCellHeight;

    /**
     * The distance from the top of a divider cell to the center of the divider
     */
    public float mGLDividerCenterOffsetY;

    /**
     * The padding in GL units
     */
    public float mGLPadding;

    /**
     * The padding in pixels
     */
    public float mPxPadding;

    /**
     * The distance from the top (of the view) to the start of the grid in pixels.
     */
    public float mPxMarginTop;
    /**
     * The distance from the bottom (of the view) to the end of the grid in pixels.
     */
    public float mPxMarginBottom;
    /**
     * The distance from the left (of the view) to the start of the grid in pixels.
     */
    public float mPxMarginLeft;
    /**
     * The distance from the right (of the view) to the end of the grid in pixels.
     */
    public float mPxMarginRight;
    /**
     * The distance from the top (of the view) to the start of the grid in GL units.
     */
    public float mGLMarginTop;
    /**
     * The distance from the bottom (of the view) to the end of the grid in GL units.
     */
    public float mGLMarginBottom;

    /**
     * Number of columns in the ListView as int.
     */
    public int mListViewNbrCols;

    /**
     * The height of a cell in the ListView in GL units.
     */
    public float mListViewCellHeight;

    /**
     * The height of a cell in the ListView in pixels.
     */
    public float mPxListItemHeight;

    /**
     * The width of a cell in the ListView in GL units.
     */
    public float mListViewCellWidth;

    /**
     * The height of a item in the ListView in GL units.
     */
    public float mListViewItemHeight;

    /**
     * The width of a item in the ListView in GL units.
     */
    public float mListViewItemWidth;

    /**
     * The size of the total horizontal empty space in the ListView
     * in GL units.
     */
    public float mListViewFreeHalfSpace;

    /**
     * The multiple items selected actionlayer message margins in GL units.
     */
    public float mMessageMarginTop;

    /**
     * The portion of fullscreen short film play icon coverage of the whole
     * screen.
     */
    public float mFullscreenPlayIconCoverage;

    /**
     * The navigation bar height in GL units when portrait.
     */
    private float mNavbarHeightInGLPortrait;

    /**
     * The navigation bar height in GL units when landscape.
     */
    private float mNavbarHeightInGLLandscape;

    private final Activity mActivity;

    private Configuration mConfiguration;

    /**
     * The height of the extra banner in pixels.
     */
    private float mPxBannerHeight;

    /**
     * Extra banner width in pixels.
     */
    private int mPxExtraBannerWidth;

    /**
     * Space that the banner should overlap the underlying texture. Specified in
     * pixels.
     */
    private float mPxGridBannerOverlapSize;

    /**
     * Type of device (phone or tablet)
     */
    public boolean mIsTablet;

    /**
     * Type of alphabet (rtl or not)
     */
    public boolean mIsRtlAlphabet;

    private final ScapeModeHelper mScapeModeHelper;

    /**
     * Contains all relevant metrics for one individual viewport.
     */
    public final class ViewportValues {

        /**
         * GL X-position for the viewport.
         */
        public float mGLX;

        /**
         * GL Y-position for the viewport.
         */
        public float mGLY;
        /**
         * The viewport height in GL units.
         */
        public float mGLHeight;
        /**
         * The viewport width in GL units.
         */
        public float mGLWidth;
        /**
         * The viewport height in GL units minus margins.
         */
        public float mGLHeightMinusMargins;
        /**
         * The viewport width in GL units minus margins.
         */
        public float mGLWidthMinusMargins;
        /**
         * The top scroll stop line defined in GL units.
         */
        public float mGLScrollStopTop;

        /**
         * The bottom scroll stop line defined in GL units.
         */
        public float mGLScrollStopBottom;
        /**
         * The scrollbar top margin defined in GL units. It includes the status
         * bar height and the action bar height.
         */
        public float mGLScrollbarMarginTop;
        /**
         * The scrollbar bottom margin defined in GL units.
         */
        public float mGLScrollbarMarginBottom;

        /**
         * The top scroll stop line defined in GL units, below the status bar and
         * the action bar.
         */
        public float mGLScrollStopTopBelowActionBar;

        /**
         * The distance from the left (of the view) to the start of the grid in GL units.
         */
        public float mGLMarginLeft;

        /**
         * The distance from the right (of the view) to the end of the grid in GL units.
         */
        public float mGLMarginRight;

        /**
         * The width of the divider cell in GL units
         */
        public float mGLDividerCellWidth;

        /**
         * The x offset of the divider cell in GL units
         */
        public float mGLDividerCellCenterOffsetX;

        /**
         * The width of the divider in GL units
         */
        public float mGLDividerWidth;

        /**
         * The x offset of the divider in GL units
         */
        public float mGLDividerCenterOffsetX;

        /**
         * The width of the divider in pixels
         */
        public int mPxDividerWidth;

        /**
         * The banner bottom position defined in GL units.
         */
        public float mGLBannerBottomPos;

        /**
         * The top of the grid defined in GL units.
         */
        public float mGLGridTopPos;

        /**
         * The height of the banner defined in GL units.
         */
        public float mGLBannerHeight;

        /**
         * The width of the banner defined in GL units.
         */
        public float mGLBannerWidth;

        /**
         * Space that the banner should overlap the underlying texture. Specified in GL units.
         */
        public float mGLBannerOverlap;

        /**
         * Updates all metrics inside the viewport by calculating them from the
         * raw pixel dimensions and ratios.
         * @param activity the Activity
         */
        public void updateValues(Activity activity) {
            mGLWidth = mGLSurfaceWidth;
            mGLHeight = mGLSurfaceHeight;
            mGLX = 0;
            mGLY = 0;
            // mPxScrollStopTop and mPxActionBarHeight are already in physical pixels, so only the
            // ratio is applied. This must run after updateLayoutValues has set mPxToGLRatio.
            mGLScrollStopTop = (mPxScrollStopTop + 0) * mPxToGLRatio;
            mGLScrollStopBottom = mPxScrollStopBottom * mPxToGLRatio;
            mGLScrollbarMarginTop = getPxScrollbarMarginTop() * mPxToGLRatio;
            mGLScrollbarMarginBottom = getPxScrollbarMarginBottom() * mPxToGLRatio;
            mGLScrollStopTopBelowActionBar = (mPxScrollStopTop + getPxStatusBarHeight()
                    + mPxActionBarHeight) * mPxToGLRatio;

            mGLMarginLeft = mPxMarginLeft * mPxToGLRatio;
            mGLMarginRight = mPxMarginRight * mPxToGLRatio;

            // Navigation bar compensation applies only to a full-screen window. Tablets and
            // portrait-shaped surfaces (including square ones) reserve it at the bottom through
            // the scroll stop. Landscape phones narrow the viewport instead.
            if (!MultiWindowUtil.isInMultiWindowMode(activity)) {
                if (mIsTablet || mGLSurfaceHeight >= mGLSurfaceWidth) {
                    // Add space on the bottom of the screen for the navigation
                    // bar
                    mGLScrollStopBottom += mNavbarHeightInGLPortrait;
                } else {
                    // Add space on the right side of the screen for the
                    // navigation bar
                    mGLWidth -= mNavbarHeightInGLLandscape;
                    // Removing the bar's width from one side moves the viewport's centre by half
                    // that width. The sign flips between seascape and normal landscape because the
                    // bar sits on opposite sides.
                    if (SeascapeModeUtil.isInSeascapeMode(activity)) {
                        mGLX += mNavbarHeightInGLLandscape / 2.0f;
                    } else {
                        mGLX -= mNavbarHeightInGLLandscape / 2.0f;
                    }
                }
            }

            mGLHeightMinusMargins = mGLHeight - mGLMarginTop
                    - mGLMarginBottom;
            mGLWidthMinusMargins = mGLWidth - mGLMarginLeft
                    - mGLMarginRight;
            mGLDividerCellWidth = mGLWidthMinusMargins;
            mGLDividerWidth = mGLDividerCellWidth;
            // A positive offset shifts the divider towards the right when the left margin is
            // larger. For example, margins of 0.04 left and 0.02 right give an offset of 0.01.
            mGLDividerCellCenterOffsetX = (mGLMarginLeft - mGLMarginRight) * 0.5f;
            mGLDividerCenterOffsetX = mGLDividerCellCenterOffsetX;
            mPxDividerWidth = Math.round(mGLDividerWidth * mGLToPxRatio);

            // The banner is wider than the viewport by a fixed pixel amount. It is taken from the
            // navigation-bar-adjusted mGLWidth, not the raw surface width.
            mGLBannerWidth = mGLWidth + mPxExtraBannerWidth * mPxToGLRatio;
            mGLBannerHeight = mPxBannerHeight * mPxToGLRatio;
            mGLBannerBottomPos = mGLBannerHeight;
            mGLBannerOverlap = mPxGridBannerOverlapSize * mPxToGLRatio;
            // The grid starts above the banner's bottom edge by the overlap, so the grid's top row
            // slides under the banner.
            mGLGridTopPos = mGLBannerBottomPos - mGLBannerOverlap;
        }
    }

    /**
     * Only the viewports are created. mActivity and mScapeModeHelper stay null and no resource
     * values are loaded.
     */
    protected LayoutSettings() {
        initViewports();
        mActivity = null;
        mScapeModeHelper = null;
    }

    public LayoutSettings(Activity activity) {
        mActivity = activity;

        mConfiguration = activity.getResources().getConfiguration();
        mIsTablet = DeviceType.fromConfiguration(mConfiguration)
                .equals(DeviceType.TABLET);
        mIsRtlAlphabet = BidiHelper.isRtl(activity);

        if (activity instanceof ScapeModeHelperAccessor) {
            ScapeModeHelperAccessor scapeModeHelperAccessor = (ScapeModeHelperAccessor)activity;
            mScapeModeHelper = scapeModeHelperAccessor.getScapeModeHelper();
        } else {
            mScapeModeHelper = null;
        }

        // The viewports must exist before any recompute iterates over them.
        initViewports();
        reloadSettingsFromResources();
    }

    /**
     * Fetch default settings from the resources
     */
    public void reloadSettingsFromResources() {
        // On a scalable display, all dimensions below are read against the physical display, so
        // they match the other values converted to physical resolution.
        Context context = mActivity;
        if (ScalableDisplayUtils.hasScalableDisplay(mActivity)) {
            context = ScalableDisplayUtils.createContextForPhysicalDisplay(mActivity);
        }
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // This is a local, not a field. It scales pixel sizes to fractions of the display width.
        // For example, a 540 px frame on a 1080 px wide display gives 0.5.
        float mInversePXToGLRatio = 1f / metrics.widthPixels;
        mMaxNbrOfColumns = resources.getInteger(R.integer.pinch_grid_max_nbr_of_columns);
        // The ratio is always at least 1, whatever the orientation.
        float aspectRatio = (metrics.widthPixels > metrics.heightPixels) ?
                (float)metrics.widthPixels / (float)metrics.heightPixels :
                (float)metrics.heightPixels / (float)metrics.widthPixels;
        // For example, 5 columns on a 1920x1080 display give 5 * 5 * 1.78 = 44.4, which rounds to
        // 44.
        mAbsoulteMaxNbrOfItemsOnScreen = Math.round(mMaxNbrOfColumns * mMaxNbrOfColumns * aspectRatio);
        mStartNbrOfColumns = resources.getInteger(R.integer.pinch_grid_start_nbr_of_columns);
        mPxMarginLeft = resources.getDimension(R.dimen.pinch_grid_margin_left);
        mPxMarginRight = resources.getDimension(R.dimen.pinch_grid_margin_right);
        mPxMarginTop = resources.getDimension(R.dimen.pinch_grid_margin_top);
        mPxMarginBottom = resources.getDimension(R.dimen.pinch_grid_margin_bottom);
        mPxPadding = resources.getDimension(R.dimen.pinch_grid_padding);
        mPxListItemHeight = resources.getDimension(R.dimen.pinch_grid_list_item_height);

        // Divider text line height (text size with line spacing) plus its margins
        mPxDividerHeight =
                resources.getDimension(R.dimen.pinch_grid_divider_text_size) *
                1.3f +
                resources.getDimension(R.dimen.pinch_grid_divider_text_margin_top) +
                resources.getDimension(R.dimen.pinch_grid_divider_text_margin_bottom);

        mImageFrameWidthMax = resources.getDimension(R.dimen.pinch_grid_image_frame_width_max) *
                mInversePXToGLRatio;
        mImageFrameWidthMin = resources.getDimension(R.dimen.pinch_grid_image_frame_width_min) *
                mInversePXToGLRatio;
        mPxScrollbarMargin = Math.round(resources.getDimension(R.dimen.scrollbar_margin));
        mFullscreenPlayIconCoverage = resources.getFraction(
                R.fraction.fullscreen_video_play_icon_coverage, 1, 1);

        mPxScrollStopTop = resources.getDimension(R.dimen.pinch_grid_scroll_stop_top);
        mPxScrollStopBottom = resources.getDimension(R.dimen.pinch_grid_scroll_stop_bottom);
        mPxGridBannerOverlapSize = context.getResources()
                .getDimension(R.dimen.grid_banner_overlap_size);

        Point point = new Point();
        // getRealSize includes system bar areas, so the banner height does not change with bar
        // visibility.
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
        int smallestScreenEdge = Math.min(point.x, point.y);
        // The compound assignment truncates back to int. For example, 1080 * 1.5 stays 1620, but
        // 1081 * 1.5 becomes 1621.
        if (ScalableDisplayUtils.hasScalableDisplay(context)) {
            smallestScreenEdge *= ScalableDisplayUtils.getPhysicalDisplayScaleFactor(context);
        }
        // For example, a 1080 px smallest edge gives a 607.5 px banner.
        mPxBannerHeight = BANNER_ASPECT_RATE * smallestScreenEdge;
        mPxExtraBannerWidth = resources.getDimensionPixelSize(R.dimen.banner_extra_width);

        float navbarHeight = floatToPhysicalDisplayResolution(BarUtils.getNavigationBarHeight(
                mActivity));

        // The navigation bar height is added so the remark clears the bar.
        mPxRemarkBottomMargin = resources.getDimension(R.dimen.pdc_remark_bottom_margin) +
                navbarHeight;
        int statusBarHeight = BarUtils.getStatusBarHeight(mActivity);
        int actionBarHeight = BarUtils.getActionBarHeight();
        int actionBarShadowMargin = (int)resources.getDimension(R.dimen.action_bar_shadow_margin);
        // The scaling is applied before summing, so the margin is in physical pixels. Each product
        // is truncated to int.
        if (ScalableDisplayUtils.hasScalableDisplay(mActivity)) {
            statusBarHeight *= ScalableDisplayUtils.getPhysicalDisplayScaleFactor(context);
            actionBarHeight *= ScalableDisplayUtils.getPhysicalDisplayScaleFactor(context);
        }
        mPxRemarkTopMargin = statusBarHeight + actionBarHeight + actionBarShadowMargin;

        mPxBurstWindowMargin = resources.getDimensionPixelSize(R.dimen.manual_burst_window_vertical_margin);
    }

    /**
     * Sets the dimensions of the GL surface and pixel surface.
     *
     * @param pxWidth The width of the surface in pixels.
     * @param pxHeight The height of the surface in pixels.
     * @param glWidth The width of the surface in GL units.
     * @param glHeight The height of the surface i GL units.
     */
    private void setSurfaceDimensions(int pxWidth, int pxHeight,
            float glWidth, float glHeight) {

        // An unchanged size returns early within a 0.001 GL tolerance, which absorbs float jitter.
        // Through onUpdateSurfaceDimension the navigation bar and action bar steps still run
        // afterwards and recompute the layout anyway.
        if (mPXSurfaceWidth == pxWidth
                && mPXSurfaceHeight == pxHeight
                && Math.abs(mGLSurfaceWidth - glWidth) <= 0.001f
                && Math.abs(mGLSurfaceHeight - glHeight) <= 0.001f) {
            return;
        }

        mPXSurfaceWidth = pxWidth;
        mPXSurfaceHeight = pxHeight;

        mGLSurfaceWidth = glWidth;
        mGLSurfaceHeight = glHeight;

        // A positive width here implies the size was set by a caller. This ratio is derived
        // directly from the GL width and height.
        mSurfaceAspectRatio = mGLSurfaceWidth / mGLSurfaceHeight;

        updateLayoutValues();
    }

    /**
     * Sets the actionbar height in the pixel surface.
     * It will recalculate required values.
     * @param pxActionbarHeight The actionbar height in pixel surface.
     */
    public void setActionBarHeight(int pxActionbarHeight) {
        // The height is stored in physical pixels before the recompute uses it for the scroll
        // stops and scrollbar margin.
        mPxActionBarHeight = intToPhysicalDisplayResolution(pxActionbarHeight);
        updateLayoutValues();
    }

    /**
     * Sets the dimensions of the GL surface and pixel surface.
     *
     * @param pxWidth The width of the surface in pixels.
     * @param pxHeight The height of the surface in pixels.
     * @param glWidth The width of the surface in GL units.
     * @param glHeight The height of the surface i GL units.
     */
    public void onUpdateSurfaceDimension(int pxWidth, int pxHeight, float glWidth,
            float glHeight) {
        // The order matters. setSurfaceDimensions sets mPxToGLRatio first, and
        // updateNavigationBarHeight then uses that ratio to convert the bar heights. Each of the
        // three calls ends in updateLayoutValues, so the layout can be recomputed up to three
        // times here.
        setSurfaceDimensions(pxWidth, pxHeight, glWidth, glHeight);
        updateNavigationBarHeight();
        setActionBarHeight(BarUtils.getActionBarHeight());
    }

    /**
     * Get the status bar's height in the pixel surface.
     * @return The status bar's height in pixels.
     */
    public int getPxStatusBarHeight() {
        return intToPhysicalDisplayResolution(BarUtils.getStatusBarHeight(mActivity));
    }

    /**
     * Updates the navigation bar height values after surface dimension changes
     */
    private void updateNavigationBarHeight() {
        final float pxNavbarHeightPortrait = BarUtils.getNavigationbarHeightPortrait(mActivity);
        final float pxNavbarHeightLandscape = BarUtils.getNavigationbarHeightLandscape(mActivity);
        // Before any surface size is known, mPxToGLRatio is still 0, so both GL bar heights come
        // out as 0 until the next surface update.
        mNavbarHeightInGLPortrait =
                floatToPhysicalDisplayResolution(pxNavbarHeightPortrait) * mPxToGLRatio;
        mNavbarHeightInGLLandscape =
                floatToPhysicalDisplayResolution(pxNavbarHeightLandscape) * mPxToGLRatio;
        updateLayoutValues();
    }

    /**
     * Sets the actionLayer height in the pixel surface.
     *
     * @param pxActionLayerHeight The actionLayer height in pixel surface.
     */
    public void setActionLayerHeight(int pxActionLayerHeight) {
        // No layout recompute is triggered; updateLayoutValues does not read this field.
        mPxActionLayerHeight = intToPhysicalDisplayResolution(pxActionLayerHeight);
    }

    /**
     * Get the Actual number of columns for the AlbumGrid as read from persistent storage.
     *
     * @param context the activity context
     */
    public void loadPersistentNbrOfColumns(Context context) {
        mPersistedStartNbrOfColumns = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getResources().getString(R.string.prefs_nbr_of_columns),
                        mStartNbrOfColumns);
        // The stored value, or mStartNbrOfColumns when none is stored, is clamped to the range 1
        // to the resource maximum. A start value of 0 also ends up as 1.
        if (mPersistedStartNbrOfColumns < DEFAULT_MIN_NBR_OF_COLUMNS) {
            mPersistedStartNbrOfColumns = DEFAULT_MIN_NBR_OF_COLUMNS;
        }
        int pinchGridMaxLimit = context.getResources().getInteger(
                R.integer.pinch_grid_max_nbr_of_columns);
        if (mPersistedStartNbrOfColumns > pinchGridMaxLimit) {
            mPersistedStartNbrOfColumns = pinchGridMaxLimit;
        }
    }

    /**
     * Apply the Actual number of columns for the AlbumGrid as data persistence.
     *
     * @param context the activity context
     */
    public void savePersistentNbrOfColumns(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        int persistedStartNbrOfColumns = mPersistedStartNbrOfColumns;
        int pinchGridMaxLimit = context.getResources().getInteger(
                R.integer.pinch_grid_max_nbr_of_columns);
        // The value is clamped again before saving, so an out-of-range field is never written.
        if (persistedStartNbrOfColumns > pinchGridMaxLimit) {
            persistedStartNbrOfColumns = pinchGridMaxLimit;
        }
        if (persistedStartNbrOfColumns < DEFAULT_MIN_NBR_OF_COLUMNS) {
            persistedStartNbrOfColumns = DEFAULT_MIN_NBR_OF_COLUMNS;
        }
        editor.putInt(context.getResources().getString(R.string.prefs_nbr_of_columns),
                persistedStartNbrOfColumns);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Check the navigation bar and the image whether or not it's overlapping assuming this is
     * executed zoom-in event.
     *
     * If the image is filling up the viewport, we'll assume the navigation bar will be overlapped.
     *
     * @param viewPortWidth The width of the viewport.
     * @param viewPortHeight The height of the viewport.
     * @param item The displayed item.
     * @return True if the navigation bar is overlapping with the image only assuming this is
     * zoom-in event. False otherwise.
     */
    private boolean isNavigationBarOverlappingImage(int viewPortWidth, int viewPortHeight,
            AlbumItem item) {
        int itemOriginalWidth;
        int itemOriginalHeight;
        // For 90 and 270 degree rotations the stored width and height are swapped, so the fit
        // below uses the item's size as shown on screen.
        if (item.getRotation() == 90
                || item.getRotation() == 270) {
            itemOriginalWidth = item.getHeight();
            itemOriginalHeight = item.getWidth();
        } else {
            itemOriginalWidth = item.getWidth();
            itemOriginalHeight = item.getHeight();
        }
        // Assuming this is zoom-in event in order to calculate zoomFactor correctly.
        float zoomFactorW = (float)viewPortWidth / (float)itemOriginalWidth;
        float zoomFactorH = (float)viewPortHeight / (float)itemOriginalHeight;
        float zoomFactor = Math.min(zoomFactorW, zoomFactorH);
        int dispWidth = (int)(itemOriginalWidth * zoomFactor);
        int dispHeight = (int)(itemOriginalHeight * zoomFactor);
        int pxNavbarHeightPortrait = (int)BarUtils.getVerticalNavigationBarHeight(mActivity);
        boolean isNavbarOverlap;
        // A positive vertical bar height is treated as portrait. Otherwise the horizontal bar
        // width is used.
        if (pxNavbarHeightPortrait > 0) {
            // Portrait:
            isNavbarOverlap = dispHeight >= viewPortHeight - pxNavbarHeightPortrait;
        } else {
            // Landscape:
            int pxNavbarWidthLandscape = (int)BarUtils.getHorizontalNavigationBarWidth(mActivity);
            isNavbarOverlap = dispWidth >= viewPortWidth - pxNavbarWidthLandscape;
        }
        return isNavbarOverlap;
    }

    /**
     * Get the viewport adjusted for the navigation bar.
     *
     * @param thumbnailViewport The viewport of the displayed thumbnail.
     * @param viewPortWidth The width of the viewport.
     * @param viewPortHeight The height of the viewport.
     * @param item The displayed item.
     * @return the adjusted viewport in pixels.
     */
    public Rectangle getAdjustedMultiImageViewPort(Rectangle thumbnailViewport,
            int viewPortWidth, int viewPortHeight, AlbumItem item) {
        // In multi-window mode no navigation bar adjustment is made and an equal copy of the
        // thumbnail viewport is returned.
        if (isInMultiWindowMode()) {
            return new Rectangle(thumbnailViewport.mLeftBottomX, thumbnailViewport.mLeftBottomY,
                    thumbnailViewport.mPxWidth, thumbnailViewport.mPxHeight);
        }
        boolean isNavigationBarOverlapping = isNavigationBarOverlappingImage(
                viewPortWidth, viewPortHeight, item);
        boolean hasScalableDisplay = ScalableDisplayUtils.hasScalableDisplay(mActivity);
        int pxNavbarHeightPortrait = (int)BarUtils.getVerticalNavigationBarHeight(mActivity);
        if (pxNavbarHeightPortrait > 0) {
            // Portrait:
            if (hasScalableDisplay) {
                // int *= float truncates the scaled bar height.
                pxNavbarHeightPortrait *=
                        ScalableDisplayUtils.getPhysicalDisplayScaleFactor(mActivity);
            }
            // The horizontal offset is scaled by the viewport's aspect ratio so both axes shrink
            // in proportion. For example, a 144 px bar on a 1080x1920 viewport gives offsetX 40
            // and offsetY 72.
            int offsetX = (int)((pxNavbarHeightPortrait * ((float)viewPortWidth / viewPortHeight))
                    * 0.5f);
            int offsetY = (int)(pxNavbarHeightPortrait * 0.5f);
            // When overlapping, x moves only if the viewport starts at 0. y moves by half the bar
            // if it is already above 0, otherwise by the full bar height.
            return isNavigationBarOverlapping ?
                    new Rectangle(thumbnailViewport.mLeftBottomX
                            + (thumbnailViewport.mLeftBottomX > 0 ? 0 : offsetX),
                            thumbnailViewport.mLeftBottomY
                                    + (thumbnailViewport.mLeftBottomY > 0 ? offsetY
                                    : pxNavbarHeightPortrait),
                            thumbnailViewport.mPxWidth - offsetX,
                            thumbnailViewport.mPxHeight - offsetY) :
                    new Rectangle(thumbnailViewport.mLeftBottomX,
                    thumbnailViewport.mLeftBottomY + offsetY,
                    thumbnailViewport.mPxWidth, thumbnailViewport.mPxHeight);
        } else {
            // Landscape:
            int pxNavbarHeightLandscape = (int)BarUtils.getHorizontalNavigationBarWidth(mActivity);
            if (hasScalableDisplay) {
                pxNavbarHeightLandscape *=
                        ScalableDisplayUtils.getPhysicalDisplayScaleFactor(mActivity);
            }
            int offsetX = (int)(pxNavbarHeightLandscape * 0.5f);
            int offsetY = (int)((pxNavbarHeightLandscape * ((float)viewPortHeight / viewPortWidth))
                    * 0.5f);
            if (isNavigationBarOverlapping) {
                int shiftX;
                // Seascape places the bar on the left, so a viewport at x 0 must clear the whole
                // bar. Otherwise the shift is only half or nothing.
                if (SeascapeModeUtil.isInSeascapeMode(mActivity)) {
                    shiftX = thumbnailViewport.mLeftBottomX > 0 ? offsetX :
                        pxNavbarHeightLandscape;
                } else {
                    shiftX = thumbnailViewport.mLeftBottomX > 0 ? offsetX : 0;
                }
                int shiftY = thumbnailViewport.mLeftBottomY > 0 ? 0 : offsetY;
                // The sign follows the same bar side as getAdjustHorizontalNavigationBarWidth:
                // positive in seascape, negative otherwise.
                int resultX = SeascapeModeUtil.isInSeascapeMode(mActivity) ?
                        thumbnailViewport.mLeftBottomX + shiftX :
                        thumbnailViewport.mLeftBottomX - shiftX;
                return new Rectangle(resultX, thumbnailViewport.mLeftBottomY + shiftY,
                        thumbnailViewport.mPxWidth - offsetX, thumbnailViewport.mPxHeight - offsetY);
            } else {
                int resultX = SeascapeModeUtil.isInSeascapeMode(mActivity) ?
                        thumbnailViewport.mLeftBottomX + offsetX :
                        thumbnailViewport.mLeftBottomX - offsetX;
                return new Rectangle(resultX,
                        thumbnailViewport.mLeftBottomY,
                        thumbnailViewport.mPxWidth,
                        thumbnailViewport.mPxHeight);
            }
        }
    }

    /**
     * Return adjust horizontal navigationBar width for ActionBar's width.
     *
     * @return int adjusted navigationBar's width.
     */
    public int getAdjustHorizontalNavigationBarWidth() {
        // The result is signed: positive in seascape, negative otherwise, for use as an x offset.
        int pxWidth = SeascapeModeUtil.isInSeascapeMode(mActivity) ?
                (int)BarUtils.getHorizontalNavigationBarWidth(mActivity) :
                (int)-BarUtils.getHorizontalNavigationBarWidth(mActivity);
        return intToPhysicalDisplayResolution(pxWidth);
    }

    public void onConfigurationChanged(Context context, Configuration configuration) {
        mConfiguration = configuration;
        mIsRtlAlphabet = BidiHelper.isRtl(context);
    }

    /**
     * Get the Top margin of scrollbar
     *
     * @return margin (in pixels)
     */
    private float getPxScrollbarMarginTop() {
        // The status and action bar heights are both in physical pixels.
        return mPxActionBarHeight + getPxStatusBarHeight();
    }

    /**
     * Get the Bottom margin of scrollbar
     *
     * @return margin (in pixels)
     */
    private float getPxScrollbarMarginBottom() {
        return 0.0f;
    }

    /**
     * Get the left margin of scroll allowing for screen flip
     * add the seascape navigation layer.
     *
     * @return margin (in pixels)
     */
    public float getPxScrollMarginLeft() {
        // Only seascape has a left margin, equal to the horizontal bar width in physical pixels.
        // Otherwise it is 0.
        return SeascapeModeUtil.isInSeascapeMode(mActivity) ?
                floatToPhysicalDisplayResolution(BarUtils.getHorizontalNavigationBarWidth(mActivity))
                : 0;
    }

    /**
     * Check if the the LayoutSettings is on seascape navigation layer
     *
     * @return boolean true is on seascape navigation layer otherwise is false
     */
    public boolean isDeviceInScapeMode() {
        // This returns false when no helper is available, as in the protected constructor or for
        // an activity that is not a ScapeModeHelperAccessor.
        if (mScapeModeHelper == null) {
            return false;
        }

        // Tablets count rotations 0 and 180 as scape mode, while phones count 90 and 270.
        if (mIsTablet) {
            if ((mScapeModeHelper.getCurrentDisplayOrientation() == Surface.ROTATION_0)
                    || (mScapeModeHelper.getCurrentDisplayOrientation() == Surface.ROTATION_180)) {
                return true;
            }
        } else {
            if ((mScapeModeHelper.getCurrentDisplayOrientation() == Surface.ROTATION_90)
                    || (mScapeModeHelper.getCurrentDisplayOrientation() == Surface.ROTATION_270)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check whether the activity is in Multiwindow(Splitscreen) mode.
     * @return True if this is in Multiwindow(Splitscreen) mode.
     */
    public boolean isInMultiWindowMode() {
       return MultiWindowUtil.isInMultiWindowMode(mActivity);
    }

    private void initViewports() {
        for (int i = 0; i < NBR_OF_VIEWPORTS; i++) {
            mViewports[i] = new ViewportValues();
        }
    }

    /**
     * Calculates the number of columns in the ListView.
     *
     * @return number of columns in the ListView
     */
    private int calcNbrListViewColumns() {
        // The tablet check comes first, so tablets keep 2 or 3 columns even in multi-window mode.
        // A square surface counts as portrait.
        boolean isLandscape = mGLSurfaceWidth > mGLSurfaceHeight;
        if (mIsTablet) {
            return isLandscape ? 3 : 2;
        } else if (isInMultiWindowMode()) {
            // In multiwindow mode, use a 1-column list view even in landscape
            return 1;
        }
        return isLandscape ? 2 : 1;
    }

    /**
     * Actually perform the calculation of all layout values.
     */
    private void updateLayoutValues() {
        // Every setter that recomputes funnels through here, so calls made before the first
        // surface size arrives do nothing. The GL width still holds NOT_INITIATED (-1) until
        // setSurfaceDimensions runs.
        if (mGLSurfaceWidth <= 0) {
            return;
        }
        // Both ratios come from the width alone, so one GL unit is the same size on both axes. For
        // example, a GL width of 2.0 over 1080 px gives about 0.00185 GL per pixel and 540 px per
        // GL unit.
        mPxToGLRatio = mGLSurfaceWidth / mPXSurfaceWidth;
        mGLToPxRatio = 1 / mPxToGLRatio;

        mGLMarginTop = mPxMarginTop * mPxToGLRatio;
        mGLMarginBottom = mPxMarginBottom * mPxToGLRatio;
        mGLPadding = mPxPadding * mPxToGLRatio;
        mGLDividerCellHeight = mPxDividerHeight * mPxToGLRatio;
        mGLDividerHeight = mGLDividerCellHeight;
        mGLDividerCenterOffsetY = mGLDividerHeight * 0.5f;
        mGLScrollbarMargin = mPxScrollbarMargin * mPxToGLRatio;

        for (int i = 0; i < NBR_OF_VIEWPORTS; i++) {
            mViewports[i].updateValues(mActivity);
        }

        float viewportWidth = mViewports[VIEWPORT_DEFAULT].mGLWidthMinusMargins;

        mListViewNbrCols = calcNbrListViewColumns();
        // For example, a usable width of 1.8 with 2 columns gives a 0.9 cell and a free half space
        // of 0.45, which is half of what remains beside one cell.
        mListViewCellWidth = viewportWidth / mListViewNbrCols;
        mListViewFreeHalfSpace = (viewportWidth - mListViewCellWidth) * 0.5f;
        mListViewCellHeight = mPxListItemHeight * mPxToGLRatio;
        mListViewItemWidth = mListViewCellWidth;
        // The item height excludes one padding so neighbouring rows are separated.
        mListViewItemHeight = mListViewCellHeight - mGLPadding;

        // Only in multi-window mode is the message pushed below the action bar.
        mMessageMarginTop = isInMultiWindowMode() ? mPxToGLRatio * mPxActionBarHeight : 0;
    }

    /**
     * Convert an integer value to the physical resolution of the display
     *
     * @param value {@code int} value to be converted
     * @return converted value (in int)
     */
    private int intToPhysicalDisplayResolution(int value) {
        // The cast truncates towards zero, so a scaled value loses its fraction.
        if (ScalableDisplayUtils.hasScalableDisplay(mActivity)) {
            return (int) (value * ScalableDisplayUtils.getPhysicalDisplayScaleFactor(mActivity));
        } else {
            return value;
        }
    }

    /**
     * Convert an float value to the physical resolution of the display
     *
     * @param value {@code float} value to be converted
     * @return converted value (in float)
     */
    private float floatToPhysicalDisplayResolution(float value) {
        if (ScalableDisplayUtils.hasScalableDisplay(mActivity)) {
            return value * ScalableDisplayUtils.getPhysicalDisplayScaleFactor(mActivity);
        } else {
            return value;
        }
    }
}
