/*
 * Builds and shows a full-screen, focusable PopupWindow from the amazon_notice_popup layout and
 * adjusts it for the status and navigation bars. Subclasses fill in the title, body and positive
 * button after calling createLayout(). That method creates the view and window once, applies
 * padding and margins, and posts the actual show to the activity content view. Clicks on both
 * buttons come to onClick, where the base class handles the negative button and subclasses handle
 * the rest. An optional PopupWindowListener hears onShow after the window appears and onDismiss
 * when it closes; destroy() drops it.
 */
package com.sonyericsson.album.amazon.notice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.PopupHelperBase;
import com.sonyericsson.album.util.PopupPriorityManager;

/**
 * Helper to manage notice popup for AmazonDrive.
 */
public abstract class AmazonPopupHelperBase extends PopupHelperBase
        implements View.OnClickListener,
        PopupWindow.OnDismissListener {

    /**
     * destroy() clears this, so callbacks after the popup is torn down reach no listener.
     */
    private PopupWindowListener mListener;
    /**
     * Inflated once and reused by later createLayout() calls.
     */
    private View mContentView;

    AmazonPopupHelperBase(Activity activity,
            PopupPriorityManager.PopupType popupType) {
        super(activity, popupType);
    }

    /**
     * Creates layout.
     */
    protected void createLayout() {
        createPopupWindowIfNeeded();

        BarUtils.setDefaultSystemUiVisibility(mActivity, mContentView, true);

        setLayoutPadding(mActivity.getResources().getConfiguration());
        setupStatusBarBackground(mContentView);

        // The right margin is widened by the navigation bar width when the activity window does
        // not draw system bar backgrounds, and always on Lollipop (API 21) regardless of that
        // flag.
        final boolean isNeedMarginAdjust =
                (mActivity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) == 0
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
        int addSize = 0;
        if (isNeedMarginAdjust) {
            // For example, when the adjustment is needed and the navigation bar is 96 px wide, the
            // content gets a right margin of 96; when it is not needed, the margin is set to 0.
            addSize = getNavigationBarWidth();
            if (addSize > 0) {
                Logger.d(LogCat.AMAZON, "appending right margin[" + addSize
                        + "] for texts and buttons");
            }
        }

        final LinearLayout content = (LinearLayout) mPopupWindow.getContentView().
                findViewById(R.id.notice_popup_content);
        final LinearLayout.LayoutParams layoutParams
                = (LinearLayout.LayoutParams) content.getLayoutParams();
        layoutParams.setMargins(0, 0, addSize, 0);
        content.setLayoutParams(layoutParams);
        content.requestLayout();

        final View content1 = mActivity.findViewById(android.R.id.content);
        // Showing is deferred through the content view's message queue, so the texts a subclass
        // sets right after createLayout() returns are already in place. onShow fires only after
        // showAtLocation.
        content1.post(new Runnable() {
            @Override
            public void run() {
                addShowingTypeIfNeeded();
                mPopupWindow.showAtLocation(
                        (View) mActivity.findViewById(android.R.id.content),
                        Gravity.CENTER,
                        0,
                        0);
                if (mListener != null) {
                    mListener.onShow();
                }
            }
        });

        // Runs at once, before the posted show.
        changeSystemUiFlag();
    }

    /**
     * The window matches the parent in both dimensions, is focusable, and reports its own
     * dismissal back to this class through setOnDismissListener.
     */
    private void createPopupWindowIfNeeded() {
        if (mContentView == null) {
            final LayoutInflater inflater
                    = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContentView = inflater.inflate(R.layout.amazon_notice_popup, null);
            mContentView.findViewById(R.id.notice_popup_positive_button)
                    .setOnClickListener(this);
            mContentView.findViewById(R.id.notice_popup_negative_button)
                    .setOnClickListener(this);
        }
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mContentView,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    true);
            mPopupWindow.setOnDismissListener(this);
            mPopupWindow.setAnimationStyle(R.style.CastGuideTransitionAnim);
            mPopupWindow.setBackgroundDrawable(
                    new BitmapDrawable());
        }
    }

    /**
     * Subclasses override this for their own buttons and must pass other views here so that the
     * negative button still dismisses.
     */
    @Override
    @CallSuper
    public void onClick(View view) {
        if (view.getId() == R.id.notice_popup_negative_button) {
            dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // Notifies the listener, then destroy() clears it. Subclass overrides call super first, so
        // their own work runs after the listener has been told.
        super.onDismiss();
        if (mListener != null) {
            mListener.onDismiss();
        }
        destroy();
    }

    @Override
    public void dismiss() {
        // Tells the listener at once when the popup is closed through this call.
        super.dismiss();
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        mListener = null;
    }

    /**
     * Set the listener for dismissing Popup.
     *
     * @param listener the listener.
     */
    public void setListener(PopupWindowListener listener) {
        mListener = listener;
    }

    @Override
    protected void setLayoutPadding(Configuration configuration) {
        // When isMOrLater() is true, the top padding equals the status bar height; otherwise
        // setupStatusBarBackground sizes a separate background view instead.
        if (isMOrLater()) {
            final View layout = mPopupWindow.getContentView()
                    .findViewById(R.id.notice_popup_layout);
            layout.setPadding(0, BarUtils.getStatusBarHeight(mActivity), 0, 0);
        }
        BarUtils.setNavigationBarPadding(configuration,
                mPopupWindow.getContentView(), mActivity);
        BarUtils.setNavigationBarAppearance(mActivity, configuration);
    }

    private void setupStatusBarBackground(View rootView) {
        // The inverse of the check in setLayoutPadding: this view is sized to the status bar
        // height only when isMOrLater() is false.
        if (isMOrLater()) {
            return;
        }

        final View statusBarBackground = rootView.findViewById(R.id.notice_popup_status_bar_background);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                BarUtils.getStatusBarHeight(mActivity));
        statusBarBackground.setLayoutParams(params);
    }

    /**
     * The callback to manage Popup while it is being dismissed.
     */
    public interface PopupWindowListener {

        /**
         * The callback to manage Popup while it is being dismissed.
         */
        void onDismiss();

        /**
         * Callback that Popup is shown.
         */
        void onShow();
    }
}
