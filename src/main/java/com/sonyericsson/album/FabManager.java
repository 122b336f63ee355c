/*
 * Shows a main floating action button that opens a shortcut panel of sub buttons, and reports each
 * sub button click to the caller's OnClickListener as a FabActionType before closing the panel.
 * Scroll, fast-scroll, view and selection events are passed unchanged to a
 * MainFabVisibilityManager, which decides whether the main button is shown. The panel is
 * registered with that manager as its action view, so the manager does not show the main button
 * while the panel is visible. The panel's buttons are rebuilt from ShortcutFabItem at construction
 * and on every configuration change. On a configuration change the panel view itself is
 * re-inflated and registered again.
 */
package com.sonyericsson.album;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.view.ShortcutLayout;

class FabManager {

    /**
     * Receives the action type of each sub button click; it is never called for the cancel button.
     */
    private final OnClickListener mOnClickListener;
    private final FloatingActionButton mMainFab;
    private final MainFabVisibilityManager mMainFabVisibilityManager;
    /**
     * Not final because onConfigurationChanged swaps in a freshly inflated panel.
     */
    private ShortcutLayout mShortcutLayout;

    FabManager(Activity activity, OnClickListener clickListener) {
        mOnClickListener = clickListener;
        mMainFab = (FloatingActionButton)activity.findViewById(R.id.main_fab);
        // The visibility manager must exist before the click listener can fire and before the
        // panel is registered as its action view.
        mMainFabVisibilityManager = new MainFabVisibilityManager(mMainFab);
        mMainFab.setOnClickListener(mMainFabListener);
        mShortcutLayout = (ShortcutLayout)activity.findViewById(R.id.shortcut_layout);
        mMainFabVisibilityManager.setActionView(mShortcutLayout);

        // Runs last because it fills and pads the panel found just above.
        initShortcutLayout(activity);
    }

