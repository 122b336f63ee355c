/*
 * Button for a time-shift burst cover, visible only when the item is a TIMESHIFT_COVER with a
 * non-empty file path. On click it opens an external time-shift viewer for the cover when one is
 * available and the file lies in the DCIM folder of a known storage. Otherwise it asks the action
 * listener to show the burst grid view. When the viewer returns a different cover URI, the new
 * cover is written by a task on the shared executor.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.actionlayer.IntentHandler;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.TimeshiftUtils;

/**
 * The action item for viewing time shift burst.
 */
public class TimeshiftAction extends AbstractImageButtonAction {

    /**
     * Request code that ties the viewer's result back to the receiver registered in
     * dispatchTimeShiftIntent.
     */
    private static final int TIMESHIFT_REQUEST_CODE = 1001;

    private final Activity mActivity;
    private final IntentHandler mIntentHandler;


    /**
     * Creates the TimeshiftAction.
     *
     * @param activity The calling activity.
     * @param intentHandler IntentHandler for firing intents.
     */
    public TimeshiftAction(Activity activity, IntentHandler intentHandler) {
        super(R.id.action_layer_action_timeshift);
        mActivity = activity;
        mIntentHandler = intentHandler;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final AlbumItem albumItem = getAlbumItem();
        // Clicks on any other media type, or with no item, do nothing.
        if (albumItem != null && albumItem.getSomcMediaType() == SomcMediaType.TIMESHIFT_COVER) {
            Uri coverUri = albumItem.getContentUri();
            if (IntentHelper.isTimeShiftViewerAvailable(mActivity, coverUri)
                    && checkValidPath(albumItem.getFileUri())) {
                Intent timeShiftIntent = IntentHelper.createTimeShiftIntent(mActivity, coverUri);
                // A null intent ends the click silently, without falling back to the grid view.
                if (timeShiftIntent != null) {
                    dispatchTimeShiftIntent(timeShiftIntent, albumItem);
                }
            } else {
                ActionListener actionListener = getActionListener();
                if (actionListener != null) {
                    actionListener.onAction(ActionType.SHOW_TIMESHIFT_BURST_GRID_VIEW);
                }
            }
        }
    }

    private void dispatchTimeShiftIntent(Intent intent, final AlbumItem albumItem) {
        mIntentHandler.startActivityForResult(intent, TIMESHIFT_REQUEST_CODE,
                new IntentHandler.IntentResultReceiver() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Returns true for this request code whenever data is present, even when
                        // the cover is not updated; results without data or with another code
                        // return false.
                        if (data != null && requestCode == TIMESHIFT_REQUEST_CODE) {
                            Uri coverUri = data.getData();
                            if (resultCode == Activity.RESULT_OK && coverUri != null
                                    && coverUri.compareTo(albumItem.getContentUri()) != 0) {
                                updateTimeshiftCover(albumItem, coverUri);
                            }
                            return true;
                        }
                        return false;
                    }
                });
    }

    private void updateTimeshiftCover(final AlbumItem albumItem, final Uri coverImageUri) {
        // The cover update runs on MultiThreadedExecutor, off the calling thread, and is given the
        // application context rather than the activity.
        final Context appContext = mActivity.getApplicationContext();
        final Runnable updateTimeshiftRunnable = new Runnable() {
            @Override
            public void run() {
                TimeshiftUtils.updateTimeshiftCover(appContext, albumItem, coverImageUri);
            }
        };
        MultiThreadedExecutor.INSTANCE.execute(updateTimeshiftRunnable);
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        if (albumItem == null) {
            return;
        }
        // Matches onClick's media-type check; an empty file path also hides the button.
        setButtonVisible(albumItem.getSomcMediaType() == SomcMediaType.TIMESHIFT_COVER
                && !TextUtils.isEmpty(albumItem.getFileUri()));
    }

    /**
     * True only when the path starts with one of the three storage roots followed directly by the
     * DCIM folder name. For example, root "/storage/emulated/0/" accepts
     * "/storage/emulated/0/DCIM/100ANDRO/a.jpg" but rejects "/storage/emulated/0/Pictures/a.jpg".
     * No separator is inserted, so each root string as returned decides whether the prefix
     * matches.
     */
    private boolean checkValidPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        StoragePaths storagePaths = StoragePaths.getInstance(mActivity.getApplicationContext());
        String[] paths = {
                storagePaths.getSdCardPath(), storagePaths.getExtCardPath(),
                storagePaths.getExtUsbPath()
        };
        for (String storagePath : paths) {
            if (path.startsWith(storagePath + Environment.DIRECTORY_DCIM)) {
                return true;
            }
        }
        return false;
    }
}
