package com.sonyericsson.album.mediaencoder;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sonyericsson.album.dialogs.DialogHelper;

/**
 * Helper to decide if the animated video from a
 * burst should be shared or if the photo should be shared instead.
 * Will popup a Dialog asking the user which one will be shared.
 */
public class ShareBurstSelector {

    /**
     * Interface for listener to catch user actions
     */
    public interface SelectListener {

        /**
         * The user wants to
         * share the animation video.
         */
        void onAnimationVideoSelected();

        /**
         * The user wants to
         * share the single photo.
         */
        void onPhotoSelected();

    }

    /**
     * The activity must be a FragmentActivity, because select() casts it.
     */
    private final SelectListener mSelectListener;
    private final Activity mActivity;

    private final DialogInterface.OnClickListener mAnimationMakeTakeTimeListener =
                new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {
            mSelectListener.onAnimationVideoSelected();
        }

    };

    /**
     * If the confirmation dialog is shown, the video choice is reported only when the dialog calls
     * back through mAnimationMakeTakeTimeListener. Otherwise it is reported right away.
     */
    private final View.OnClickListener mShareAnimationVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If manual burst doesn't show confirmation dialog, the flag will be false.
            if (!DialogHelper.showShareManualBurstConfirmationDialog(mActivity, mAnimationMakeTakeTimeListener)) {
                mSelectListener.onAnimationVideoSelected();
            }
        }
    };

    private final View.OnClickListener mShareThisPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectListener.onPhotoSelected();
        }
    };

    /**
     * Creates a instance
     * @param activity used to show dialog
     * @param selectListener Listener to catch choices
     */
    public ShareBurstSelector(Activity activity, SelectListener selectListener) {
        mActivity = activity;
        mSelectListener = selectListener;
    }

    /**
     * Show a dialog to select what to share.
     * Result will be spoken back with
     * SelectListener passed when this instance was constructed
     */
    public void select() {
        // This throws ClassCastException if the activity given to the constructor is not a
        // FragmentActivity.
        DialogHelper.showShareSelectManualBurstPhotoDialog((FragmentActivity) mActivity,
                mShareThisPhotoListener, mShareAnimationVideoListener);
    }

}
