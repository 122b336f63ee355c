package com.sonyericsson.album.actionlayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.util.ScapeModeHelper;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.BarUtils;

import java.util.List;

/**
 * A base class for dynamically added components that handle incoming actions.
 * The recipient is requested to use this class instead of directly extending Fragment.
 */
public abstract class AbstractActionLayerFragment extends Fragment implements ActionLayer {
    /**
     * Marks a size not measured yet. getWidth and getHeight return it until the first global
     * layout, so the first size callback always reports -1 as the old size.
     */
    private static final int INVALID_SIZE = -1;
    /**
     * Starts as UNDEFINED so that the first updateActionLayerPositionIfNeeded call sees a change
     * and applies the margins.
     */
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;
    private final ActionItemSet mActionItemSet = new ActionItemSet();
    protected View mActionLayerView;
    private FrameLayout mActionLayerContainer;
    private AnimationHelper mAnimationHelper;
    private int mWidth = INVALID_SIZE;
    private int mHeight = INVALID_SIZE;
    private ActionLayerSizeChangedListener mSizeChangedListener;
    private ScapeModeHelper mScapeModeHelper;
    /**
     * Seascape and landscape report the same orientation, so updateActionLayerPositionIfNeeded
     * cannot detect this switch. This listener re-applies the margins directly. It is registered
     * only between onStart and onStop.
     */
    private final ScapeModeHelper.ScapeModeChangeListener mScapeModeChangeListener =
            new ScapeModeHelper.ScapeModeChangeListener() {
        @Override
        public void onScapeModeChanged() {
            updateActionLayerPosition();
        }
    };
    private boolean mLastMultiWindowMode;
    private int mHighlightPlaceholderHeight;

