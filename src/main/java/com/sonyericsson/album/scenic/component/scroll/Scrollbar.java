package com.sonyericsson.album.scenic.component.scroll;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.ActivityLifecycleListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiDrawableFactory;
import com.sonyericsson.album.ui.banner.drawable.ViewDrawable;
import com.sonyericsson.album.ui.banner.drawable.geometry.UiGeometry;
import com.sonyericsson.album.util.ScalableDisplayUtils;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;

/**
 * The {@link Scrollbar} is responsible for displaying the scrollbar which the
 * user can drag to navigate through the items. This component will fade in/out
 * based on the user's interaction, and also shows a small info box when it is
 * being dragged.
 */
public final class Scrollbar extends SceneNode implements ActivityLifecycleListener,
        UiGeometry.UiGeometryUpdateListener {

    /**
     * The appearing change runs 300 ms with a fast-out-slow-in curve; the month and year text are
     * shown only when it ends.
     */
    private static final long APPEARING_TRANSITION_DURATION_MILLIS = 300L;
    private static final long DISAPPEARING_STAGGER_DURATION_MILLIS = -200L;
    private static final long DISAPPEARING_TRANSITION_DURATION_MILLIS = 200L;

    private static final String SCROLLBAR = "scrollbar";

    /**
     * A scroll offset in pixels. When the actual position differs from the
     * visual position by no more than this threshold, the scrollbar is not
     * moved.
     */
    private static final int SCROLL_CONTENT_THRESHOLD_PIXELS = 10;
    private static final float Z_OFFSET = 0.001f;

    private static final long INVALID_DATE_TAKEN = -1;

    private final DefaultStuff mDefaultStuff;
    private final AnimationPathController mAnimationPathController = new AnimationPathController();
    private final UiDrawableFactory mDrawableFactory;

    /**
     * Date formatter used for the scrollbar info text.
     */
    private DateFormatter mFormatter;

    private final SceneNode mScrollbarNode;
    private final Transform mScrollbarNodeTransform;

    private ViewDrawable mViewDrawable;

    /**
     * The length of the contents in GL coordinate system.
     */
    private float mContentRange;

    private ViewGroup mTextureContainer;
    private ViewGroup mScrollbarLayout;
    private Space mHandleView;
    private ViewGroup mInfoContainer;
    private TextView mMonthView;
    private TextView mYearView;

    /**
     * A visible scrollbar position [0.0, 1.0] for view.
     */
    private float mVisualPosition;

    private float mScrollableHeight;
    private String mLastShownYear;
    private String mLastShownMonth;
    private SceneNode mHitNode;
    private AABB mHitBox;
    private AABB mEmptyBox;
    /**
     * An actual position which correspond a current camera position.
     */
    private float mActualPosition;
    /**
     * Starts as the sentinel, so reloadDrawable skips restoring the month and year text until
     * onActiveItem has supplied a date.
     */
    private long mLastDateTime = INVALID_DATE_TAKEN;
    private int mViewport;
    private boolean mShowScrollbarInfo;
    private final ScrollbarVisibilityManager mVisibilityManager;
    private boolean mScrollbarDragged;
    private boolean mResumed;

    /**
     * Constructs the scrollbar node.
     *
     * @param defaultStuff      All the default stuff needed.
     * @param showScrollbarInfo If the scrollbar info should be shown when dragged.
     */
    public Scrollbar(DefaultStuff defaultStuff, boolean showScrollbarInfo) {
        super(SCROLLBAR + " root");

        mDefaultStuff = defaultStuff;
        // Registered weakly. release() removes it again before dropping the drawable.
        mDefaultStuff.addWeakLifecycleListener(this);
        mDrawableFactory = mDefaultStuff.getDrawableFactory();
        mFormatter = new DateFormatter(mDefaultStuff.mAndroidContext);
        // The drawable must exist before initViews, which looks up every child view in the
        // drawable's inflated layout.
        mViewDrawable = loadViewDrawable();
        initViews(mViewDrawable.getView());
        // The resources created above are live, so a first onResume does not reload them. Only a
        // prior onPause clears this flag.
        mResumed = true;
        mScrollbarNode = new SceneNode("ScrollbarNode");
        mScrollbarNode.addChild(mViewDrawable);
        mScrollbarNodeTransform = mScrollbarNode.getTransform();
        addChild(mScrollbarNode);

        mHitBox = new AABB();
        mHitNode = new SceneNode("ScrollbarHitNode");
        // The hit box stays zero-sized until onScrollbarLoaded knows the texture and handle sizes.
        updateHitBox(0, 0, 0, 0, 0, 0);
        mScrollbarNode.addChild(mHitNode);

        mShowScrollbarInfo = showScrollbarInfo;

        mEmptyBox = new AABB();
        mEmptyBox.set(0, 0, 0, 0, 0, 0);

        // The manager drives the same controller that updateScene advances, and only while it
        // reports that an animation update is needed.
        mVisibilityManager = new ScrollbarVisibilityManager(this, mAnimationPathController,
                mDefaultStuff);
        mVisibilityManager.setViewDrawable(mViewDrawable);
    }

    /**
     * Returns if the scrollbar info should be shown when dragged.
     *
     * @return True if set to be shown, false if not.
     */
    public boolean shouldShowInfo() {
        return mShowScrollbarInfo;
    }

    private void initViews(View view) {
        mTextureContainer = view.findViewById(R.id.scrollbar_container);
        mScrollbarLayout = view.findViewById(R.id.scrollbar_layout);
        mScrollbarLayout.setLayoutTransition(createScrollbarTransition());
        mInfoContainer = view.findViewById(R.id.scrollbar_info_container);
        mMonthView = view.findViewById(R.id.scrollbar_info_month);
        mYearView = view.findViewById(R.id.scrollbar_info_year);
        mHandleView = view.findViewById(R.id.scrollbar_handle_view);
        setupLayout();
    }

    /**
     * Make sure that all layouts are correct, we do this in code because views is in texture and
     * cannot rely on them containing sensible values.
     */
    private void setupLayout() {
        Context mAndroidContext = mDefaultStuff.mAndroidContext;
        // On a scalable display, dimensions are resolved against the physical display context so
        // they match the texture's pixels.
        if (ScalableDisplayUtils.hasScalableDisplay(mAndroidContext)) {
            mAndroidContext = ScalableDisplayUtils.createContextForPhysicalDisplay(mAndroidContext);
        }
        Resources resources = mAndroidContext.getResources();
        float maxWidth = mFormatter.getLongestMonthPixels(mAndroidContext,
                R.dimen.scrollbar_info_text_size);
        float horizontalPadding = resources
                .getDimension(R.dimen.scrollbar_info_horizontal_padding);
        float infoMargin = resources.getDimension(R.dimen.scrollbar_info_margin);
        float scrollBarHandleWidth = resources.getDimension(R.dimen.scrollbar_handle_width);
        float maxDrawerWidth = resources.getDimension(R.dimen.scrollbar_info_width);

        // The widest localized month plus margin, e.g. 120 + 8 = 128 px.
        int maxLabelWidth = (int) (maxWidth + infoMargin);
        // When the info width resource already exceeds that label width, the sizes from the layout
        // resource are kept unchanged.
        if (maxDrawerWidth > maxLabelWidth) {
            return;
        }

        // Use a transparent texture capable of containing the info box.
        int maxWidthTotal = (int) (horizontalPadding + maxLabelWidth
                + scrollBarHandleWidth);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidthTotal,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTextureContainer.setLayoutParams(params);
        // The minimum width is also set so the container cannot measure narrower than the info
        // box.
        mTextureContainer.setMinimumWidth(maxWidthTotal);
        LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(maxLabelWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mInfoContainer.setLayoutParams(backgroundParams);
    }

    private LayoutTransition createScrollbarTransition() {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(LayoutTransition.CHANGE_APPEARING,
                APPEARING_TRANSITION_DURATION_MILLIS);
        layoutTransition.setInterpolator(LayoutTransition.CHANGE_APPEARING,
                new FastOutSlowInInterpolator());
        layoutTransition.setDuration(LayoutTransition.CHANGE_DISAPPEARING,
                DISAPPEARING_TRANSITION_DURATION_MILLIS);
        layoutTransition
                .setStagger(LayoutTransition.CHANGE_DISAPPEARING, DISAPPEARING_STAGGER_DURATION_MILLIS);
        layoutTransition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING,
                new FastOutSlowInInterpolator());
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container,
                    View view, int transitionType) {
                // The text is hidden before the info box shrinks and is not visible while it
                // resizes.
                if (transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    mMonthView.setVisibility(View.GONE);
                    mYearView.setVisibility(View.GONE);
                }
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                    int transitionType) {
                if (transitionType == LayoutTransition.CHANGE_APPEARING) {
                    mMonthView.setVisibility(View.VISIBLE);
                    mYearView.setVisibility(View.VISIBLE);
                }
            }
        });
        return layoutTransition;
    }

    private ViewDrawable loadViewDrawable() {
        ViewDrawable drawable = mDrawableFactory.createInteractiveView(
                R.layout.scrollbar, this);
        // onLoaded may run after this method returns. The hit box and transform are sized only
        // there.
        drawable.load(new UiDrawable.LoadListener() {
            @Override
            public void onLoaded(UiDrawable uiDrawable) {
                onScrollbarLoaded((ViewDrawable) uiDrawable);
            }
        });
        return drawable;
    }

    @Override
    public void onResume() {
        if (!mResumed) {
            // The mResumed guard makes repeated onResume calls reload once.
            reloadDrawable();
            mResumed = true;
        }
    }

    private void reloadDrawable() {
        // The formatter is rebuilt so month and year names follow the current context.
        mFormatter = new DateFormatter(mDefaultStuff.mAndroidContext);
        if (mViewDrawable == null) {
            mViewDrawable = loadViewDrawable();
            mVisibilityManager.setViewDrawable(mViewDrawable);
        }
        initViews(mViewDrawable.getView());
        if (mLastDateTime != INVALID_DATE_TAKEN) {
            // The cached strings are cleared so the IfNeeded checks write text into the freshly
            // looked-up views even when it is unchanged.
            mLastShownMonth = null;
            mLastShownYear = null;
            setMonthTextIfNeeded(mLastDateTime);
            setYearTextIfNeeded(mLastDateTime);
        }
        // Re-attaches the drawable that releaseDrawable detached.
        mScrollbarNode.addChild(mViewDrawable);
    }

    @Override
    public void onPause() {
        if (mResumed) {
            releaseDrawable();
            mResumed = false;
        }
    }

    private void releaseDrawable() {
        if (mViewDrawable != null) {
            // The drawable is detached before release so the scene never holds a released
            // drawable. Null then marks the released state that other methods check.
            mScrollbarNode.removeChild(mViewDrawable);
            mViewDrawable.release();
            mViewDrawable.releaseDrawable();
            mViewDrawable = null;
        }
    }

    @Override
    public void release() {
        // Unregistering first keeps a lifecycle callback from reloading the drawable during
        // release.
        mDefaultStuff.removeWeakLifecycleListener(this);
        releaseDrawable();
        super.release();
    }

    @Override
    public void updateScene(long frameTimeNanos, float frameTimeSeconds) {
        if (mVisibilityManager.needsAnimationUpdate()) {
            mAnimationPathController.update(this, frameTimeNanos, frameTimeSeconds);
        }
        if (mViewDrawable != null) {
            mViewDrawable.updateScene(frameTimeNanos, frameTimeSeconds);
        }
    }

    /**
     * Informs the scrollbar which item is currently active.
     *
     * @param itemDateTime The date taken of the current out-most item.
     */
    public void onActiveItem(long itemDateTime) {
        // Repeated timestamps are ignored. Each setter also skips setText when the formatted text
        // is unchanged, e.g. two dates in the same month update neither view.
        if (mLastDateTime != itemDateTime) {
            mLastDateTime = itemDateTime;
            setMonthTextIfNeeded(mLastDateTime);
            setYearTextIfNeeded(mLastDateTime);
        }
    }

    private void setMonthTextIfNeeded(long itemDateTime) {
        String longMonth = mFormatter.getLocalizedMonth(itemDateTime);
        if (!TextUtils.equals(mLastShownMonth, longMonth)) {
            mMonthView.setText(longMonth);
            mLastShownMonth = longMonth;
        }
    }

    private void setYearTextIfNeeded(long itemDateTime) {
        String shortYear = mFormatter.getLocalizedYear(itemDateTime);
        if (!TextUtils.equals(mLastShownYear, shortYear)) {
            mYearView.setText(shortYear);
            mLastShownYear = shortYear;
        }
    }

    /**
     * Check if the user is scrolling with the scrollbar.
     *
     * @return True if the user is scrolling with the scrollbar.
     */
    public boolean isDragged() {
        return mScrollbarDragged;
    }

    void onDown(UiTouchEvent event) {
        // A drag starts only when the touched node lies in this subtree, such as the hit node.
        mScrollbarDragged = isAncestor(event.getHitNode());
        mVisibilityManager.onDown(mScrollbarDragged);
        if (mScrollbarDragged && mShowScrollbarInfo) {
            showInfo(true);
        }
    }

    void onUp() {
        mVisibilityManager.onUp();
        // The info is hidden only if the drag began on the scrollbar.
        if (mScrollbarDragged) {
            showInfo(false);
            mScrollbarDragged = false;
        }
    }

    void onScroll() {
        mVisibilityManager.onScroll();
    }

    boolean needsPositionUpdate() {
        return mVisibilityManager.needsPositionUpdate();
    }

    /**
     * Shows the scrollbar and fades it out after a delay.
     */
    public void showAndFadeOutDelayed() {
        mVisibilityManager.showAndFadeOutDelayed();
    }

    /**
     * Hide the scrollbar.
     */
    public void hide() {
        mVisibilityManager.hide();
    }

    private void onScrollbarLoaded(ViewDrawable viewDrawable) {
        invalidateBoundingVolume(viewDrawable.getUiGeometry());
        updateTransform(mViewport);
        // The hit width is the handle's measured width plus the layout's start padding.
        updateHitBox(mViewDrawable.getMaterial().getWidth(),
                mViewDrawable.getMaterial().getHeight(),
                mHandleView.getMeasuredWidth() + mScrollbarLayout.getPaddingStart());
    }

    @Override
    public void onUiGeometryUpdated(UiGeometry geometry) {
        invalidateBoundingVolume(geometry);
    }

    private void invalidateBoundingVolume(UiGeometry geometry) {
        GeometryNode node = geometry.getNode();
        // On load and on every geometry update, the drawable's node and mesh bounds are set to the
        // shared zero box. This leaves mHitNode's box as the one sized here.
        node.setBoundingVolume(mEmptyBox);
        Mesh mesh = node.getMesh();
        if (mesh != null) {
            mesh.setBoundingVolume(mEmptyBox);
        }
    }

    private void showInfo(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mInfoContainer.setVisibility(visibility);
    }

    /**
     * The scrollbar has a different transform when the viewport is changed.
     * Call this method every time the viewport is changed.
     *
     * @param viewport Currently used viewport.
     */
    public void surfaceChanged(int viewport) {
        // Ignored while released, so mViewport keeps its previous value until the next call after
        // reload.
        if (mViewDrawable == null) {
            return;
        }
        mViewport = viewport;

        // The transform is updated before the height and position because resumePosition
        // re-applies the transform for the new viewport.
        updateTransform(mViewport);
        updateScrollableHeight(mViewport);
        resumePosition();

        if (mViewDrawable != null) {
            mViewDrawable.getView().invalidate();
        }
    }

    /**
     * Returns the current scrollable height.
     *
     * @return The height of the scrollable area.
     */
    public float getScrollableHeight() {
        return mScrollableHeight;
    }

    /**
     * Update the size of the scrollable region.
     *
     * @param viewport Currently used viewport.
     */
    public void updateScrollableHeight(int viewport) {
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        LayoutSettings.ViewportValues viewportValues = layoutSettings.mViewports[viewport];

        // Subtract the tab positions.
        int scrollbarHeight = mViewDrawable.getMaterial().getHeight();
        // Despite the name, this holds the viewport's GL height.
        float width = viewportValues.mGLHeight;
        float scrollbarHeightGL = scrollbarHeight * layoutSettings.mPxToGLRatio;
        float topTabHeight = viewportValues.mGLScrollStopTop;
        float bottomTabHeight = viewportValues.mGLScrollStopBottom;
        float topMargin = viewportValues.mGLScrollbarMarginTop;
        float bottomMargin = viewportValues.mGLScrollbarMarginBottom;
        // The travel range of the scrollbar, e.g. 10 - 1 - 1 - 2 - 0.5 - 0.5 = 5 GL units. This
        // requires a loaded drawable.
        mScrollableHeight = width - topTabHeight - bottomTabHeight - scrollbarHeightGL
                - topMargin - bottomMargin;
    }

    private void resumePosition() {
        if (mViewDrawable == null) {
            return;
        }
        /*
         * mVisualPosition needs to be reset here or the position transform will
         * not update to match the current position when the view port is
         * changed.
         */
        float visually = mVisualPosition;
        // -1 lies outside [0, 1], so the difference from any clamped target is at least 1.
        mVisualPosition = -1.0f;
        visually = Math.min(Math.max(visually, 0.0f), 1.0f);
        changePositionIfNeeded(mVisualPosition, visually);
    }

    /**
     * Returns true if the the position has been update, this can be queried by
     * the scrollbar hit listener. If an update was triggered so not perform any
     * hit etc.
     *
     * @param position      A floating position [0.0-1.0] for the scrollbar.
     * @param contentHeight The height of the content.
     * @return True if position needs to be updated.
     */
    public boolean setPosition(float position, float contentHeight) {
        if (mViewDrawable == null) {
            return false;
        }
        mContentRange = contentHeight;
        // Positions are clamped to [0, 1], e.g. 1.2 becomes 1.0.
        position = Math.min(Math.max(position, 0.0f), 1.0f);
        return changePositionIfNeeded(mVisualPosition, position);
    }

    private boolean changePositionIfNeeded(float visually, float actually) {
        // The actual position is recorded even when the visual one does not move.
        mActualPosition = actually;
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        float pxToGLRatioHeight = layoutSettings.mGLSurfaceHeight / layoutSettings.mPXSurfaceHeight;

        // 10 px in GL units. E.g. 2.0 GL over 1000 px gives 0.002 per px and a 0.02 threshold.
        // Content of 5 GL units moving from 0.300 to 0.305 gives 0.025, which is greater than
        // 0.02, so the scrollbar moves.
        float threshold = pxToGLRatioHeight * SCROLL_CONTENT_THRESHOLD_PIXELS;
        if (Math.abs(visually - actually) * mContentRange > threshold) {
            mVisualPosition = actually;
            updateTransform(mViewport);
            return true;
        }
        return false;
    }

    private void updateTransform(int viewport) {
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        LayoutSettings.ViewportValues viewportValues = layoutSettings.mViewports[viewport];
        int width = mViewDrawable.getMaterial().getWidth();
        int height = mViewDrawable.getMaterial().getHeight();
        float surfaceWidth = viewportValues.mGLWidth;
        float surfaceHeight = viewportValues.mGLHeight;
        float scrollbarHeight = height * layoutSettings.mPxToGLRatio;
        float topTabHeight = viewportValues.mGLScrollStopTop;
        float bottomTabHeight = viewportValues.mGLScrollStopBottom;
        float topMargin = viewportValues.mGLScrollbarMarginTop;
        float bottomMargin = viewportValues.mGLScrollbarMarginBottom;

        // The top edge starts below the top stop and margin and descends by the position times the
        // travel range. E.g. height 10, stop 1, margin 0.5, travel 5 gives y = 3.5 at position 0
        // and y = -1.5 at position 1.
        float y = surfaceHeight * .5f - topTabHeight
                - topMargin - mVisualPosition * (surfaceHeight - topTabHeight
                - bottomTabHeight - scrollbarHeight - bottomMargin - topMargin);
        float scrollbarWidth = width * layoutSettings.mPxToGLRatio;
        // The node origin is the texture's top-left corner, matching the hit box spanning x >= 0
        // and y <= 0. In LTR the right edge sits the margin inside the surface's right edge. In
        // RTL the left edge sits the margin inside the left edge.
        float translationX = 0.5f * surfaceWidth - scrollbarWidth
                - layoutSettings.mGLScrollbarMargin;
        float translationXInRtl = -0.5f * surfaceWidth + layoutSettings.mGLScrollbarMargin;
        if (layoutSettings.mIsRtlAlphabet) {
            translationX = translationXInRtl;
        }
        mScrollbarNodeTransform.setIdentity().translate(translationX,
                y, Z_OFFSET);
    }

    private void updateHitBox(int width, int height, int scrollbarHandleWidthPx) {
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        float scrollbarWidth = width * layoutSettings.mPxToGLRatio;
        float scrollbarHeight = height * layoutSettings.mPxToGLRatio;
        float scrollbarHandleWidth = scrollbarHandleWidthPx * layoutSettings.mPxToGLRatio;
        if (!layoutSettings.mIsRtlAlphabet) {
            // In LTR only the rightmost handle-wide strip is hit-testable. E.g. 100 px wide, 30 px
            // handle and ratio 0.01 give x from 0.7 to 1.0. In RTL it is the leftmost strip.
            updateHitBox(scrollbarWidth - scrollbarHandleWidth,
                    -scrollbarHeight, 0.0f, scrollbarWidth, 0.0f, 0.0f);
        } else {
            updateHitBox(0.0f, -scrollbarHeight, 0.0f, scrollbarHandleWidth, 0.0f, 0.0f);
        }
    }

    private void updateHitBox(float minX, float minY, float minZ, float maxX, float maxY,
                              float maxZ) {
        mHitBox.set(minX, minY, minZ, maxX, maxY, maxZ);
        mHitNode.setBoundingVolume(mHitBox);
    }

    /**
     * Returns the actual scrollbar position [0.0 - 1.0].
     *
     * @return The position of the scrollbar.
     */
    public float getPosition() {
        return mActualPosition;
    }

    /**
     * Returns the actual scrollbar position in pixels. Takes the end tabs and
     * margins into account.
     *
     * @return The scrollbar position in pixels.
     */
    public int getPositionPixels() {
        // Uses the position last passed in. getScreenY uses the position currently drawn.
        return getPositionPixels(mActualPosition);
    }

    /**
     * Returns the displayed scrollbar position in pixels. Takes the end tabs
     * and margins into account.
     *
     * @return The displayed scrollbar position in pixels.
     */
    public int getScreenY() {
        return getPositionPixels(mVisualPosition);
    }

    private int getPositionPixels(float position) {
        // -1 is returned while the drawable is released.
        if (mViewDrawable == null) {
            return -1;
        }
        int viewport = mViewport;
        LayoutSettings layoutSettings = mDefaultStuff.mLayoutSettings;
        float glToPxRatio = layoutSettings.mGLToPxRatio;
        LayoutSettings.ViewportValues viewportValues = layoutSettings.mViewports[viewport];

        int height = mViewDrawable.getMaterial().getHeight();
        float surfaceHeight = viewportValues.mGLHeight * glToPxRatio;
        float topTabHeight = viewportValues.mGLScrollStopTop * glToPxRatio;
        float bottomTabHeight = viewportValues.mGLScrollStopBottom * glToPxRatio;
        float topMargin = viewportValues.mGLScrollbarMarginBottom * glToPxRatio;
        float bottomMargin = viewportValues.mGLScrollbarMarginTop * glToPxRatio;

        // Travel range in pixels, offset from the top by the top stop and a margin. E.g. surface
        // 1000, stops 50, height 100, margins 10 give 780. Position 0.5 gives 390 + 50 + 10 = 450.
        // It uses the viewport last given to surfaceChanged.
        float y = surfaceHeight - topTabHeight - bottomTabHeight - height - topMargin
                - bottomMargin;
        float min = position * y;
        float offset = topTabHeight + bottomMargin + min;
        return Math.round(offset);
    }
}
