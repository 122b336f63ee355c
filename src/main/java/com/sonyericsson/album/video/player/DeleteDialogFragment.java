/*
 * Shows a confirmation dialog for deleting one video and carries out the delete off the UI thread.
 * newInstance stores the item URI and its content URI in the fragment arguments and keeps the
 * listener in a field. onCreateDialog reads both URIs back, and the Delete button starts an
 * AsyncTask that resolves the URI to a file path with getPathFromUri. That path and the content
 * URI are passed to DeleteUtils.deleteItem. The listener gets onFinish once the task ends, whether
 * or not the delete succeeded.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeleteUtils;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.database.MediaStoreHelper;

/**
 * Dialog fragment for delete in playback activities.
 */
public class DeleteDialogFragment extends DialogFragment {
    /** Fragment tag for delete dialog. */
    public static final String FRAGMENT_TAG = "DeleteDialogFragment";
    /**
     * Keys for the arguments Bundle, which carries both URIs with the fragment.
     */
    private static final String KEY_URI = "args_uri";
    private static final String KEY_CONTENT_URI = "args_content_uri";
    /**
     * Set only through setListener and not kept in the arguments; it may be null, and the code
     * checks before each use.
     */
    private Listener mListener;

    /**
     * Interface for notifying when dialog finish event occurs.
     */
    public interface Listener {

        /**
         * Called when a delete dialog was closed.
         */
        void onFinish();
    }

    /**
     * Create a new instance of DeleteDialogFragment.
     *
     * @param uri Uri for item to delete.
     * @param contentUri Content Uri for item to delete.
     * @param listener Listener to be called when dialog finished.
     * @return Newly created instance.
     */
    public static DialogFragment newInstance(Uri uri, Uri contentUri, Listener listener) {
        DeleteDialogFragment fragment = new DeleteDialogFragment();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        args.putParcelable(KEY_URI, uri);
        args.putParcelable(KEY_CONTENT_URI, contentUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A URI with no scheme or the file scheme yields its path part directly, e.g. a file URI for
     * /sdcard/a.mp4 gives /sdcard/a.mp4; a valid media-provider URI is looked up in the media
     * store; any other URI gives null.
     */
    private String getPathFromUri(Context context, Uri dataUri) {
        String path = null;
        String scheme = dataUri.getScheme();

        if (scheme == null || "file".equals(scheme)) {
            path = dataUri.getPath();
        } else {
            if (VideoTypeChecker.isValidMediaProviderUri(dataUri)) {
                path = MediaStoreHelper.getPath(context, dataUri);
            }
        }
        return path;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Index 0 is the item URI and index 1 the content URI, and doInBackground reads params in
        // this order.
        final Uri[] uris = new Uri[] {
                getArguments().getParcelable(KEY_URI),
                getArguments().getParcelable(KEY_CONTENT_URI)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setMessage(activity.getString(R.string.mv_dialog_body_delete_video_txt))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new AsyncTask<Uri, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Uri... params) {
                                // Runs on a pool thread, so the media store lookup does not block
                                // the UI.
                                String path = getPathFromUri(activity, params[0]);
                                if (path == null) {
                                    // Without a path nothing is deleted, and onPostExecute treats
                                    // this as a failure.
                                    return false;
                                }

                                // The content URI from the arguments may itself be null, as when
                                // the playlist had none.
                                return DeleteUtils.deleteItem(activity, null, path, params[1]);
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                // doInBackground returns only true or false, so null here breaks
                                // that contract.
                                if (success == null) {
                                    throw new IllegalArgumentException("success = null");
                                }
                                if (!success) {
                                    // The failure is shown to the user, and the code still goes on
                                    // to notify the listener.
                                    Toast.makeText(activity, R.string.delete_failed_one,
                                            Toast.LENGTH_SHORT).show();
                                }
                                if (mListener != null) {
                                    // Runs on the UI thread after the task, for both success and
                                    // failure.
                                    mListener.onFinish();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uris);
                    }
                }).setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without starting the task, and onCancel below
                        // does nothing, so on this path the listener gets no onFinish.
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Nothing to do.
    }
}
