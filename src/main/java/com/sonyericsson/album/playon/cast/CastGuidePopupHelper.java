/*
 * Shows a full-screen guide popup that draws an image over the cast button so it appears to
 * highlight it. show() copies the button's window x position and height into the image's margins
 * and size, centers a fixed-size icon with padding, sets a right margin on the text area for the
 * navigation bar, and then displays the window over the activity content. Each dismissal path
 * stores a reason in mDismissReason before dismissing the window, and onDismiss passes that reason
 * to the listener. The last x position and height are cached, so calling show again while the
 * popup is showing and the button has not moved does nothing.
 */
package com.sonyericsson.album.playon.cast;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.app.MediaRouteButton;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.SeascapeModeUtil;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.PopupHelperBase;
import com.sonyericsson.album.util.PopupPriorityManager;

public class CastGuidePopupHelper extends PopupHelperBase implements PopupWindow.OnDismissListener,
        View.OnClickListener {
    /**
     * Holds the reason reported by onDismiss. It is set just before each programmatic dismiss, and
     * show resets it to REASON_OTHERS, so a dismissal the popup makes by itself (back or outside
     * touch when cancelable) reports REASON_OTHERS.
     */
    private int mDismissReason = OnDismissListener.REASON_OTHERS;

    public interface OnDismissListener {
        int REASON_OK = 0;
        int REASON_DISMISS = 1;
        int REASON_OTHERS = 3;

        void onDismiss(int reason);
    }

    private final OnDismissListener mOnDismissListener;
    /**
     * Recorded by show for isPositionChanged. Both start at 0, and only the x position and height
     * are compared, so a button that moves only vertically does not count as moved.
     */
    private int mLocationXInWindow;
    private int mHeight;

    public CastGuidePopupHelper(Activity context, OnDismissListener listener, boolean cancelable) {
        super(context, PopupPriorityManager.PopupType.CAST);
        mOnDismissListener = listener;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.cast_guide_popup, null);
        BarUtils.setDefaultSystemUiVisibility(mActivity, contentView, true);
        // The last argument makes the window focusable, so it receives key events such as BACK.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setOnDismissListener(this);
        mPopupWindow.setAnimationStyle(com.sonyericsson.album.playon.R.style.CastGuideTransitionAnim);
        // When not cancelable, the content view takes focus and consumes BACK by returning true,
        // so the popup stays open; other keys are not consumed. When cancelable, a background
        // drawable is set, which PopupWindow uses to dismiss on back and on outside touches.
        if (!cancelable) {
            contentView.setFocusableInTouchMode(true);
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return KeyEvent.KEYCODE_BACK == keyCode;
                }
            });
        } else {
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        contentView.findViewById(R.id.cast_guide_ok_button).setOnClickListener(this);
        // Padding is applied here for the configuration at construction time; setLayoutPadding is
        // the override that the base class can call again.
        setLayoutPadding(mActivity.getResources().getConfiguration());
        setupStatusBarBackground(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cast_guide_ok_button:
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mDismissReason = OnDismissListener.REASON_OK;
                    mPopupWindow.dismiss();
                }
                break;
            default:
                break;
        }
    }

    public void dismiss() {
        if (isShowing()) {
            mDismissReason = OnDismissListener.REASON_DISMISS;
            mPopupWindow.dismiss();
        }
    }

    /**
     * Example: the cached x is 500 and the height is 96. If the button is now at x=500 with height
     * 96 but a different y, this returns false.
     */
    private boolean isPositionChanged(MediaRouteButton button) {
        int[] location = new int[2];
        button.getLocationInWindow(location);
        return location[0] != mLocationXInWindow
                || button.getHeight() != mHeight;
    }

    /**
     * Returns early only when the popup is already showing and the button has not moved. A popup
     * that is not showing is always laid out again and shown.
     */
    public void show(MediaRouteButton button) {
        if (!isPositionChanged(button) &&
                mPopupWindow.isShowing()) {
            return;
        }

        int systemUiFlag = mActivity.getWindow().getAttributes().flags;
        // The activity window flag tells whether the app draws its own system bar backgrounds, and
        // that changes both the y offset and the navigation-bar margin below.
        boolean drawsSystemBarBackgrounds = (systemUiFlag & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0;
        Logger.d(LogCat.PLAY_ON, "drawsSystemBarBackgrounds=" + drawsSystemBarBackgrounds + ", flags=" + systemUiFlag);

        ImageView imageView = (ImageView)mPopupWindow.getContentView().findViewById(R.id.cast_guide_image);
        int[] locationInWindow = new int[2];
        button.getLocationInWindow(locationInWindow);
        mLocationXInWindow = locationInWindow[0];
        Logger.d(LogCat.PLAY_ON, "getLocationInWindow, x=" + locationInWindow[0] + ", y=" + locationInWindow[1]);
        // The y position is cached nowhere, so forcing it to 0 here affects only this layout pass.
        if (shouldResetYOffset(drawsSystemBarBackgrounds)) {
            locationInWindow[1] = 0;
        }

        mHeight = button.getHeight();
        LinearLayout.LayoutParams imageViewParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        // The image is a square whose side equals the button height.
        imageViewParams.width = button.getHeight();
        imageViewParams.height = button.getHeight();

        // Centers the square horizontally within a wider button. Example: x=500, width 120 and
        // height 96 give newX = 500 + (120 - 96) / 2 = 512.
        int newX = locationInWindow[0] + (button.getWidth() - button.getHeight()) / 2;
        int newY = locationInWindow[1];
        // In seascape mode, the horizontal navigation bar width is subtracted from the x margin.
        if (SeascapeModeUtil.isInSeascapeMode(mActivity)) {
            newX -= BarUtils.getHorizontalNavigationBarWidth(mActivity);
        }

        imageViewParams.setMargins(newX, newY, 0, 0);

        int iconSize = mActivity.getResources().getDimensionPixelSize(R.dimen.action_bar_icon_size);
        // Padding shrinks the visible icon to iconSize inside the square. Example: side 96 and
        // iconSize 48 give 24 pixels of padding on every side.
        int iconPaddingLeftRight = (imageViewParams.width - iconSize) / 2;
        int iconPaddingTopButtom = (imageViewParams.height - iconSize) / 2;

        Logger.d(LogCat.PLAY_ON, "w=" + imageViewParams.width + ", h=" + imageViewParams.height +
                ", x=" + newX + ", y=" + newY + ", iconPaddingLeftRight=" + iconPaddingLeftRight +
                ", iconPaddingTopButtom=" + iconPaddingTopButtom + ", iconSize=" + iconSize);

        imageView.setLayoutParams(imageViewParams);
        imageView.setPadding(iconPaddingLeftRight, iconPaddingTopButtom, iconPaddingLeftRight, iconPaddingTopButtom);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.requestLayout();

        LinearLayout guideContent = (LinearLayout)mPopupWindow.getContentView().findViewById(R.id.cast_guide_content);
        // Defaults to 0, so a margin left over from an earlier show is cleared when the condition
        // below does not hold.
        int finalNavigationBarWidth = 0;
        // The navigation bar width is added as a right margin, except when system bar
        // backgrounds are drawn on a release other than Lollipop.
        if (!drawsSystemBarBackgrounds || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            finalNavigationBarWidth = getNavigationBarWidth();
            if (finalNavigationBarWidth > 0) {
                Logger.d(LogCat.PLAY_ON, "appending right margin[" + finalNavigationBarWidth + "] for texts and buttons");
            }
        }
        LinearLayout.LayoutParams guideContentParams = (LinearLayout.LayoutParams)guideContent.getLayoutParams();
        guideContentParams.setMargins(0, 0, finalNavigationBarWidth, 0);
        guideContent.setLayoutParams(guideContentParams);
        guideContent.requestLayout();

        addShowingTypeIfNeeded();
        // The window fills the content view with zero offset. The image is placed only by the
        // margins set above.
        mPopupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

        // Reset after showing, so a later dismissal reports REASON_OTHERS unless onClick or
        // dismiss overwrites it.
        mDismissReason = OnDismissListener.REASON_OTHERS;
        changeSystemUiFlag();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        changeSystemUiFlagForCurrentStatusBarColor();
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(mDismissReason);
        }
    }

    @Override
    protected void setLayoutPadding(Configuration configuration) {
        // From M onward, the layout is padded by the status bar height and by the navigation bar.
        // Earlier releases instead size a separate status bar background view in
        // setupStatusBarBackground. The navigation bar appearance is set on every release.
        if (isMOrLater()) {
            View layout = mPopupWindow.getContentView().findViewById(R.id.cast_guide_layout);
            layout.setPadding(0, BarUtils.getStatusBarHeight(mActivity), 0, 0);
            BarUtils.setNavigationBarPadding(configuration, mPopupWindow.getContentView(), mActivity);
        }
        BarUtils.setNavigationBarAppearance(mActivity, configuration);
    }

    private void setupStatusBarBackground(View contentView) {
        if (isMOrLater()) {
            return;
        }
        View statusBarBackground = contentView.findViewById(R.id.cast_status_bar_background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BarUtils.getStatusBarHeight(mActivity));
        statusBarBackground.setLayoutParams(params);
    }

    /**
     * Example: on Lollipop the result is false whether or not the flag is set. Above Lollipop it
     * is true only when the flag is set. Below Lollipop it is always true.
     */
    private boolean shouldResetYOffset(boolean drawsSystemBarBackgrounds) {
        if (drawsSystemBarBackgrounds
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
