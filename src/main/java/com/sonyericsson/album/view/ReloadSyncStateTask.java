package com.sonyericsson.album.view;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.provider.IsSynching;

/**
 * Class to query if a sync is done or in-progress and updates
 * the refresh icon to indicate sync state.
 * <p>
 * Class/Task is needed to run off the main/ui thread.
 * </p>
 */
public class ReloadSyncStateTask extends AsyncTask<Void, Void, Integer> {

    private Activity mActivity;
    private View mRefreshIconActionView;
    private RefreshClickController mRefreshClickListener;

    /**
     * Constructor.
     *
     * @param activity An instance of a valid android Activity.
     * @param refreshIconActionView An instance of the android action view.
     * @param refreshClickListener A class/object that implements the RefreshClickController
     * to distinguish between actions pending or available for a UI click.
     */
    public ReloadSyncStateTask(final Activity activity, final View refreshIconActionView,
            final RefreshClickController refreshClickListener) {
        this.mActivity = activity;
        this.mRefreshIconActionView = refreshIconActionView;
        this.mRefreshClickListener = refreshClickListener;
    }

    @Override
    protected Integer doInBackground(final Void... arg) {
        // A null result means the state is unknown: no activity, no cursor, or no row. In that
        // case onPostExecute leaves the icon unchanged.
        Integer result = null;
        if (mActivity == null) {
            return result;
        }
        Cursor cursor = mActivity.getContentResolver().query(
                IsSynching.URI,
                new String[] {"is_synching"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("is_synching");
                    // A value of 1 means a sync is running. Any other value is treated as idle.
                    result = cursor.getInt(columnIndex);
                }
            } finally {
                // The cursor is closed even if reading the column throws.
                cursor.close();
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(final Integer result) {
        // This runs on the UI thread, so the action view can be changed here.
        super.onPostExecute(result);
        if (result != null && mRefreshIconActionView != null) {
            // While syncing, the controller is flagged and the click view is disabled.
            if (result == 1) {
                mRefreshClickListener.setSyncOngoing(true);
                View refreshClickView = mRefreshIconActionView.findViewById(
                        R.id.social_refresh_action_click);
                refreshClickView.setEnabled(false);

                Animation rotation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_linear);
                // The rotation repeats until a later run with a non-1 result clears it.
                rotation.setRepeatCount(Animation.INFINITE);
                View refreshImage = mRefreshIconActionView.findViewById(
                        R.id.social_refresh_action_image);
                refreshImage.startAnimation(rotation);
            } else {
                mRefreshClickListener.setSyncOngoing(false);
                View refreshClickView = mRefreshIconActionView.findViewById(
                        R.id.social_refresh_action_click);
                refreshClickView.setEnabled(true);
                View refreshImage = mRefreshIconActionView.findViewById(
                        R.id.social_refresh_action_image);
                refreshImage.clearAnimation();
            }
        }
    }

}
