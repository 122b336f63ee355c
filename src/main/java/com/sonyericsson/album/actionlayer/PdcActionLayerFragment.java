/*
 * Shows the predictive capture save buttons, one for the selected photo and one for all photos, in
 * an action layer that starts visible and hides on back. On orientation change it rebuilds the
 * layer view from the inflater saved in onCreateView, keeps the old visibility, and resets the
 * stored button sizes. Between onStart and onStop a global layout listener on the parent view
 * makes both buttons the same size. The width is capped at the screen width minus the horizontal
 * navigation bar and a 64 dp margin, and the cap is halved in landscape.
 */
package com.sonyericsson.album.actionlayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.actions.PdcSaveAllAction;
import com.sonyericsson.album.actionlayer.actions.PdcSaveSelectedAction;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Predictive capture action layer.
 */
public class PdcActionLayerFragment extends AbstractActionLayerFragment {

    /**
     * The width margin to leave for edges in dp.
     */
    private static final int LAYOUT_MARGIN_WIDTH_DP = 64;

    /**
     * Saved in onCreateView because onOrientationChange needs an inflater to rebuild the layer
     * view outside of view creation.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Largest button width applied so far, in pixels, where 0 means none yet; the layout listener
     * only ever raises it, and onOrientationChange resets it.
     */
    private int mLatestButtonWidth;

    /**
     * Largest button height applied so far, in pixels, where 0 means none yet; it follows the same
     * grow-only and reset rules as the width.
     */
    private int mLatestButtonHeight;

    /**
     * Creates a new instance of the PDC action layer.
     *
     * @return The created fragment.
     */
    public static PdcActionLayerFragment newInstance() {
        return new PdcActionLayerFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.pdc_action_layer;
    }

    @Override
    protected int getContentViewId() {
        return R.id.pdc_action_layer_content;
    }

    @Override
    protected void onBackPressed() {
        // Back only hides the layer; the view stays attached, so onOrientationChange can still
        // read its visibility and parent.
        mActionLayerView.setVisibility(View.GONE);
    }

    @Override
    protected List<ActionItem> getActions() {
        List<ActionItem> actions = new ArrayList<>();
        actions.add(new PdcSaveSelectedAction());
        actions.add(new PdcSaveAllAction());
        return actions;
    }

    @Override
    public ActionLayerType getType() {
        return ActionLayerType.PREDICTIVE_CAPTURE_ACTIONS;
    }

    @Override
    public int getInitialVisibility() {
        return View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
         * We need to save the inflater for later when recreating the action
         * layer
         */
        mLayoutInflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onOrientationChange() {
        // Visibility and parent are read before destroyActionLayerView, so the rebuilt view can be
        // restored to the same state under the same container.
        int visibility = mActionLayerView.getVisibility();
        ViewGroup container = (ViewGroup)mActionLayerView.getParent();
        destroyActionLayerView();
        View view = setupActionLayerView(mLayoutInflater, container);
        view.setVisibility(visibility);
        container.addView(view);

        // Resetting to 0 lets the layout listener measure and equalize the new buttons; otherwise
        // a larger size kept from the previous orientation would block any update.
        mLatestButtonWidth = 0;
        mLatestButtonHeight = 0;
    }

    @Override
    public void onStart() {
        // The listener goes on the parent's tree observer here and is removed from the same
        // observer in onStop, so it only runs while the fragment is started.
        super.onStart();
        ((ViewGroup)mActionLayerView.getParent()).getViewTreeObserver()
                .addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((ViewGroup)mActionLayerView.getParent()).getViewTreeObserver()
                .removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    /**
     * Runs after each layout pass and equalizes both buttons using the measured sizes from that
     * pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Activity activity = getActivity();
            // Layout callbacks can arrive when the fragment has no activity; without one there are
            // no resources to measure against.
            if (activity == null) {
                return;
            }
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            Point screenSize = Utils.getScreenSize(activity);
            int screenWidth = screenSize.x;

            // Converts the 64 dp margin to pixels, for example 192 px at density 3.0.
            int margin = (int)(displayMetrics.density * LAYOUT_MARGIN_WIDTH_DP);
            // Example at density 3.0 in portrait: 1080 minus 0 minus 192 gives 888. In landscape:
            // 1920 minus 144 minus 192 gives 1584, which is halved to 792 below.
            int maxWidth = screenWidth - (int)BarUtils.getHorizontalNavigationBarWidth(activity) - margin;
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape each button gets half of the available width
                maxWidth = maxWidth / 2;
            }

            // Set the width for each button to the widest one to make both the same size
            Button selectedButton = (Button)mActionLayerView.findViewById(R.id.pdc_save_selected_button);
            Button allButton = (Button)mActionLayerView.findViewById(R.id.pdc_save_all_button);
            int selectedWidth = selectedButton.getWidth();
            int selectedHeight = selectedButton.getHeight();
            int allWidth = allButton.getWidth();
            int allHeight = allButton.getHeight();

            int largestWidth = Math.max(allWidth, selectedWidth);
            // Acting only when the buttons are wider than the last applied width prevents the
            // listener's own resize, which triggers another layout, from looping.
            if (mLatestButtonWidth < largestWidth) {
                // At or beyond the cap, both buttons are forced to exactly maxWidth. Otherwise the
                // widest width becomes the minimum for both. For example, widths 300 and 420 with
                // a cap of 888 give both a minimum of 420, and the next pass finds 420 not greater
                // than 420 and does nothing.
                if (maxWidth <= largestWidth) {
                    mLatestButtonWidth = maxWidth;
                    allButton.setWidth(mLatestButtonWidth);
                    selectedButton.setWidth(mLatestButtonWidth);
                } else {
                    mLatestButtonWidth = largestWidth;
                    allButton.setMinimumWidth(mLatestButtonWidth);
                    selectedButton.setMinimumWidth(mLatestButtonWidth);
                }
            }

            // Heights are never capped; the taller button's height becomes both buttons' minimum
            // height, and only when it grows.
            int largestHeight = Math.max(allHeight, selectedHeight);
            if (mLatestButtonHeight < largestHeight) {
                mLatestButtonHeight = largestHeight;
                selectedButton.setMinimumHeight(mLatestButtonHeight);
                allButton.setMinimumHeight(mLatestButtonHeight);
            }
        }
    };
}
