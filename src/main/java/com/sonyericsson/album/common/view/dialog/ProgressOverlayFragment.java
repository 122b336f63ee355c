package com.sonyericsson.album.common.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sonyericsson.album.common.R;

/**
 * UI for performing a lengthy operation in the background. This UI provides
 * basic infrastructure for displaying progress to the user as well as
 * preventing their interaction with the rest of the activity.
 */
public class ProgressOverlayFragment extends DialogFragment {
    /**
     * FragmentID for progress overlay which can be used as id when find fragment
     */
    public static final String FRAGMENT_ID = "progress_overlay";

    private DialogInterface.OnKeyListener mOnKeyListener;
    private boolean mIsDimEnabled;

    /**
     * Create ProgressOverlayFragment.
     * @return ProgressOverlayFragment
     */
    public static ProgressOverlayFragment newInstance() {
        return new ProgressOverlayFragment();
    }

    /**
     * Create ProgressOverlayFragment.
     * @param onKeyListener KeyListener
     * @return ProgressOverlayFragment
     */
    public static ProgressOverlayFragment newInstance(DialogInterface.OnKeyListener onKeyListener) {
        ProgressOverlayFragment f = new ProgressOverlayFragment();
        f.mOnKeyListener = onKeyListener;
        return f;
    }

    /**
     * Create ProgressOverlayFragment with progress overlay dim enabled or disabled.
     * Dim makes the background screen dark.
     *
     * @param isDimEnabled boolean true for dim during progress, false for not
     * @return ProgressOverlayFragment
     */
    public static ProgressOverlayFragment newInstance(boolean isDimEnabled) {
        ProgressOverlayFragment f = new ProgressOverlayFragment();
        f.mIsDimEnabled = isDimEnabled;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        View progressbarLayout =
                activity.getLayoutInflater().inflate(R.layout.progress_overlay, null);
        // Uses the transparent dialog style with the progress_overlay layout as its only content.
        Dialog dialog = new Dialog(activity, R.style.Album_TransparentDialog);
        dialog.setContentView(progressbarLayout);
        // An outside touch never closes the overlay. The back key closes it only if the fragment
        // was made cancelable.
        dialog.setCanceledOnTouchOutside(false);
        // Reflects DialogFragment.setCancelable, which must be called before the dialog is created
        // to take effect here.
        dialog.setCancelable(isCancelable());
        Window window = dialog.getWindow();
        // The dim is removed unless it was asked for. newInstance() and newInstance(listener)
        // leave mIsDimEnabled false, so they never dim.
        if (window != null && !mIsDimEnabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (mOnKeyListener != null) {
            dialog.setOnKeyListener(mOnKeyListener);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Cleared before super so the listener is not held past destroy.
        mOnKeyListener = null;
        super.onDestroy();
    }
}
