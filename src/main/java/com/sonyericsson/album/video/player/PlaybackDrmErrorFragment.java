/*
 * Shows a rental-expired dialog with Delete and Cancel buttons for a DRM video. The playable URI
 * and its content URI travel in the arguments bundle. Delete runs an AsyncTask on the thread pool
 * that resolves a file path, removes the DRM rights and deletes the item. It then shows a success
 * or failure toast and calls Listener.onFinish. Cancel and onCancel call onFinish directly.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeleteUtils;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.database.MediaStoreHelper;
import com.sonyericsson.album.video.drm.DeleteLicenseManager;

/**
 * A class representing playback DRM Error Fragment. This class implements constructor and
 * the create method for the DRM error dialog.
 */
public class PlaybackDrmErrorFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "PlaybackDrmErrorFragment";

    private static final String KEY_URI = "args_uri";

    private static final String KEY_CONTENT_URI = "args_content_uri";

    /**
     * Kept only in a field, not in the arguments, so a fragment recreated by the system has no
     * listener and skips its onFinish calls.
     */
    private Listener mListener;

    /**
     * New instance factory.
     *
     * @param uri Uri to the content
     * @param contentUri Uri to the content item from database
     * @param listener listens dialog events
     * @return A DialogFragment for playback error
     */
    public static DialogFragment newInstance(
            final Uri uri, final Uri contentUri, final Listener listener) {
        PlaybackDrmErrorFragment frag = new PlaybackDrmErrorFragment();
        frag.setListener(listener);
        Bundle args = new Bundle();
        args.putParcelable(KEY_URI, uri);
        args.putParcelable(KEY_CONTENT_URI, contentUri);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Get path string from given {@link Uri}.
     *
     * @param context The context.
     * @param uri The {@link Uri} which point to media.
     * @return Path of the media.
     */
    private String getPathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A missing scheme is treated as a plain path; media provider URIs are looked up in
        // MediaStoreHelper; any other scheme gives null.
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        } else if (VideoTypeChecker.isValidMediaProviderUri(uri)) {
            return MediaStoreHelper.getPath(context, uri);
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Show DrmErrorDialog with Delete and Cancel buttons.
        final Activity activity = getActivity();
        // Passed as the varargs of executeOnExecutor, so uris[0] is the playable URI and uris[1]
        // the content URI.
        final Uri[] uri = new Uri[] {
            (Uri) getArguments().getParcelable(KEY_URI),
            (Uri) getArguments().getParcelable(KEY_CONTENT_URI)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setTitle(R.string.rental_expire_title_txt)
                .setMessage(activity.getString(R.string.rental_expire_txt))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Uri, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Uri... uris) {
                                // Runs on the background thread; an unresolvable path returns
                                // false and leads to the failure toast.
                                String path = getPathFromUri(activity, uris[0]);
                                if (path == null) {
                                    return false;
                                }
                                DeleteLicenseManager licenseManager = null;
                                try {
                                    // Created inside the try so the finally block releases it even
                                    // if removeRights or the delete throws.
                                    licenseManager = new DeleteLicenseManager(
                                            activity.getApplicationContext());
                                    licenseManager.removeRights(Uri.parse(path));
                                    // The path is SQL-escaped, which also wraps it in quotes,
                                    // before being handed to DeleteUtils with the content URI.
                                    return DeleteUtils.deleteItem(activity, null,
                                            DatabaseUtils.sqlEscapeString(path),
                                            uris[1]);
                                } finally {
                                    if (licenseManager != null) {
                                        licenseManager.release();
                                    }
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                // A null result is treated as a programming error rather than as a
                                // failed delete.
                                if (success == null) {
                                    throw new IllegalArgumentException("success = null");
                                } else if (!success) {
                                    Toast.makeText(
                                            activity, R.string.delete_failed_one, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(activity,
                                            R.string.mv_remove_completed_toast_txt,
                                            Toast.LENGTH_SHORT).show();
                                }
                                // onFinish is called after both success and failure, once the
                                // toast has been shown.
                                if (mListener != null) {
                                    mListener.onFinish();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onFinish();
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-key or outside cancellation ends the flow the same way as the Cancel button.
        if (mListener != null) {
            mListener.onFinish();
        }
    }

    /* package */ void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {

        /**
         * Called when the dialog is finished with.
         */
        void onFinish();
    }
}