    /**
     * Listener for notifying when the size of action layer changed.
     */
    public interface ActionLayerSizeChangedListener {
        /**
         * Called when the size of action layer changed.
         *
         * @param oldWidth old width in pixels
         * @param oldHeight old height in pixels
         * @param newWidth new width in pixels
         * @param newHeight new height in pixels
         */
        void onActionLayerSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this call.
     * <br>
     * Note: Only used if SDK version < 23 since the onAttach(Context) was added in API 23.
     *
     * @param activity The activity which the fragment is attach to.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls both onAttach variants. The guard keeps
        // onAttachToContext from running twice there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this call.
     * <br>
     * Note: Only used if SDK version is >= 23 since the onAttach(Context) was added in API 23.
     *
     * @param context The context which the fragment is attach to.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this call.
     *
     * @param context The context which the fragment is attach to.
     */
    @CallSuper
    protected void onAttachToContext(Context context) {
        // Sizes are only reported if the host context implements the listener. Otherwise they are
        // still tracked for getWidth and getHeight.
        if (context instanceof ActionLayerSizeChangedListener) {
            mSizeChangedListener = (ActionLayerSizeChangedListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment instance. The set offers no removal, so these items stay for the
        // fragment's whole lifetime.
        mActionItemSet.add(getActions());
        mScapeModeHelper = new ScapeModeHelper(getActivity());
        // Used as a negative top margin on the container; see onUpdateActionLayerLayoutMargin.
        mHighlightPlaceholderHeight = getActivity().getResources().getDimensionPixelSize(
                R.dimen.highlight_navigation_placeholder_height);
    }

    @Override
    public void onStart() {
        super.onStart();
        mScapeModeHelper.setScapeModeChangeListener(mScapeModeChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActionItemSet.onResume();
        // Always re-applies the margins, because the navigation bar or scape mode may have changed
        // while paused.
        updateActionLayerPosition();
    }

    /**
     * Inflates the layout for the fragment.
     *
     * @param inflater the layout inflater.
     * @param container the parent container.
     * @param savedInstanceState instance state for retrieving earlier stored state.
     * @return the view used for the action layer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The FrameLayout is looked up in the parent container, not in the inflated view. Its
        // layout params must be RelativeLayout.LayoutParams, or the cast in
        // updateActionLayerPosition fails.
        mActionLayerContainer = (FrameLayout)container.findViewById(R.id.action_layer);
        mActionLayerContainer.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        return setupActionLayerView(inflater, container);
    }

    /**
     * Inflates the action layout for the fragment.
     * @param inflater the layout inflater.
     * @param container the parent container.
     * @return action layout view.
     */
    @CallSuper
    protected View setupActionLayerView(LayoutInflater inflater, ViewGroup container) {
        mActionLayerView = inflateActionLayerView(inflater, container);

        // Needs the inflated view. ActionItemSet throws if created twice, so
        // destroyActionLayerView must run before any second setup.
        mActionItemSet.onCreate(inflater, mActionLayerView);
        mAnimationHelper = new AnimationHelper(mActionLayerView);

        // Applies the margins only if the orientation or multi-window mode changed since the last
        // time they were applied.
        updateActionLayerPositionIfNeeded();

        return mActionLayerView;
    }

    /**
     * Inflates the layout for the fragment.
     */
    private View inflateActionLayerView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(getLayout(), container, false);
        v.setVisibility(getInitialVisibility());
        return v;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * Destroys the action layerview. After this call the action layerview will be detached. After
     * a new call to {@link #setupActionLayerView(LayoutInflater, ViewGroup)} reattachment is
     * possible.
     * <p>
     * Note: after a call to this method, the {@link #mActionItemSet}'s (and thereby its
     * items') {@link ActionItem#onDestroy()} will also be called.
     */
    protected void destroyActionLayerView() {
        // Items are destroyed before their parent view is removed. This also resets the set so it
        // can be created again.
        mActionItemSet.onDestroy();
        mActionLayerContainer.removeView(mActionLayerView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyActionLayerView();
        // Pairs with the registration in onCreateView.
        mActionLayerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSizeChangedListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        mActionItemSet.onStop();
        mScapeModeHelper.setScapeModeChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScapeModeHelper != null) {
            mScapeModeHelper.destroy();
            mScapeModeHelper = null;
        }
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#show()
     */
    @Override
    public void show() {
        // No-op while already visible, or before setupActionLayerView has created the animation
        // helper.
        if (isShowing()) {
            return;
        }
        if (mAnimationHelper == null) {
            return;
        }
        mAnimationHelper.startShowAnimation();
        // Items are refreshed only if the view is visible at this point; see invalidate.
        invalidate();
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#hide()
     */
    @Override
    public void hide() {
        if (!isShowing()) {
            return;
        }
        if (mAnimationHelper == null) {
            return;
        }
        mAnimationHelper.startHideAnimation();
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#setActionListener(ActionListener)
     */
    @Override
    public void setActionListener(ActionListener listener) {

        mActionItemSet.setActionListener(listener);
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#setKeyguardHelper(KeyguardHelper)
     */
    @Override
    public void setKeyguardHelper(KeyguardHelper keyguardHelper) {
        mActionItemSet.setKeyguardHelper(keyguardHelper);
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#isShowing()
     */
    @Override
    public boolean isShowing() {
        // False before onCreateView, when no view exists.
        return (mActionLayerView != null) && (mActionLayerView.getVisibility() == View.VISIBLE);
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#setAlbumItem(AlbumItem)
     */
    @Override
    public void setAlbumItem(AlbumItem albumItem) {
        mActionItemSet.setAlbumItem(albumItem);
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#invalidate()
     */
    @Override
    public void invalidate() {
        // Skipped while detached or hidden. show() calls this again when the layer becomes
        // visible.
        if (!isAdded() || !isShowing()) {
            return;
        }

        mActionItemSet.update();
    }

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#handleBackPressed()
     */
    @Override
    public final boolean handleBackPressed() {
        if (!isAdded()) {
            return false;
        }

        // The first item that consumes the press stops the chain and the subclass is not told.
        if (mActionItemSet.onBackPressed()) {
            return true;
        }

        // The subclass is notified, but false is still returned so the host continues its own back
        // handling.
        onBackPressed();
        return false;
    }

    protected abstract void onBackPressed();

    /**
     * @see com.sonyericsson.album.actionlayer.ActionLayer#requestFocus()
     */
    @Override
    public void requestFocus() {
        if (mActionLayerView != null) {
            mActionLayerView.requestFocus();
        }
    }

    /**
     * Called on orientation change, to be able to time different animations.
     */
    @Override
    public void onOrientationChange() {
        mActionItemSet.onOrientationChange();
        // Re-positions the layer before requesting layout, so the new margins take effect in the
        // next pass.
        updateActionLayerPositionIfNeeded();

        if (mActionLayerView != null) {
            mActionLayerView.requestLayout();
        }
        // Updates ActionLayer items
        invalidate();
    }

    /**
     * @see com.sonyericsson.album.actionlayer.MultipleSelectionController#isMultipleSelectionModeAvailable()
     */
    @Override
    public boolean isMultipleSelectionModeAvailable() {
        return false;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateActionLayerPositionIfNeeded();
    }

    /**
     * Sets the container's margins and the content view's margins, then records the state they
     * were computed for. The layout from getLayout must contain getContentViewId, and that view's
     * params must be MarginLayoutParams.
     */
    protected void updateActionLayerPosition() {
        Configuration configuration = getResources().getConfiguration();
        Activity activity = getActivity();
        if (mActionLayerContainer != null) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)mActionLayerContainer.getLayoutParams();
            onUpdateActionLayerLayoutMargin(layoutParams);
            mActionLayerContainer.setLayoutParams(layoutParams);
        }
        if (mActionLayerView != null) {
            View contentView = mActionLayerView.findViewById(getContentViewId());
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
            onUpdateContentViewLayoutMargin(lp);
            contentView.setLayoutParams(lp);
        }
        mLastOrientation = configuration.orientation;
        mLastMultiWindowMode = MultiWindowUtil.isInMultiWindowMode(activity);
    }

    private void updateActionLayerPositionIfNeeded() {
        Configuration configuration = getResources().getConfiguration();
        final boolean isInMultiWindowMode = MultiWindowUtil.isInMultiWindowMode(getActivity());
        // Compares against the state recorded by the last updateActionLayerPosition call, not the
        // previous configuration.
        if (mLastOrientation != configuration.orientation || mLastMultiWindowMode != isInMultiWindowMode) {
            updateActionLayerPosition();
        }
    }

    /**
     * Returns the visibility the action layer view gets when inflated.
     */
    public abstract int getInitialVisibility();

    /**
     * Returns the layout resource id of the action layout.
     */
    abstract protected int getLayout();

    /**
     * Returns the resource id of the content view within the action layout.
     */
    protected abstract int getContentViewId();

    /**
     * Called when {@link #mActionLayerContainer}'s content view has been updated.
     * Default implementation offsets the margins for navigation bar.
     *
     * @param lp {@link ViewGroup.MarginLayoutParams} to be updated.
     */
    protected void onUpdateContentViewLayoutMargin(ViewGroup.MarginLayoutParams lp) {
        setNavigationBarOffset(lp);
    }

    /**
     * All four margins are replaced, so any margins the layout sets on the content view are lost.
     * Example: in landscape with the bar on the side, a bar size of 48 px gives a right margin of
     * 48, or a left margin of 48 in seascape.
     */
    private void setNavigationBarOffset(ViewGroup.MarginLayoutParams lp) {
        Configuration config = getResources().getConfiguration();

        int navigationBarSize = 0;
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            navigationBarSize = (int) BarUtils.getNavigationbarHeightPortrait(getActivity());
        } else {
            navigationBarSize = (int) BarUtils.getNavigationbarHeightLandscape(getActivity());
        }

        if (BarUtils.isNavigationBarShownOnBottom(config)) {
            lp.setMargins(0, 0, 0, navigationBarSize);
        } else {
            if (SeascapeModeUtil.isInSeascapeMode(getActivity())) {
                lp.setMargins(navigationBarSize, 0, 0, 0);
            } else {
                lp.setMargins(0, 0, navigationBarSize, 0);
            }
        }
    }

    /**
     * Called when {@link #mActionLayerContainer} has been updated.
     *
     * @param params {@link RelativeLayout.LayoutParams} to be updated.
     */
    private void onUpdateActionLayerLayoutMargin(RelativeLayout.LayoutParams params) {
        // Shifts the container up by the placeholder height so it overlaps the placeholder. The
        // other three margins are reset to 0.
        params.setMargins(0, -mHighlightPlaceholderHeight, 0, 0);
    }

    /**
     * Returns the additional {@link ActionItem}s that this
     * ActionLayerFragment can handle.
     * <p>
     * Note: the ActionItems must be provided as new instances while the fragment is detached.
     * Removal of {@link ActionItem}s is not possible, with that reason the call will be cached.
     */
    protected abstract List<ActionItem> getActions();

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mActionLayerContainer == null) {
                return;
            }

            int newWidth = mActionLayerContainer.getWidth();
            int newHeight = mActionLayerContainer.getHeight();

            // Size callbacks fire only when the width or height actually changes.
            if (mWidth == newWidth && mHeight == newHeight) {
                return;
            }

            int oldWidth = mWidth;
            int oldHeight = mHeight;

            mWidth = newWidth;
            mHeight = newHeight;

            dispatchSizeChanged(oldWidth, oldHeight, mWidth, mHeight);
        }

        private void dispatchSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
            // With no listener, the new size is still stored for getWidth and getHeight.
            if (mSizeChangedListener != null) {
                mSizeChangedListener.onActionLayerSizeChanged(oldWidth, oldHeight, newWidth, newHeight);
            }
        }
    };

    /**
     * Sets the selection of the current selectable view.
     */
    @Override
    public void dispatchSelectAllItems() {
        // Does nothing by default.
    }

    /**
     * Dispatch the selected item index to actionItems and change the actionBar icon
     * and count text. Usually called after the change of RecyclerView items or
     * the change of itemSelected state
     *
     * @param item selected item number
     */
    @Override
    public void dispatchSelectedItemIndex(int item) {
        // Does nothing by default.
    }

    @Override
    public void redraw() {
        mActionItemSet.setRatingAndRedraw();
    }
}