    /**
     * This method is supposed to be called from Activity#onBackPressed().
     *
     * @return True if the back is consumed.
     */
    boolean onBackPressed() {
        // An open panel is closed and the main button restored. Otherwise the back press is left
        // unconsumed, so the activity handles it as usual.
        if (mShortcutLayout.getVisibility() == View.VISIBLE) {
            mShortcutLayout.setVisibility(View.GONE);
            mMainFab.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    void onScrollbarPositionChanged(int bottomPositionPx) {
        mMainFabVisibilityManager.onScrollbarPositionChanged(bottomPositionPx);
    }

    void onScrollChanged(float scrollPosY, boolean isScrollbarAvailable) {
        mMainFabVisibilityManager.onScrollChanged(scrollPosY, isScrollbarAvailable);
    }

    void onFastScrollStarted() {
        mMainFabVisibilityManager.onFastScrollStarted();
    }

    void onFastScrollFinished() {
        mMainFabVisibilityManager.onFastScrollFinished();
    }

    void onViewChanged(boolean isInLandingView) {
        mMainFabVisibilityManager.onViewChanged(isInLandingView);
    }

    /**
     * This method should be called from Activity#onConfigurationChanged.
     */
    void onConfigurationChanged(Activity activity) {
        // The panel is replaced by a new inflation so that resources for the new configuration
        // apply. Its visibility is read before removal because the new view starts from the
        // layout's default.
        ViewGroup parent = (ViewGroup)mShortcutLayout.getParent();
        int lastVisibility = mShortcutLayout.getVisibility();

        parent.removeView(mShortcutLayout);
        activity.getLayoutInflater().inflate(R.layout.album_shortcut_layout, parent, true);
        // The old panel was removed above, so this lookup finds the newly inflated one.
        mShortcutLayout = (ShortcutLayout)activity.findViewById(R.id.shortcut_layout);

        initShortcutLayout(activity);

        // Only an open panel is restored. Any other state keeps whatever the inflated layout
        // declares.
        if (lastVisibility == View.VISIBLE) {
            mShortcutLayout.setVisibility(View.VISIBLE);
        }
        // Without re-registering, the visibility manager would keep checking the detached old
        // panel.
        mMainFabVisibilityManager.setActionView(mShortcutLayout);
    }

    void onSelectionModeChanged(SelectionMode selectionMode) {
        mMainFabVisibilityManager.onSelectionModeChanged(selectionMode);
    }

    private void initShortcutLayout(Activity activity) {
        inflateSubFabs(activity);
        mShortcutLayout.setDismissListener(mDismissListener);
        adjustPadding(activity);
    }

    private void inflateSubFabs(Activity activity) {
        // Clearing first keeps a repeated call from stacking a second set of buttons.
        if (mShortcutLayout.getChildCount() > 0) {
            mShortcutLayout.removeAllViews();
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        // Buttons are added in enum declaration order, skipping items whose shouldShow is false.
        // With rating unsupported, the panel gets SCREENSHOT, VIDEO and CAMERA_ROLL, then the
        // cancel button.
        for (ShortcutFabItem item : ShortcutFabItem.values()) {
            if (item.shouldShow()) {
                // The layout is inflated against the panel for its layout params but not attached;
                // addView below attaches it.
                View subFab = inflater.inflate(R.layout.sub_fab, mShortcutLayout, false);
                TextView subFabText = (TextView)subFab.findViewById(R.id.sub_fab_txt);
                subFabText.setText(item.getTitleResId());
                FloatingActionButton subFabButton
                        = (FloatingActionButton)subFab.findViewById(R.id.sub_fab_btn);
                subFabButton.setImageResource(item.getIconResId());
                // The item is stored on the button so the single shared listener can tell which
                // button was clicked.
                subFabButton.setTag(KEY_SHORTCUT_ITEM, item);
                subFabButton.setOnClickListener(mSubFabsListener);
                mShortcutLayout.addView(subFab);
            }
        }
        // cancel fab is hardcoded in a layout, and is not included in the enums.
        View cancelFab = inflater.inflate(R.layout.cancel_fab, mShortcutLayout, false);
        FloatingActionButton closeButton = (FloatingActionButton)cancelFab
                .findViewById(R.id.close_fab);
        closeButton.setOnClickListener(mSubFabsCancelListener);
        mShortcutLayout.addView(cancelFab);
    }

    private void adjustPadding(Activity activity) {
        // In multi-window mode the padding is left as it is.
        if (MultiWindowUtil.isInMultiWindowMode(activity)) {
            return;
        }
        Configuration configuration = activity.getResources().getConfiguration();
        // Portrait pads the bottom by the portrait navigation bar height. Landscape uses the
        // landscape height: phones pad the right edge, other device types pad the bottom.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mShortcutLayout.setPadding(0, 0, 0,
                    (int)BarUtils.getNavigationbarHeightPortrait(activity));
        } else {
            int naviBarHeight = (int)BarUtils.getNavigationbarHeightLandscape(activity);
            DeviceType deviceType = DeviceType.fromConfiguration(configuration);
            if (deviceType.equals(DeviceType.PHONE)) {
                mShortcutLayout.setPadding(0, 0, naviBarHeight, 0);
            } else {
                mShortcutLayout.setPadding(0, 0, 0, naviBarHeight);
            }
        }
    }

    /**
     * The enums are the kind of sub FABs that appear under the main FAB.
     * If a new sub FAB is added, it needs to be registered here as well.
     */
    private enum ShortcutFabItem {
        /**
         * Each item's visibility is fixed when the enum is initialized, so FAVOURITE reads rating
         * support only once.
         */
        SCREENSHOT(R.string.album_strings_screenshot_txt, R.drawable.ic_screenshot, true),
        FAVOURITE(R.string.drawer_item_title_favourites,
                R.drawable.ic_favorites, RatingHelper.isRatingSupported()),
        VIDEO(R.string.drawer_item_title_videos, R.drawable.ic_movie, true),
        CAMERA_ROLL(R.string.album_fab_camera_txt, R.drawable.ic_camera_roll, true);

        private final int mTitleResId;
        private final int mIconResId;
        private final boolean mShouldShow;

        ShortcutFabItem(int titleResId, int iconResId, boolean shouldShow) {
            mTitleResId = titleResId;
            mIconResId = iconResId;
            mShouldShow = shouldShow;
        }

        /**
         * Returns the sub FAB title's resource ID.
         *
         * @return The resource ID.
         */
        int getTitleResId() {
            return mTitleResId;
        }

        /**
         * Returns the sub FAB icon's resource ID.
         *
         * @return The resource ID.
         */
        int getIconResId() {
            return mIconResId;
        }

        /**
         * This method determines if the sub FAB is shown or not.
         * Usually it follows feature support state.
         *
         * @return True if the sub FAB should be shown. False if not.
         */
        boolean shouldShow() {
            return mShouldShow;
        }
    }

    private final View.OnClickListener mSubFabsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks on views without this tag do nothing, and the panel stays open.
            ShortcutFabItem item =
                    (ShortcutFabItem)view.getTag(KEY_SHORTCUT_ITEM);
            if (item != null) {
                // Each item maps to the FabActionType of the same meaning; FAVOURITE maps to
                // FAVORITE.
                switch (item) {
                    case SCREENSHOT:
                        mOnClickListener.onClicked(FabActionType.SCREENSHOT);
                        break;
                    case FAVOURITE:
                        mOnClickListener.onClicked(FabActionType.FAVORITE);
                        break;
                    case VIDEO:
                        mOnClickListener.onClicked(FabActionType.VIDEO);
                        break;
                    case CAMERA_ROLL:
                        mOnClickListener.onClicked(FabActionType.CAMERA_ROLL);
                        break;
                }
                // After the callback returns, the panel closes and the main button reappears,
                // matching the back and cancel paths.
                mShortcutLayout.setVisibility(View.GONE);
                mMainFab.setVisibility(View.VISIBLE);
            }
        }
    };

    private final View.OnClickListener mMainFabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The main button is hidden while the panel is shown.
            mMainFab.setVisibility(View.INVISIBLE);
            mShortcutLayout.showWithAnimation();
        }
    };

    private final View.OnClickListener mSubFabsCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mShortcutLayout.setVisibility(View.GONE);
            mMainFab.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The panel's own dismissal only needs the main button restored; this listener leaves the
     * panel's visibility alone.
     */
    private final ShortcutLayout.DismissListener mDismissListener =
            new ShortcutLayout.DismissListener() {
                @Override
                public void onDismissed() {
                    mMainFab.setVisibility(View.VISIBLE);
                }
            };

    /**
     * This enum is used to distinguish which button was pressed.
     */
    enum FabActionType {
        SCREENSHOT, FAVORITE, VIDEO, CAMERA_ROLL
    }

    /**
     * The callback of the sub FAB with given FabActionType.
     */
    interface OnClickListener {
        void onClicked(FabActionType type);
    }

    /**
     * View.setTag(int, Object) needs an application resource id as its key, so a view id resource
     * serves as the key.
     */
    private static final int KEY_SHORTCUT_ITEM = R.id.view_tag_fab_pressed_info;
}
