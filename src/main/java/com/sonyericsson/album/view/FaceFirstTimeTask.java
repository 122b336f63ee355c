package com.sonyericsson.album.view;

import android.app.Activity;

import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.lang.ref.WeakReference;

/**
 * A task launched in the background to check whether this is the first time
 * Facial recognisation is used on this device. If yes a dialog is shown to the
 * user to enable it.
 */
public class FaceFirstTimeTask extends AsyncTaskWrapper<Boolean, Void, Boolean> {

    /**
     * A weak reference keeps the background task from holding a finished activity. The activity
     * may be gone in either step.
     */
    private final WeakReference<Activity> mWeakActivity;

    /**
     * Creates an instance of {@link FaceFirstTimeTask}.
     *
     * @param activity the activity requesting the action.
     */
    public FaceFirstTimeTask(Activity activity) {
        mWeakActivity = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        Activity activity = mWeakActivity.get();
        // A missing activity counts as "not first time", so no dialog follows.
        return activity != null
                ? FaceUtils.isFirstTimeUse(activity.getContentResolver())
                : false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result is treated as false. The activity is fetched again because it may have
        // been collected while the background step ran.
        if (result != null && result) {
            Activity activity = mWeakActivity.get();
            if (activity != null) {
                FaceUtils.showFacesInitialSetup(activity);
            }
        }
    }
}
