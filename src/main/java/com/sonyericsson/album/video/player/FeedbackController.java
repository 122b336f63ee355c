package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.album.video.R;

/**
 * This class is responsible for the behavior of the feedback showed on top of the video view.
 * The feedback now implemented are the forward and backward flash.
 */
class FeedbackController {

    /**
     * The fade runs for 1000 ms after a 200 ms delay, so the feedback stays fully visible for 200
     * ms first.
     */
    private static final int FEEDBACK_ANIMATION_DURATION = 1000;
    private static final int FEEDBACK_ANIMATION_START_OFFSET = 200;

    enum FeedbackType {
        FlashForwardFeedback,
        FlashBackwardFeedback
    }

    interface IFeedbackControllerListener {

        /**
         * Called when the current feedback is about to be shown.
         */
        void onShowFeedback();

        /**
         * Called when the current feedback has been hidden.
         */
        void onHideFeedback();

        /**
         * Called when the feedback to show is about to change.
         *
         * @param feedbackType type of feedback that is about to show.
         */
        void onChangeFeedbackType(FeedbackType feedbackType);
    }

    private final Context mContext;
    private final View mFeedbackView;
    private final TextView mFeedbackText;
    private final ImageView mFeedbackIcon;
    private final IFeedbackControllerListener mListener;
    /**
     * The single animation instance is restarted for every flash, so repeated flashes re-show the
     * view from full opacity.
     */
    private final AlphaAnimation mAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
    private FeedbackType mCurrentFeedbackType;
    private int mLastFlashSpan;

    FeedbackController(Context context,
            View feedbackView,
            TextView feedbackText,
            ImageView feedbackIcon,
            IFeedbackControllerListener listener) {

        if (context == null
                || feedbackText == null
                || feedbackView == null
                || feedbackIcon == null
                || listener == null) {
            throw new IllegalArgumentException("parameters must not be null !");
        }
        this.mContext = context;
        this.mFeedbackView = feedbackView;
        this.mFeedbackText = feedbackText;
        this.mFeedbackIcon = feedbackIcon;
        this.mListener = listener;

        mAlphaAnimation.setStartOffset(FEEDBACK_ANIMATION_START_OFFSET);
        mAlphaAnimation.setDuration(FEEDBACK_ANIMATION_DURATION);
        mAlphaAnimation.setFillEnabled(true);
        // Fill-after keeps the view at alpha 0 until onAnimationEnd hides it.
        mAlphaAnimation.setFillAfter(true);
        mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the type makes the next flash start a new span instead of adding to the
                // old one.
                mCurrentFeedbackType = null;
                mFeedbackView.setVisibility(View.GONE);
                mListener.onHideFeedback();
            }
        });
    }

    /**
     * Shows the flash forward or flash backward feedback animation and
     * sets the correct text describing the length of the flash.
     *
     * @param milliseconds time in milliseconds for the length of the flash.
     * @param isForwardFlash <code>true</code> if forward flash or <code>false</code> if backward
     *            flash.
     */
    void showFlashFeedback(int milliseconds, boolean isForwardFlash) {

        // A negative length resets the span to 0 and shows nothing. The current type is left
        // unchanged.
        if (milliseconds < 0) {
            mLastFlashSpan = 0;
            return;
        }

        //Convert the flash time to whole seconds.
        int seconds = milliseconds / 1000;

        //Convert the flash time to text and get the correct icon resource id.
        int span;
        String time;
        Resources resources = mContext.getResources();
        int iconResId;
        if (isForwardFlash) {
            span = getFlashSpan(seconds, FeedbackType.FlashForwardFeedback);
            // span selects the plural form and is also the formatted number.
            time = resources.getQuantityString(R.plurals.mv_second_txt, span, span);
            iconResId = R.drawable.mvp_feedback_flash_forward_10sec_icn;
        } else {
            span = getFlashSpan(seconds, FeedbackType.FlashBackwardFeedback);
            time = resources.getQuantityString(R.plurals.mv_second_txt, span, span);
            iconResId = R.drawable.mvp_feedback_flash_backward_10sec_icn;
        }

        //Show the feedback.
        showFeedbackTextWithIcon(time, iconResId);
    }

    /**
     * Cancels and hides the feedback.
     */
    void hideFeedback() {
        // mCurrentFeedbackType is not reset here, so a following flash in the same direction may
        // still add to the previous span.
        mFeedbackView.clearAnimation();
        mFeedbackView.setVisibility(View.GONE);
    }

    private void showFeedbackTextWithIcon(String text, int iconResId) {
        mFeedbackText.setText(text);
        // getDimension returns pixels, so the size is applied in PX units.
        mFeedbackText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources()
                        .getDimension(R.dimen.player_controller_feedback_with_icon_text_size));
        mFeedbackText.setVisibility(View.VISIBLE);
        mFeedbackIcon.setBackgroundResource(iconResId);
        mFeedbackIcon.setVisibility(View.VISIBLE);
        showFeedback();
    }

    private void showFeedback() {
        mFeedbackView.setVisibility(View.VISIBLE);
        mFeedbackView.startAnimation(mAlphaAnimation);
        mListener.onShowFeedback();
    }

    private int getFlashSpan(int seconds, FeedbackType feedbackType) {
        // Flashes in the same direction add up while the feedback is showing. For example, two
        // forward flashes of 10000 ms give a span of 20. A change of direction starts again from
        // the new value.
        if (feedbackType.equals(mCurrentFeedbackType)) {
            mLastFlashSpan += seconds;
        } else {
            mLastFlashSpan = seconds;
        }
        setCurrentFeedbackType(feedbackType);
        return mLastFlashSpan;
    }

    private void setCurrentFeedbackType(FeedbackType feedbackType) {
        // The listener is called only when the type actually changes, not on every flash.
        if (!feedbackType.equals(mCurrentFeedbackType)) {
            mCurrentFeedbackType = feedbackType;
            mListener.onChangeFeedbackType(mCurrentFeedbackType);
        }
    }

}
