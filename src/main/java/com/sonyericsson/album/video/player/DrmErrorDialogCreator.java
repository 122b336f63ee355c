package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.database.IVideoMetadataListener;
import com.sonyericsson.album.video.database.VideoMetadataManager;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Activity's related class for showing drm error dialog from playback activities.
 */
public class DrmErrorDialogCreator implements IVideoMetadataListener {

    /**
     * Listener for drm error dialog in playback activities.
     */
    interface DrmErrorDialogListener {

        /**
         * Called when drm error dialog should be shown.
         *
         * @param dialogFragment dialog fragment for showing.
         * @param fragmentTag fragment tag for showing.
         */
        void onShowDialog(DialogFragment dialogFragment, String fragmentTag);

        /**
         * Called when drm error dialog closed.
         */
        void onFinish();
    }

    private final Activity mActivity;
    private final Uri mUri;
    private final DrmErrorDialogListener mListener;
    private final String mMimeType;

    /**
     * Constructor.
     *
     * @param activity Call original activity.
     * @param uri Target video uri.
     * @param mimeType Mime type of target video.
     * @param listener Callback listener when dialog closed.
     */
    DrmErrorDialogCreator(Activity activity, Uri uri, String mimeType,
            DrmErrorDialogListener listener) {
        if (activity == null || uri == null || listener == null) {
            throw new IllegalArgumentException("Activity, uri and listener should not be null.");
        }
        mActivity = activity;
        mUri = uri;
        mMimeType = mimeType;
        mListener = listener;
    }

    /**
     * Show drm error dialog.
     *
     * @param errorCode Error code.
     */
    void create(int errorCode) {
        // Metadata is loaded asynchronously and delivered on the main looper through
        // onVideoMetadataCreated.
        VideoMetadataManager manager = new VideoMetadataManager(mActivity, mUri, mMimeType, this, mActivity.getMainLooper());
        manager.getMediaDataAsync(false);
    }

    /**
     * Listener notified when the DRM error fragment finishes.
     */
    private final PlaybackDrmErrorFragment.Listener mPlaybackDrmErrorFragmentListener = new PlaybackDrmErrorFragment.Listener() {
        @Override
        public void onFinish() {
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    };

    @Override
    public void onVideoMetadataCreated(VideoMetadata metadata) {
        // Without metadata no dialog is shown and the listener is not called.
        if (metadata == null) {
            return;
        }
        // The renew-license activity is tried first, and the URI string is passed as the file path
        // extra. If it starts, no error dialog is shown and the caller is finished straight away.
        if (showDrmRenewLicenseDialog(mActivity, mUri.toString())) {
            mListener.onFinish();
        } else {
            // The fallback dialog uses the content URI taken from the loaded metadata.
            final DialogFragment dialogFragment = PlaybackDrmErrorFragment.newInstance(mUri, metadata.getContentUri(), mPlaybackDrmErrorFragmentListener);
            showDrmErrorDialog(dialogFragment, "PlaybackDrmErrorFragment");
        }
    }

    @Override
    public void onVideoMetadataSet(boolean success) {
    }

    private void showDrmErrorDialog(DialogFragment dialogFragment, String fragmentTag) {
        final DialogFragment dialog = dialogFragment;
        final String tag = fragmentTag;
        // Shown through the UI thread, as in DeleteDialogCreator, so the listener always runs
        // there.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mListener.onShowDialog(dialog, tag);
            }});
    }

    /**
     * Open renew license application
     *
     * @param context The context.
     * @param contentPath The content path
     * @return True if application was opened
     */
    private boolean showDrmRenewLicenseDialog(Context context, String contentPath) {
        final String RENEW_LICENSE = "com.sonyericsson.drmdialogs.RENEW_LICENSE";
        final String EXTRA_FILE_PATH = "com.sonyericsson.drmdialogs.EXTRA_FILE_PATH";
        Intent intent = new Intent(RENEW_LICENSE);
        intent.putExtra(EXTRA_FILE_PATH, contentPath);

        // True means the activity start did not throw ActivityNotFoundException. It does not mean
        // the license was renewed.
        boolean result = true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Logger.e("Failed to launch DRM dialog " + exception.toString());
            result = false;
        }
        return result;
    }

}
