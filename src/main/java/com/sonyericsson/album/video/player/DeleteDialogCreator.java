package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Activity's related class for showing delete dialog from playback activities.
 */
public class DeleteDialogCreator {

    /**
     * Listener for delete dialog in playback activities.
     */
    interface DeleteDialogListener {

        /**
         * Called when delete dialog should be shown.
         *
         * @param dialogFragment dialog fragment for showing.
         * @param fragmentTag fragment tag for showing.
         */
        void onShowDialog(DialogFragment dialogFragment, String fragmentTag);

        /**
         * Called when delete dialog closed.
         */
        void onFinish();
    }

    private final Activity mActivity;
    private final Uri mUri;
    private final DeleteDialogListener mListener;
    private final Uri mContentUri;

    /**
     * Constructor.
     *
     * @param activity Call original activity.
     * @param metadata Video metadata.
     * @param listener Callback listener when dialog closed.
     */
    DeleteDialogCreator(Activity activity, VideoMetadata metadata, DeleteDialogListener listener) {
        // The URI must be present, but the content URI may be null and is passed on as is.
        if (activity == null || metadata == null || metadata.getUri() == null || listener == null) {
            throw new IllegalArgumentException("Activity, uri and listener should not be null.");
        }
        mActivity = activity;
        mUri = metadata.getUri();
        mListener = listener;
        mContentUri = metadata.getContentUri();
    }

    /**
     * Show delete dialog.
     */
    void create() {
        // The fragment gets the wrapper listener, not mListener directly, so the caller's onFinish
        // is reached through this object.
        DialogFragment dialogFragment = DeleteDialogFragment.newInstance(mUri, mContentUri, mDeleteDialogFragmentListener);
        showDeleteDialog(dialogFragment, DeleteDialogFragment.FRAGMENT_TAG);
    }

    /**
     * Listener notified when the delete dialog finishes.
     */
    final DeleteDialogFragment.Listener mDeleteDialogFragmentListener = new DeleteDialogFragment.Listener() {
        @Override
        public void onFinish() {
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    };

    private void showDeleteDialog(final DialogFragment dialogFragment, final String tag) {
        // Posting to the UI thread lets create() be called from any thread. Showing the fragment
        // is left to the listener.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mListener.onShowDialog(dialogFragment, tag);
            }});
    }

}
