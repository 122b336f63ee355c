/*
 * Lets the user share a sound photo either as a video made from it or as the photo itself, chosen
 * from a two-item list opened by share. Choosing video creates a SoundPhotoVideoEncoder with this
 * object as its listener, keeps the screen on and shows a cancellable progress dialog. The encoder
 * then reports progress, failure or the finished file through the three listener methods. A
 * finished file goes to the media scanner, and the content URI it yields is sent through the share
 * chooser.
 */
package com.sonyericsson.album.mediaencoder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.dialogs.IconTextListDialogFragment;
import com.sonyericsson.album.idd.IddShareEvent;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.WindowUtils;

import java.io.File;

/**
 * Share sound photos. The sound photos are either shared as a video or as the original
 * photo.
 */
public class ShareSoundPhoto implements SoundPhotoVideoEncoder.VideoEncodeListener {
    /**
     * List positions; these must match the order of the icon and text arrays below, where index 0
     * is video and index 1 is photo.
     */
    private static final int SHARE_VIDEO_ITEM = 0;
    private static final int SHARE_PHOTO_ITEM = 1;

    private static final int[] DIALOG_LIST_ICON_RES_IDS = {
            R.drawable.overlay_movie, R.drawable.overlay_photo
    };

    private static final int[] DIALOG_LIST_TEXT_RES_IDS = {
            R.string.album_share_sound_photo_list_item_video, R.string.album_share_sound_photo_list_item_photo
    };

    private final Activity mActivity;
    private final AlbumItem mAlbumItem;
    private final ProgressDialogFragment mProgress;
    private SoundPhotoVideoEncoder mVideoEncode;

    /**
     *
     * @param activity An activity context.
     * @param albumItem The album item to share, must be a sound photo.
     */
    public ShareSoundPhoto(Activity activity, AlbumItem albumItem) {
        mActivity = activity;
        mAlbumItem = albumItem;
        // Built once in the constructor; each video encode shows this same dialog, and cancelling
        // it routes to cancel.
        mProgress = new ProgressDialogFragment.Builder()
                .setMessage(mActivity.getString(R.string.album_msg_preparing_to_share_message_txt))
                .setCancelable(true)
                .setCancelButtonMessage(mActivity.getString(R.string.gui_cancel_txt))
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        cancel();
                    }
                })
                .create();
    }
    @Override
    public void onEncoded(File videoFile) {
        // dismissAllowingStateLoss avoids the exception that a plain dismiss throws when the
        // callback arrives after the activity has saved its state.
        mProgress.dismissAllowingStateLoss();
        // Undoes the keepScreenOn set in startVideoEncoding.
        WindowUtils.clearKeepScreenOn(mActivity.findViewById(R.id.content));
        shareVideo(videoFile);
    }

    @Override
    public void onFail() {
        mProgress.dismissAllowingStateLoss();
        WindowUtils.clearKeepScreenOn(mActivity.findViewById(R.id.content));
    }

    @Override
    public void onProgress(int progress) {
        mProgress.setProgress(progress);
    }

    /**
     * Opens the share sound photo dialog.
     */
    public void share() {
        final IconTextListDialogFragment dialog = IconTextListDialogFragment.newInstance(
                R.string.album_share_sound_photo_list_title,
                DIALOG_LIST_ICON_RES_IDS, DIALOG_LIST_TEXT_RES_IDS);
        dialog.setClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // The list dialog is closed before either action, so it does not stay under the
                // progress dialog or the chooser.
                dialog.dismiss();
                switch (position) {
                    case SHARE_VIDEO_ITEM:
                        startVideoEncoding();
                        break;
                    case SHARE_PHOTO_ITEM:
                        // The photo path needs no encoding: a sharable URI for the item is sent
                        // with the item's own MIME type.
                        Intent intent = IntentHelper.createSendIntent(
                                Utils.createSharableUri(mAlbumItem),
                                mAlbumItem.getMimeType(),
                                IddShareEvent.ShareAsNotOriginal.COVER);
                        IntentHelper.startSendChooser(mActivity, intent);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show(mActivity.getFragmentManager(), "icon_text_list_dialog");
    }

    /**
     * Cancels the currently running medialib sharing action.
     */
    public void cancel() {
        // The screen flag is cleared even when no encode was started; the dialog and encoder are
        // touched only after startVideoEncoding has set mVideoEncode.
        WindowUtils.clearKeepScreenOn(mActivity.findViewById(R.id.content));
        if (mVideoEncode != null) {
            mProgress.dismissAllowingStateLoss();
            mVideoEncode.cancel();
        }
    }

    private void startVideoEncoding() {
        mVideoEncode = new SoundPhotoVideoEncoder(mActivity.getApplicationContext(), mAlbumItem, this);
        WindowUtils.keepScreenOn(mActivity.findViewById(R.id.content));
        mProgress.show(mActivity.getFragmentManager(), "progress_dialog");
        // The progress dialog is shown before start, so early progress callbacks find it on
        // screen.
        mVideoEncode.start();
    }

    private void shareVideo(File videoFile) {
        // The video is scanned first so the media store gives it a content URI, and that URI, not
        // the file path, goes into the share intent.
        MediaScannerConnection.scanFile(mActivity.getApplicationContext(), new String[]{videoFile.getAbsolutePath()},
                new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent intent = IntentHelper.createSendIntent(uri, "video/mp4",
                        IddShareEvent.ShareAsNotOriginal.VIDEO);
                IntentHelper.startSendChooser(mActivity, intent);
            }
        });
    }
}
